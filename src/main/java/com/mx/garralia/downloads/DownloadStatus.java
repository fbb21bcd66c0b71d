package com.mx.garralia.downloads;

/**
 * Status values of the downloads table (the platform download provider's codes) and the control
 * value a user pause writes.
 */
public final class DownloadStatus {
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED_BY_APP = 193;
    public static final int STATUS_WAITING_TO_RETRY = 194;
    public static final int STATUS_WAITING_FOR_NETWORK = 195;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_CANCELED = 490;
    public static final int STATUS_UNKNOWN_ERROR = 491;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    public static final int CONTROL_RUN = 0;
    public static final int CONTROL_PAUSED = 1;

    private DownloadStatus() {
    }

    public static boolean isDownloading(int status) {
        return status == STATUS_PENDING || status == STATUS_RUNNING;
    }

    public static boolean isComplete(int status) {
        return status == STATUS_SUCCESS;
    }

    /** Waiting to try again on its own, not paused by the user. */
    public static boolean isRetrying(int status, int control) {
        return (status == STATUS_WAITING_TO_RETRY || status == STATUS_WAITING_FOR_NETWORK)
                && control != CONTROL_PAUSED;
    }

    public static boolean isPaused(int status) {
        return status >= STATUS_PAUSED_BY_APP && status <= STATUS_WAITING_FOR_NETWORK;
    }

    public static boolean isFailed(int status) {
        return status >= 400 && status < 600;
    }

    /** Succeeded or failed: nothing more will happen to it. */
    public static boolean isFinished(int status) {
        return (status >= 200 && status < 300) || isFailed(status);
    }
}
