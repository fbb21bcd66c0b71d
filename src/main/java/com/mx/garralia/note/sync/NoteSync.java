/*
 * Hooks the note type into the AbstractSync cycle, which calls these overrides around a sync.
 * Local changes are counted in the note database. Pulls go through NotePullData, pushes through
 * NotePusher, and results are posted as SyncEvents. afterPullServerData runs a per-user one-time
 * step, or else the routine follow-up work: default, bookmark and guest imports, count propagation
 * and offline download. startSync is the static entry point; it checks the account, the network
 * and the auto-sync settings before scheduling "note_sync" with SyncManager.
 */
package com.mx.garralia.note.sync;

import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.importer.BookmarkSync;
import com.mx.garralia.note.importer.DefaultNoteImportPlugin;
import com.mx.garralia.note.importer.GuestNoteImporter;
import com.mx.garralia.note.importer.OfflineFolderDownloader;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.settings.SettingsHelper;
import com.mx.garralia.sync.AbstractSync;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.sync.SyncManager;
import com.mx.garralia.sync.SyncResult;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.NetworkUtils;

public class NoteSync extends AbstractSync {
    
    private static final String LOG_TAG = "NoteSync";
    
    /**
     * Static, so one modified flag is shared by every NoteSync instance; both sync callbacks
     * report it and then clear it.
     */
    private static boolean modified = false;
    
    private boolean importEnabled = true;
    
    public NoteSync() {
    	initPrefKeys();
    }
    
    /**
     * A null user falls back to the account manager's current online user.
     */
    public NoteSync(SQLiteDatabase db, AccountInfo2 user) {
        database = db;
        setCurrentUser(user == null ? AccountManager.getInstance()
                .getOnlineUser() : user);
        initPrefKeys();
    }
    
    /**
     * These keys fill fields inherited from AbstractSync, so both constructors must call this.
     */
    private void initPrefKeys() {
        modifiedFlagKey = "pref_note_data_modified";
        versionKey = "pref_note_version";
    }
    
    @Override
    public boolean hasLocalChanges() {
        // Any pending note row counts as a local change that needs pushing.
        int count = NoteDatabaseUtils.countPendingNotes(getDatabase());
        return count > 0;
    }

    @Override
    public boolean onSyncSuccess(boolean pushResult) {
        ActivityUtils.postEvent(new SyncEvent(getSyncType(),
                SyncEvent.SYNC_SUCCESS, getSyncResult(), isModified()));
        setModified(false);
        if (!NoteUtils.isDataLoaded()) {
            NoteUtils.setDataLoaded(true);
        }
        return false;
    }

    @Override
    public boolean onSyncFailed() {
        ActivityUtils.postEvent(new SyncEvent(getSyncType(),
                SyncEvent.SYNC_FAILED, getSyncResult(), isModified()));
        setModified(false);
        return false;
    }

    @Override
    public int getSyncType() {
        return 8388632;
    }

    @Override
    public boolean pullServerData() {
        LogUtils.info(LOG_TAG, "pullServerData");
        NotePullData pullData = new NotePullData(this, getDatabase(),
                getUserId());
        return pullData.pullData(false);
    }

    /**
     * Returns -1 when the version request fails. The result is kept in syncResult either way, so
     * the failure code stays readable.
     */
    @Override
    public int fetchServerVersion() {
        SyncResult result = NoteSyncHelper.fetchVersion(this);
        syncResult = result;
        return result.isSuccess() ? result.getState() : -1;
    }

