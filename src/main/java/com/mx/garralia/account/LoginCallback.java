/*
 * Callback that receives a login outcome as error code and message strings.
 */
package com.mx.garralia.account;

public interface LoginCallback {

    void onResult(String errCode, String errMsg);

}
