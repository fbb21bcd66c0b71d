/*
 * Helpers for looking at threads: a printable description of the current thread, and a check that
 * it runs the main Looper.
 */
package com.mx.brisarex.async;

import android.os.Looper;

public class ThreadUtils {

    private static final String LOG_TAG = "ThreadUtils";

    public static String getThreadInfo() {
        return  "ThreadInfo=" + Thread.currentThread().toString();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
