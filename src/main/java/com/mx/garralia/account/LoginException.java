package com.mx.garralia.account;

import com.squareup.b.z;

final class LoginException extends Exception {

    private z response;

    public LoginException(Throwable e) {
        super("Account login error.", e);
    }

    public LoginException(z response) {
        this(response, null);
        this.response = response;
    }
    
    public LoginException(z response, Throwable e) {
        this(e);
        this.response = response;
    }

    public int getErrorCode() {
        if (response != null) {
            return response.c() + 10000;
        }
        return 6;
    }
    
}
