/*
 * Serializable record of one stored card, holding its key, title, type, sort key, source and
 * timestamps; type defaults to -1.
 */
package com.mx.garralia.pwdmaster.cardbase;

import java.io.Serializable;

public class CardInfo implements Serializable {
    public String recordKey;
    public String modifyFrom;
    public String extraData;
    public String title = "";
    public String version = "";
    public int type = -1;
    public long createTime;
    public long updateTime;
    public String source = "android";
    public String sortKey = "";
}
