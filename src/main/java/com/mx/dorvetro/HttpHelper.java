package com.mx.dorvetro;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Plain GET of the UEIP requests, on the shared client that follows redirects. The response
 * is returned whatever its code; the caller reads and closes its body.
 */
public class HttpHelper {

    public static Response getResponse(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        return MxHttpClient.getMxHttpClient(true).newCall(request).execute();
    }
}
