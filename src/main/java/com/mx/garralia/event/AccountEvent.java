/*
 * Groups four nested holders; only the login holder carries data, an int code, while the other
 * three are empty markers.
 */
package com.mx.garralia.event;

public class AccountEvent {
    public static class AccountLoginEvent {
        public int mCode;

        public AccountLoginEvent(int code) {
            mCode = code;
        }
    }

    public static class AccountLogoutEvent {
    }

    public static class AccountUserInfoSuccessEvent {
    }

    public static class AccountAvatarDownloadEvent {
    }
}
