package com.mx.garralia.pwdmaster.accountinfo;

import com.mx.garralia.pwdmaster.cardbase.CardInfo;

public class AccountInfoItem extends CardInfo {
    public String account = "";
    public String password = "";
    public String note = "";

    /**
     * Omits password and note; recordKey and title print under their column names, record_key and
     * title.
     */
    @Override
    public String toString() {
        return "AccountInfoItem{" +
                "record_key='" + recordKey + '\'' +
                ", title='" + title + '\'' +
                ", account='" + account + '\'' +
                '}';
    }
}
