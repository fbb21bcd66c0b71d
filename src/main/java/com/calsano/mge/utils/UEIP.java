/*
 * Serializes a UEIPInfo to JSON with Gson, URL-encodes it, appends it as the data query parameter
 * of a fixed URL and queues a Volley GET request; the response is ignored and errors are only
 * printed.
 */
package com.calsano.mge.utils;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.calsano.mge.json.UEIPInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UEIP {
    private static final String UEIP_URL =
            "http://ueip.example/web?data=";


    public static void postUEIP(UEIPInfo mInfo, RequestQueue pQueue ) {

        Gson gson = new Gson();

        String pReportData = null;
        try {
            pReportData = URLEncoder.encode(gson.toJson(mInfo), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        if (!TextUtils.isEmpty(pReportData)) {
            pReportData = UEIP_URL + pReportData;
        }else
        {
            return;
        }

        StringRequest stringRequest = new StringRequest(pReportData, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        // Timeout starts at 10000 ms with up to 3 retries, each adding 1.1 times the current
        // timeout: 10000, then 21000, then 44100 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,3,1.1f));
        // With a null queue the request is built but never sent.
        if(pQueue != null)
            pQueue.add(stringRequest);

    }
}
