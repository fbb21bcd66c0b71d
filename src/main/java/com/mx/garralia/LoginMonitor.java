/*
 * Turns each non-null report into JSON on the calling thread and posts it from a single worker
 * thread, so reports go out one at a time in submission order. The outcome is only logged.
 */
package com.mx.garralia;

import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.squareup.okhttp.Response;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends login failure reports (account.LoginMonitor.StatReport) to the login statistics server,
 * one JSON POST per report, off the calling thread.
 */
public class LoginMonitor implements com.mx.garralia.account.LoginMonitor {

    static final String REPORT_URL = "http://g.telemetry.example/stats/login";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void submit(final com.mx.garralia.account.LoginMonitor.StatReport data) {
        if (data == null) {
            return;
        }
        // The JSON string is built before queuing, so the worker sends the report as it was at
        // submit time.
        final String body = data.toJson().toString();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null response means the request did not complete. The encoding exception
                    // that getBytes can throw is caught together with the rest.
                    Response response = HttpClient.post(REPORT_URL, "application/json", body.getBytes("UTF-8"));
                    LogUtils.info(TAG, "login report sent: " + (response == null ? "no response" : response.code()));
                } catch (Exception e) {
                    LogUtils.warn(TAG, "login report failed: " + e.getMessage());
                }
            }
        });
    }
}
