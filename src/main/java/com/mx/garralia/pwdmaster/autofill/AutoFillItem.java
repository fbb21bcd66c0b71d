package com.mx.garralia.pwdmaster.autofill;

import java.io.Serializable;

/**
 * One saved website login, a row of the mxmagicfill table.
 */
public class AutoFillItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String recordId;
    public String rawUrl;
    public String host;
    public String title;
    public String username;
    // encrypted in the table, plain once read by AutoFillDataHelper.queryRecordsByDomain
    public String password;
    public String iconUrl;
    // seconds
    public int lastUpdatedTime;
    public String createFrom;
    public String modifyFrom;
    // the full form JSON ({form, mobile_data, create_from, modify_from})
    public String totalData;
    public String extraData;
    public String extra;
}
