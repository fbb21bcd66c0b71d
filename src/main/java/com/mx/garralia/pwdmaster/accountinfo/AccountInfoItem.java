package com.mx.garralia.pwdmaster.accountinfo;

import com.mx.garralia.pwdmaster.cardbase.CardInfo;

public class AccountInfoItem extends CardInfo {
    public String account = "";
    public String password2 = "";
    public String note = "";

    /**
     * Omits password2 and note; title and remark print under their column names, record_key and
     * title.
     */
    @Override
    public String toString() {
        return "AccountInfoItem{" +
                "record_key='" + title + '\'' +
                ", title='" + remark + '\'' +
                ", account='" + account + '\'' +
                '}';
    }
}
