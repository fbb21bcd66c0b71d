/*
 * Delivers callbacks on the Android main thread. notifyResult wraps the callback in a Runnable and
 * hands it to runOnMainThread. That method runs the Runnable inline when already on the main
 * thread, and otherwise posts it through the current activity's runOnUiThread.
 */
package com.mx.garralia.note.note.listener;

import android.app.Activity;
import android.os.Looper;

import com.mx.brisarex.log.AppUtils;

public class MainThreadRunner {

    public static void notifyResult(final ResultCallback callback, final OperationResult result) {
        if (callback != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            };

            runOnMainThread(runnable);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            Activity mainActivity = AppUtils.getCurrentActivity();
            // With no current activity the runnable is dropped and never runs.
            if (mainActivity != null) {
                if (runnable != null) mainActivity.runOnUiThread(runnable);
            }
        }
    }

    private static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
