package com.mx.garralia.sync;

/**
 * Outcome of one sync step. result 0 is success; any other value is a failure code (-100 no
 * network, -1000 request failed, or the server's "ret"). state carries a step value, usually the
 * data version. A run stopped from outside is marked interrupted and counts as cancelled.
 */
public class SyncResult {

    public static final int RESULT_NONE = -1;

    private int result = RESULT_NONE;
    private int state = 0;
    private String uuid = "";
    private boolean interrupted = false;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The data version, kept as the state. */
    public void setVersion(int version) {
        this.state = version;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public boolean isSuccess() {
        return !interrupted && result == 0;
    }

    public boolean isFailed() {
        return !interrupted && result != 0;
    }

    public boolean isCancelled() {
        return interrupted;
    }

    @Override
    public String toString() {
        return "SyncResult{result=" + result + ", state=" + state + (interrupted ? ", interrupted" : "") + "}";
    }
}
