/*
 * Turns a JSON-described HTTP request into a real OkHttp call and returns the outcome as a JSON
 * string. getJsonStringFromNetwork parses the request and dispatches it to a GET, a single-part
 * multipart POST or a plain POST with caller headers. It then converts the response through
 * response2Json into headers, code and Base64 body. Any exception along the way becomes the fixed
 * 408 result from responseError.
 */
package com.mx.dorvetro;

import android.util.Base64;
import android.util.Log;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MxUeipHttpHelper {

    public final static MediaType JSON
            = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Sends only the first multipart entry, as one form-data field named by its name and filename.
     * The content is the string's bytes in the platform default charset, Base64-decoded first when
     * is_content_base64 is true. An empty array or an entry without a name throws JSONException.
     */
    static Response post(String url, JSONArray multiparts) throws IOException, JSONException {
        JSONObject partObject = multiparts.getJSONObject(0);
        OkHttpClient client = new OkHttpClient();
        byte[] bytes = partObject.optString("content").getBytes();
        if (partObject.optBoolean("is_content_base64"))
            bytes = Base64.decode(bytes, Base64.NO_WRAP);
        RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart(
                partObject.getString("name"), partObject.optString("filename"),
                RequestBody.create(MediaType.parse(""), bytes)).build();
        Request request = new Request.Builder().url(url).post(requestBody).build();
        Response response =client.newCall(request).execute();
        response.headers();
        return response;
    }

    /**
     * Re-parses the full request JSON. Its headers object must hold a Content-Type, which sets the
     * body's media type, and every header entry is also copied onto the request. A missing headers
     * object, Content-Type or content throws JSONException.
     */
    static Response post(String url, String json) throws IOException, JSONException {
        JSONObject request = new JSONObject(json);
        JSONObject headers = request.getJSONObject("headers");
        MediaType mediaType = MediaType.parse(headers.getString("Content-Type"));
        OkHttpClient client = MxHttpClient.getMxHttpClient(true);
        RequestBody body = RequestBody.create(mediaType,request.getString("content"));
        Headers.Builder headerBuilder = new Headers.Builder();
        Iterator<String> names = headers.keys();
        while (names.hasNext()) {
            String name = names.next();
            headerBuilder.add(name, headers.getString(name));
        }
        Request okRequest = new Request.Builder()
                .url(url)
                .post(body)
                .headers(headerBuilder.build())
                .build();
        Response response = client.newCall(okRequest).execute();
        return response;
    }

    public static String getJsonStringFromNetwork(String json) {
        Log.e(LOGTAG, "json=" + json);
        JSONObject result = new JSONObject();
        try {
            JSONObject request = new JSONObject(json);
            String url = request.optString("url");
            // getJSONArray throws when multiparts is absent, so even a GET without that key ends
            // as the 408 result.
            JSONArray multiparts = request.getJSONArray("multiparts");
            Log.e(LOGTAG, "url=" + url);
            // A method of get, in any case, wins first, then a non-empty multiparts list; anything
            // else goes to the plain POST.
            if (request.optString("method").equalsIgnoreCase("get")) {
                Response response = HttpHelper.getResponse(url);
                result = response2Json(response);
            } else if (multiparts.length() > 0) {
                Response response = post(url, multiparts);
                result = response2Json(response);
            } else {
                Response response = post(url, json);
                result = response2Json(response);
            }
        } catch (Exception e) {
            // Any failure, whether bad JSON or a network error, is returned as code 408 instead of
            // being thrown.
            try {
                result = responseError();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        Log.e(LOGTAG, "result=" + result.toString());
        return result.toString();
    }

    /**
     * Builds the shape used for every failure: empty headers, code 408 and an empty body.
     */
    static JSONObject responseError() throws JSONException {
        JSONObject result;
        result = new JSONObject();
        result.put("headers", new JSONObject());
        result.put("code", 408);
        result.put("body", "");
        return result;
    }

    /**
     * Maps a response to headers, code and body. header(name) yields one value per header name.
     * The body is read fully and Base64-encoded without line breaks, so binary content survives as
     * text.
     */
    static JSONObject response2Json(Response response) throws IOException, JSONException {
        JSONObject result;
        if(response == null)
            result = responseError();
        else {
            result = new JSONObject();
            JSONObject headers = new JSONObject();
            Headers header = response.headers();
            for (String name : header.names()) {
                headers.put(name, response.header(name));
            }
            result.put("headers", headers);
            result.put("code", response.code());
            result.put("body", Base64.encodeToString(response.body().bytes(), Base64.NO_WRAP));
        }
        return result;
    }

    static void progressNotify(String s) {
        System.out.println(s);
    }

    private static final String LOGTAG = "MxUeipHttpHelper";
}
