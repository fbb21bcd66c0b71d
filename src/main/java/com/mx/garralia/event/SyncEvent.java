/*
 * Reports one sync run: its id, a status, an optional SyncResult, a background flag and a
 * UI-update flag. Constructors chain, each adding fields to the smaller form. Status defaults to
 * 1, equal to SYNC_FAILED's initial value, and background defaults to true.
 */
package com.mx.garralia.event;

import com.mx.garralia.sync.SyncResult;

public class SyncEvent {
    public static int SYNC_SUCCESS = 0;

    public static int SYNC_FAILED = 1;

    private SyncResult mLastResult = null;

    private boolean mBackground = true;

    private int mSyncId = 0;

    private int mStatus = 1;

    private boolean mNeedUpdateUI;

    public SyncEvent(int syncId) {
        mSyncId = syncId;
    }

    public SyncEvent(int syncId, int status) {
        this(syncId);
        mStatus = status;
    }

    @Override
    public String toString() {
        // Appends to Object's class@hash text with no separator, so id 3 and status 0 give
        // "...@<hash>syncId:3 status:0".
        String logStr = super.toString();
        logStr += "syncId:" + mSyncId + " status:" + mStatus;
        // The result part is added only when a result was supplied.
        if (mLastResult != null) {
            logStr += " result:" + mLastResult.toString();
        }
        return logStr;
    }

    /**
     * Leaves background at true and the result null.
     */
    public SyncEvent(int syncId, int status, boolean isNeedUpdateUI) {
        this(syncId, status);
        mNeedUpdateUI = isNeedUpdateUI;
    }

    /**
     * Leaves the UI-update flag false.
     */
    public SyncEvent(int syncId, int status, SyncResult result, boolean background) {
        this(syncId, status);
        mLastResult = result;
        mBackground = background;
    }

    public int getSyncId() {
        return mSyncId;
    }

    public int getStatus() {
        return mStatus;
    }

    public SyncResult getLastResult() {
        return mLastResult;
    }

    public boolean getIsNeedUpdateUI() {
        return mNeedUpdateUI;
    }

    public boolean isBackground() {
        return mBackground;
    }
}
