package com.mx.garralia.pwdmaster.cardbase;

import java.io.Serializable;

/**
 * One stored card. Its defaults apply until the fields are filled, and type stays -1 until set.
 */
public class CardInfo implements Serializable {
    public String title;
    public String userName;
    public String password;
    public String remark = "";
    public String extra = "";
    public int type = -1;
    public long createTime;
    public long updateTime;
    public String source = "android";
    public String sortKey = "";
}
