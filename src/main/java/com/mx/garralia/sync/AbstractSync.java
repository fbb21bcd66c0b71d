/*
 * Base for one kind of per-user data sync run. startSync marks the run active, takes a clone of
 * the online user and opens that user's database; stopSync clears all three along with the cancel
 * flag. Code running between the two calls reads currentUser and database. Version and modified
 * flags live in SyncUtils under keys held here and scoped by getUserId. Subclasses supply the
 * server steps: fetching the version, pulling and post-processing data, pushing local data, and
 * the success, failure and abnormal handlers. Nothing in this class calls those steps itself.
 */
package com.mx.garralia.sync;

import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.quickdial.QuickDialHelper;
import com.mx.brisarex.log.LogUtils;

public abstract class AbstractSync {

    /**
     * Also returned by getLogTag, which subclasses may override to change the output of
     * logMessage.
     */
    private final String logTag = "AbstractSync";

    public static final int SYNC_NO_GET_VERSION = 1;

    public int syncType = 0;

    /**
     * Volatile, so writes in startSync and stopSync are seen by other threads that read isSyncing.
     */
    private volatile boolean syncing = false;

    /**
     * Starts null; hasLocalChanges uses it as its SyncUtils key.
     */
    protected String modifiedFlagKey = null;

    protected String versionKey = null;

    /**
     * Starts null and holds whatever setSyncResult last stored.
     */
    protected SyncResult syncResult = null;

    /**
     * Reset to false by stopSync, so a cancel does not carry into the next run.
     */
    private boolean cancelled = false;

    private int serverVersion = 0;

    /**
     * Set by startSync or setCurrentUser to a clone of the given user, and back to null by
     * stopSync.
     */
    protected AccountInfo2 currentUser = null;

    /**
     * Only read by isEnabled; starts true and is protected, so subclasses can change it.
     */
    protected boolean enabled = true;

    /**
     * Opened for the run's user in startSync and dropped in stopSync, so getDatabase returns null
     * when idle.
     */
    protected SQLiteDatabase database = null;

    /**
     * Writes through SyncUtils keyed by versionKey and the current user id, so each user keeps
     * separate values.
     */
    public boolean setLocalVersion(int version) {
        return SyncUtils.setSyncIntFlag(versionKey, version, getUserId());
    }

    /**
     * Reads the same per-user entry that setLocalVersion writes.
     */
    public int getLocalVersion() {
        return SyncUtils.getSyncInt(versionKey, getUserId());
    }

    /**
     * Keyed by modifiedFlagKey, not versionKey, per user.
     */
    public boolean hasLocalChanges() {
        return SyncUtils.getSyncBoolean(modifiedFlagKey, getUserId());
    }

    public synchronized boolean isSyncing() {
        return syncing;
    }

    /**
     * Must run before any step that uses currentUser or database, since it fills both.
     */
    public void startSync() {
        syncing = true;
        try {
            currentUser = (AccountInfo2) (AccountManager.getInstance().getOnlineUser()).clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Picks the database by the cloned user's uid, not by the live account.
        database = BrowserDatabase.getInstance().getUserDatabase(currentUser.uid);
        // The opened database must belong to the user being synced
        if (!AccountManager.getInstance().isOnlineAnonymous() && !database.getPath().contains(currentUser.uid)) {
            String message = "currentUser:" + getUserId() + " db:" + database.getPath() + " not mapping";
            stopSync();
            throw new IllegalStateException(message);
        }

        LogUtils.warn(logTag, "startSync:" + database.getPath());
    }

    /**
     * Calls QuickDialHelper.dealShowingQuickDial after every stop, including the failed mapping
     * check in startSync.
     */
    public void stopSync() {
        LogUtils.info(logTag, "stopSync");
        syncing = false;
        currentUser = null;
        database = null;
        // Clearing here means a cancel request only affects the run in progress.
        setCancelled(false);
        QuickDialHelper.getInstance().dealShowingQuickDial();
    }

    public abstract int getSyncType();

    public abstract boolean onSyncSuccess(boolean versionChanged);

    /**
     * 从服务器获取数据版本
     */
    public abstract int fetchServerVersion();

    /**
     * 同步失败后调用
     */
    public abstract boolean onSyncFailed();
    
    /**
     * 从服务器拉取数据
     */
    public abstract boolean pullServerData();

    /**
     * 拉取服务器数据之后的处理
     */
    public abstract boolean afterPullServerData();

    /**
     * 向服务器推送本地新数据
     */
    public abstract boolean pushNewDataToServer();
    
    public abstract boolean dealServerAbnormal();

    /**
     * Returns false here; only an override can make it report true.
     */
    public boolean isSyncAllowed() {
        return false;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public SyncResult getSyncResult() {
        return this.syncResult;
    }

    public void setSyncResult(SyncResult result) {
        this.syncResult = result;
    }

    /**
     * Returns an empty string unless a subclass overrides it.
     */
    public String getSyncFilePath() {
        return "";
    }

    /**
     * Defaults to false; when true, a successful sync also fetches the space info.
     */
    protected boolean needsSpaceInfoRefresh() {
        return false;
    }

    public int getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(int version) {
        serverVersion = version;
    }

    public abstract String getSyncHost();

    /**
     * Overridable, so logMessage lines from a subclass carry its own tag.
     */
    protected String getLogTag() {
        return logTag;
    }

    protected void logMessage(String message) {
        LogUtils.info(getLogTag(), message);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Uses the run's cloned user while one is set, otherwise the account manager's current id;
     * version keys therefore follow the active account when idle.
     */
    public String getUserId() {
        return currentUser == null ? AccountManager.getInstance().getUserId() : currentUser.uid;
    }

    public AccountInfo2 getCurrentUser() {
        return currentUser;
    }

    /**
     * Stores a clone, not the caller's object; if cloning throws, the trace is printed and the
     * previous user is kept.
     */
    public void setCurrentUser(AccountInfo2 user) {
        try {
            currentUser = (AccountInfo2) user.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
