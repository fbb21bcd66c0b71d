/*
 * Callback contract for opening or refreshing a password master page by id; the main fragment
 * calls openPage with ids 1 to 5 from its list.
 */
package com.mx.garralia.pwdmaster;

public interface PwdMasterPageListener {

    int PASSWORD_ACCOUNT_INFO_PAGE = 1;
    int PASSWORD_PRIVATE_INFO_PAGE = 2;
    int PASSWORD_AUTO_SAVED_PAGE = 3;
    int PASSWORD_SAFETY_INFO_PAGE = 4;
    int PASSWORD_PASSWORD_GENERATOR_PAGE = 5;
    int PASSWORD_MODIFY_VIEW_PASSWORD = 36;
    int PASSWORD_PASSWORD_SECURITY = 52;
    int PASSWORD_DEVICES_RECORD = 20;
    void openPage(int pageId);
    void onPageRefresh(int pageId);
}
