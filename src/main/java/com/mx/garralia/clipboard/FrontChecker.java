/*
 * Tells whether a given package owns the top task, using ActivityManager.getRunningTasks(1), and
 * builds two Handler polling loops on that check. run reports every second whether this app is in
 * front, until stopped. checkTask polls a target package once a second until that package appears
 * or a timeout passes. ClipboardObserver uses isInBlackList to decide whether to handle repeated
 * copies.
 */
package com.mx.garralia.clipboard;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.mx.garralia.R;

import java.util.List;

public class FrontChecker implements Runnable {

    public interface OnFrontResultListener {
        void onResult(boolean front);
    }

    public interface OnCheckPkgFrontListener {
        void onCheckedPkgIsFront();
        void onCheckedTimeOut();
    }

    Context context;
    OnFrontResultListener resultListener;
    Handler handler;
    boolean stopped;
    OnCheckPkgFrontListener pkgListener;
    long timeoutMs = 5000;
    long startTime = 0;
    String targetPackage = "";

    public FrontChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    boolean isCurrentAppFront() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, this always reports false without asking the system.
            return false;
        }
        return isPackageFront(context.getPackageName());
    }

    boolean isInBlackList() {
        boolean result = false;
        // True as soon as any package in the clipboard_black_list array resource is on top; an
        // empty array gives false.
        String[] pkgs = context.getResources().getStringArray(R.array.clipboard_black_list);
        for (String pkg : pkgs) {
            if (isPackageFront(pkg)) {
                result = true;
                break;
            }
        }
        return result;
    }

    ActivityManager activityManager;
    boolean isPackageFront(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        if (activityManager == null) {
            activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // An empty task list gives false; otherwise only the package of the first task's top
        // activity counts.
        return !tasks.isEmpty() && pkg.equals(tasks.get(0).topActivity.getPackageName());
    }


    Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // startTime must be set to the current time before the first post. With its default of
            // 0, the cost exceeds 5000 ms at once and the timeout fires.
            long cost = System.currentTimeMillis() - startTime;
            if (cost > timeoutMs) {
                if (pkgListener != null) {
                    pkgListener.onCheckedTimeOut();
                }
            } else {
                if (FrontChecker.this.isPackageFront(targetPackage)) {
                    if (pkgListener != null) {
                        pkgListener.onCheckedPkgIsFront();
                    }
                } else {
                    if (handler != null) {
                        // Without a handler, the poll stops silently after one check.
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private boolean isStopped() {
        synchronized (this) {
            return stopped;
        }
    }

    @Override
    public void run() {
        boolean front = isCurrentAppFront();
        if (resultListener != null) {
            resultListener.onResult(front);
        }
        if (!isStopped()) {
            // handler must be set before run is posted, because run reposts through it unless
            // stopped.
            handler.postDelayed(this, 1000);
        }
    }

}