    @Override
    public boolean afterPullServerData() {
        boolean deal = true;
        // The preference key is built per user, so each account keeps its own flag.
        String serverAbnormalKey = getUserId() + "note_has_deal_after_pulldata";
        boolean afterPullServerData = SharedPrefUtils.getPreferences(
                ApplicationHolder.getApplicationContext()).getBoolean(
                serverAbnormalKey, false);
        LogUtils.warn(LOG_TAG, "afterPullServerData:" + getUserId() + " dealAfter:"
                + afterPullServerData);
        // While the per-user flag is unset, only NotePullData.afterPullData runs, and its return
        // value is passed back. The other branch always returns true.
        if (!afterPullServerData) {
            NotePullData pullData = new NotePullData(this, getDatabase(), getUserId());
            deal = pullData.afterPullData();

        } else {
            // pulledData tracks whether any import added notes, and if so the root notes are
            // rebuilt afterwards.
            boolean pulledData = false;
            // Default notes are imported only when the local version is exactly 3.
            if (this.getLocalVersion() == 3) {
                DefaultNoteImportPlugin importer = new DefaultNoteImportPlugin(getCurrentUser());
                if (importer.importDefaultNotes(getDatabase()))
                        pulledData = true;
            }

            BookmarkSync bookmarkSync = new BookmarkSync(currentUser, database);
            if (bookmarkSync.needsSync()) {
                bookmarkSync.checkAndSync();
                pulledData = true;
            }
            
            if (ImportAlertController2.getInstance().shouldImport("infobox")){
                new GuestNoteImporter().importGuestNotes();           
                pulledData = true;
            } 
            else {
            	// When no guest import is due, an ImportEvent for "infobox" is still posted for
            	// the current user.
            	BusProvider.getInstance().post(
                        new ImportEvent(AccountManager.getInstance().getUserId(),
                        		"infobox", 1));
            }
            
            if (pulledData) {
                NotePullData pullData = new NotePullData(this, getDatabase(), getUserId());
                pullData.resetRootNotes();
            }
            
            FlowSyncHelper.fetchTraffic(currentUser);
            // Count propagation for the two fixed root ids is skipped after a cancel. Offline
            // download still starts.
            if (!isCancelled()) {
                NoteDatabaseUtils.propagateCounts(database, 
                        "00000001-0000-0000-0000-000000000000");
                NoteDatabaseUtils.propagateCounts(database, 
                        "00000002-0000-0000-0000-000000000000");
            }
            OfflineFolderDownloader.getInstance().startDownloadOffline(database,
            		getUserId());
        }
        return deal;
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    /**
     * The bookmark upload runs only when pushNewData returns true, which happens whenever the task
     * was not cancelled, even if some note pushes failed.
     */
    @Override
    public boolean pushNewDataToServer() {
        LogUtils.info(LOG_TAG, "pushNewDataToSerVer");
        NotePusher notePusher = new NotePusher(this, getDatabase(),
                getUserId());
        boolean pushedData = notePusher.pushNewData();
        if (pushedData) {
            new BookmarkSync(currentUser, database).uploadPending();
        }
        return pushedData;
    }

    /**
     * Resets the local version to 0 and runs a full pull with pullData(true). Local changes are
     * pushed only if that left the task uncancelled. Always returns true.
     */
    @Override
    public boolean dealServerAbnormal() {
        LogUtils.info(LOG_TAG, "dealServerAbnormal");
    
        setLocalVersion(0);
        NoteDatabaseUtils.markAllAsNotified(getDatabase()); 
        NotePullData pullData = new NotePullData(this, getDatabase(), getUserId());
        pullData.pullData(true);
        if (!isCancelled() && hasLocalChanges()) {
            pushNewDataToServer();
        }
        return true;
    }

    @Override
    public String getSyncHost() {
        return null;
    }

    /**
     * Returns null for an online anonymous account and code -100 without a network. Otherwise it
     * returns code 0, whether or not a sync was scheduled.
     */
    public static SyncResult startSync(long delay, boolean force) {
        LogUtils.info(LOG_TAG,
                "startSync: force:" + force + " wifi:" + NetworkUtils.isWifiNetwork());
        SyncResult result = new SyncResult();

        if (AccountManager.getInstance().isOnlineAnonymous()) {
            result = null;
        } else if (!NetworkUtils.isNetworkAvailable()) {
            result.setResult(-100);
        } else {
            result.setResult(0);
            boolean needsSync = false;
            // A forced call always schedules. Otherwise auto-sync must be enabled, and then only
            // setting 1 on a mobile connection blocks the sync; for example, setting 1 on Wi-Fi or
            // setting 0 on mobile both schedule it.
            if (!force) {
                if (SettingsHelper.getInstance().isMoleboxAutoSync()) {
                    int wifiOnly = SettingsHelper.getInstance().getMoleboxSetting();
                    LogUtils.warn(LOG_TAG, "mobile:"
                            + NetworkUtils.isMobileConnected() + " syncWifi:" + wifiOnly);
                    if (wifiOnly == 0) {
                        needsSync = true;
                    } else if (wifiOnly == 1
                            && NetworkUtils.isMobileConnected()) {
                        // wifi-only sync while on a mobile network: do not sync
                    } else {
                        needsSync = true;
                    }
                }
            } else {
                needsSync = true;
            }
              
            if (needsSync) {
                SyncManager.getInstance().startSyncDelayed("note_sync", delay);
            }
        }

        return result;
    }
    
    public static void setModified(boolean modify) {
        modified = modify;
    }
    
    public static boolean isModified() {
        return modified;
    }
    
    public boolean isImportEnabled() {
        return importEnabled;
    }
    
    @Override
    protected boolean needsSpaceInfoRefresh() {
        return true;
    }
}
