/*
 * Marks a failed login, optionally carrying the OkHttp Response. getErrorCode adds 10000 to the
 * HTTP status when a response exists, so 404 becomes 10404, and returns 6 otherwise.
 */
package com.mx.garralia.account;

import com.squareup.okhttp.Response;

final class LoginException extends Exception {

    private Response response;

    public LoginException(Throwable e) {
        super("Account login error.", e);
    }

    public LoginException(Response response) {
        this(response, null);
        this.response = response;
    }
    
    public LoginException(Response response, Throwable e) {
        this(e);
        this.response = response;
    }

    public int getErrorCode() {
        if (response != null) {
            return response.code() + 10000;
        }
        return 6;
    }
    
}
