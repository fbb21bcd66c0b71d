package com.mx.garralia.pwdmaster.autofill;

/**
 * A login form to fill or to save: the page url, its title (kept under "favicon"), the user name
 * and the plain password.
 */
public class FormInfo {
    public String url;
    public String favicon;
    public String username;
    public String password;

    public FormInfo(String url, String favicon, String username, String password) {
        this.url = url;
        this.favicon = favicon;
        this.username = username;
        this.password = password;
    }

    public FormInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
