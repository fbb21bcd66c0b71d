/*
 * Runs HTTP GETs and file downloads on a shared cached thread pool and calls back on that worker
 * thread. Cancellation uses a generation counter: each request records the value when it starts,
 * and cancelAll raises it so that older requests stop reporting. open checks the status before any
 * body is read, and a GET's body is decoded as UTF-8 through FileHelper.readAll.
 */
package com.cocos.play.magic;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Plain HTTP for the loader: GETs and file downloads on worker threads, callbacks on the worker thread. */
public final class NetworkClient {
    private static final String TAG = "CocosNetworkClient";
    /**
     * Connect and read timeouts in milliseconds, 15 seconds each.
     */
    private static final int TIMEOUT = 15000;

    public interface ResponseCallback {
        void onFailure();

        void onSuccess(String result);
    }

    public interface DownloadCallback {
        void onProgress(long downloaded, long total);

        void onComplete();

        void onError();

        void onSaved();
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    // raised by cancelAll(); requests started before it give up
    private static volatile int generation = 0;

    public static void get(final String url, final ResponseCallback callback) {
        // cancelAll does not interrupt a GET: the request runs to the end, but neither callback
        // fires if the generation changed meanwhile.
        final int started = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    HttpURLConnection connection = open(url);
                    try (InputStream in = connection.getInputStream()) {
                        result = new String(FileHelper.readAll(in), StandardCharsets.UTF_8);
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "get " + url + ": " + e);
                    if (started == generation) {
                        callback.onFailure();
                    }
                    return;
                }
                if (started == generation) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public static void download(final String url, final String path, final DownloadCallback callback) {
        // Unlike get, a cancelled download does report: the first chunk read after cancelAll
        // throws, the partial file is deleted and onError is called.
        final int started = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try {
                    HttpURLConnection connection = open(url);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        // getContentLengthLong gives -1 when the server sends no length, so
                        // onProgress can receive a total of -1.
                        long total = connection.getContentLengthLong();
                        long downloaded = 0;
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            if (started != generation) {
                                throw new IOException("cancelled");
                            }
                            out.write(buffer, 0, count);
                            downloaded += count;
                            // Example: a 20000-byte body read in full 8192-byte chunks reports
                            // 8192, 16384 and then 20000 against a total of 20000.
                            callback.onProgress(downloaded, total);
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "download " + url + ": " + e);
                    // Any failure, including an HTTP error status from open, removes the file, so
                    // no partial download stays at the path.
                    file.delete();
                    callback.onError();
                    return;
                }
                // Both completion callbacks fire one after the other, after the streams are closed
                // and the connection is released.
                callback.onComplete();
                callback.onSaved();
            }
        });
    }

    public static void cancelAll() {
        generation++;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // getResponseCode sends the request. Any status outside 200 to 299 disconnects and becomes
        // an IOException such as "HTTP 404", which the callers handle as a failure.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection;
    }
}
