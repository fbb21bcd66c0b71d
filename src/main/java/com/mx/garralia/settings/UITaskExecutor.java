/*
 * Runs a task on the main handler only once a current activity exists, checking again every
 * retryDelayMs until one appears. Only the most recently scheduled task is kept: post and
 * postDelayed first cancel the previous pending wrapper, then schedule a new one.
 */
package com.mx.garralia.settings;

import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;

public class UITaskExecutor {
    private static final String TAG              = "UITaskExecutor";

    private static UITaskExecutor instance        = null;

    private static long             retryDelayMs     = 500L;

    /**
     * Holds the retry wrapper, not the caller's runnable, so cancelTask removes the wrapper.
     */
    private Runnable                pendingTask;

    private UITaskExecutor() {

    }

    public static UITaskExecutor getInstance() {
        if (instance == null) {
            instance = new UITaskExecutor();
        }
        return instance;
    }

    public void post(final Runnable runnable) {
        if(pendingTask != null) {
            cancelTask(pendingTask);
        }
        scheduleTask(runnable, 0);
    }

    public void postDelayed(final Runnable runnable, long delayMs) {
        if(pendingTask != null) {
            cancelTask(pendingTask);
        }
        scheduleTask(runnable, delayMs);
    }


    private void scheduleTask(final Runnable runnable, long delayMs) {
        pendingTask = createRetryRunnable(runnable);
        TaskManager.getMainHandler().postDelayed(pendingTask, delayMs);
    }

    // Retries until an activity is available, then posts the task.
    private Runnable createRetryRunnable(final Runnable task) {
        return new Runnable() {

            @Override
            public void run() {
                LogUtils.warn(TAG, "run ");
                if (AppUtils.getCurrentActivity() == null) {
                    LogUtils.warn(TAG, " == null");
                    // The wrapper posts itself again, so the same object stays in pendingTask and
                    // a later cancel still removes it while it is waiting.
                    TaskManager.getMainHandler().postDelayed(this, retryDelayMs);
                } else {
                    LogUtils.warn(TAG, " != null");
                    // The task is posted as a separate callback. Once forwarded, cancelling
                    // pendingTask no longer stops it.
                    TaskManager.getMainHandler().post(task);
                }

            }
        };
    }

    private void cancelTask(Runnable runnable) {
        TaskManager.getMainHandler().removeCallbacks(runnable);
    }
}
