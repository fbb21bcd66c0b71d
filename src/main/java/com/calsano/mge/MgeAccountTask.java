package com.calsano.mge;

/**
 * One request to the account server. Types: 0 sign in a guest (login service when there is no
 * account), 1 log in, 2 get a temporary id, 3 register, 4 send an SMS code, 5 bind a phone,
 * 6 change the password.
 */
public class MgeAccountTask {
    public static final int GUEST_LOGIN = 0;
    public static final int LOGIN = 1;
    public static final int TEMP_ID = 2;
    public static final int REGISTER = 3;
    public static final int SEND_SMS_CODE = 4;
    public static final int BIND_PHONE = 5;
    public static final int CHANGE_PASSWORD = 6;

    private static final String[] ACTIONS = {
            "guest", "login", "tempid", "register", "sms", "bind", "password"
    };

    private final int mType;

    public MgeAccountTask(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /** Path of the request on the account server. */
    public String getAction() {
        return ACTIONS[mType];
    }
}
