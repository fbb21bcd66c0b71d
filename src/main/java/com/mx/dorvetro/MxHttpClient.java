package com.mx.dorvetro;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * The OkHttp clients of the UEIP requests: one that follows redirects and one that hands a
 * redirect back to the caller as it is. Each is made once and shared.
 */
public class MxHttpClient {

    private static final long TIMEOUT_SECONDS = 30;

    private static OkHttpClient followingClient;
    private static OkHttpClient plainClient;

    public static synchronized OkHttpClient getMxHttpClient(boolean followRedirects) {
        if (followRedirects) {
            if (followingClient == null)
                followingClient = newClient(true);
            return followingClient;
        }
        if (plainClient == null)
            plainClient = newClient(false);
        return plainClient;
    }

    private static OkHttpClient newClient(boolean followRedirects) {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setReadTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setWriteTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setFollowRedirects(followRedirects);
        client.setFollowSslRedirects(followRedirects);
        return client;
    }
}
