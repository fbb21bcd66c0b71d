package com.mx.garralia.pwdmaster.securityinfo;

public class DeviceRecord {
    public String recordKey;
    public long updatedTime;
    /**
     * Defaults to "mxa", the same app value that the request bodies send in "base".
     */
    public String deviceType = "mxa";
    public String deviceName;
    public String ipAddress;
    public String address;
    public String localTime;
    public boolean online;
    // marks records pending upload; cleared after a successful push
    public String extraData;
}
