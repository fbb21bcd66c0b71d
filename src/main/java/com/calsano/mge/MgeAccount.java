/*
 * Plain account record filled by sign-in and account tasks and stored by the settings manager as
 * Gson JSON. The constructor fills the device id; the server reply fills uid and tokens through
 * setSignIn. The two transient fields travel only into request parameters and are never stored.
 */
package com.calsano.mge;

import android.content.Context;
import android.provider.Settings;

/**
 * A game-centre account: name, SHA-1 of the password, bound mobile, and what the server gave at
 * sign-in (uid and tokens). Verify code and new password are only carried to the server.
 */
public class MgeAccount {
    private String account;
    private String password;
    private String mobile;
    private String uid;
    private String authtoken;
    private String sdk_authtoken;
    private String device;
    /**
     * Gson skips transient fields, so these never reach preferences and a stored account comes
     * back without them.
     */
    private transient String verify_code;
    private transient String new_password;

    /**
     * Gson builds instances without running this constructor, so a restored account keeps the
     * device value from its JSON.
     */
    public MgeAccount(Context context) {
        device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to the package name when the system gives no Android ID.
        if (device == null) {
            device = context.getPackageName();
        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUid() {
        return uid;
    }

    public String getAuthtoken() {
        return authtoken;
    }

    public String getSdk_authtoken() {
        return sdk_authtoken;
    }

    public void setVerify_code(String verify_code) {
        this.verify_code = verify_code;
    }

    public void setNew_password(String new_password) {
        this.new_password = new_password;
    }

    String getDevice() {
        return device;
    }

    String getVerify_code() {
        return verify_code;
    }

    String getNew_password() {
        return new_password;
    }

    /**
     * Package-private: only the account manager sets these, from a successful sign-in reply.
     */
    void setSignIn(String uid, String authtoken, String sdkAuthtoken) {
        this.uid = uid;
        this.authtoken = authtoken;
        this.sdk_authtoken = sdkAuthtoken;
    }
}
