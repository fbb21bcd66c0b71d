package com.mx.garralia.sync;

/**
 * Reply of the block sync protocol (TotalSyncHelper): the server's "ret" as result, the data
 * version and its update time (seconds), and the server's message.
 */
public class SyncResponse extends SyncResult {

    private long updateTime = 0;
    private String message = "";
    private String errorMessage = "";

    public int getVersion() {
        return getState();
    }

    public int getResultCode() {
        return getResult();
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    /** Why the step failed; empty on success. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }
}
