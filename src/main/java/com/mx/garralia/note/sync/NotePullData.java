/*
 * Applies the server's pulled note metadata to one user's local SQLite note table, then tidies,
 * reorders and downloads what the pull changed. pullData fetches pages through
 * NoteSyncHelper.fetchMetas and hands each page to resolveNotes. resolveNotes sends each entry to
 * an insert, merge or delete handler chosen by root id, entryType, status and filterType, and
 * records the entry's orderIndex through syncTask.setLocalVersion. afterPullData then runs fixed
 * clean-up stages, optional imports, generateOrder for child positions and downloadNotes for
 * content files. The resolvedNotes map is shared by the handlers and generateOrder, and most
 * stages stop early once syncTask reports cancellation.
 */
package com.mx.garralia.note.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.FaviconManager;
import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.importer.BookmarkSync;
import com.mx.garralia.note.importer.DefaultNoteImportPlugin;
import com.mx.garralia.note.importer.GuestNoteImporter;
import com.mx.garralia.note.importer.OfflineFolderDownloader;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.note.NoteEvents;
import com.mx.garralia.note.utils.FolderContentManager;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.IdGenerator;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotePullData {
    /**
     * Log tag passed to every LogUtils.warn and LogUtils.error call in this class.
     */
    private final String tag = "NotePullData";

    /**
     * Most cancellation checks here treat a null task as not cancelled and carry on.
     */
    NoteSync syncTask = null;
    /**
     * Maps a note id to whether sync-flag bit 1 is known to be set on its row. markOrderPending
     * and the modify/delete/link handlers store addSyncFlag's result here. That result is false
     * when the parent row is not stored yet, and generateOrder retries every false entry once the
     * pull is finished.
     */
    private Map<String, Boolean> resolvedNotes = new HashMap<>();
    /**
     * Set when any pulled entry has entryType 1; afterPullData then asks FaviconManager for a
     * favicon download.
     */
    private boolean needsRefresh = false;
    /**
     * Copied from the pullData argument; dealAbnormal does nothing unless it is true.
     */
    private boolean abnormal = false;
    private SQLiteDatabase database = null;
    private String userId = null;

    public NotePullData(NoteSync syncTask, SQLiteDatabase database, String userId) {
        this.syncTask = syncTask;
        this.database = database;
        this.userId = userId;
    }

    /**
     * Returns afterPullData's result, or false when the task was already cancelled on entry. The
     * loop ends on a null or failed page, on cancellation, or on a page whose isHasMore is false.
     * The last page result, which may be null or failed, is what setSyncResult receives.
     */
    public boolean pullData(boolean abnormal) {
        boolean result = false;
        if (syncTask == null || !syncTask.isCancelled()) {
            this.abnormal = abnormal;
            // The per-user preference flag is set to false before any page is fetched and set to
            // afterPullData's result only at the end, so a run that is interrupted part-way leaves
            // it false.
            final String FLAG_NOTE_HAS_DEAL_AFTER_PULL_DATA = userId + "note_has_deal_after_pulldata";
            SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), FLAG_NOTE_HAS_DEAL_AFTER_PULL_DATA, false);
            SyncNoteResult syncResult;
            while (true) {
                // Each iteration fetches the next page; resolveNotes advances the local version
                // per entry, and this is what the following fetch continues from.
                syncResult = NoteSyncHelper.fetchMetas(syncTask);
                if (syncResult == null || syncResult.isFailed() || (syncTask != null && syncTask.isCancelled())) {
                    break;
                }

                // The boolean result is ignored here: a page that stops on a failing entry does
                // not end the loop, and the next fetch starts from the last version that was
                // recorded.
                resolveNotes(syncResult.getNotes());

                if (!syncResult.isHasMore()) {
                    break;
                }
            }
            // The post-pull stages run even when the loop ended on a failed or cancelled page;
            // afterPullData itself returns false if the task is cancelled by then.
            result = afterPullData();
            // The trash ids are refreshed again after afterPullData has moved rows, before
            // refreshFlags checks TrashDbHelper.isInTrash for every flagged note.
            TrashDbHelper.refreshTrashIds(database);
            refreshFlags();
            SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), FLAG_NOTE_HAS_DEAL_AFTER_PULL_DATA, result);
            // Counts are propagated for both root ids before RefreshEvent is posted, so listeners
            // read counts that already include this pull.
            resetRootNotes();
            ActivityUtils.postEvent(new NoteEvents.RefreshEvent());
            OfflineFolderDownloader.getInstance().startDownloadOffline(database, userId);
            syncTask.setSyncResult(syncResult);
        }
        return result;
    }

    /**
     * Unlike most checks in this class, a null task skips the propagation here.
     */
    public void resetRootNotes() {
        if (syncTask != null && !syncTask.isCancelled()) {
            NoteDatabaseUtils.propagateCounts(database, "00000001-0000-0000-0000-000000000000");
            NoteDatabaseUtils.propagateCounts(database, "00000002-0000-0000-0000-000000000000");
        }
    }

    /**
     * The stages run in a fixed order: abnormal rows, note statuses, folder pending flags, removal
     * of deleted folders, conflict-copy checks, link cleanup, then imports, ordering and
     * downloads. Returns false only when cancelled on entry or when the guest import reports
     * false; otherwise true.
     */
    public boolean afterPullData() {
        boolean result = true;
        LogUtils.warn(tag, "begin afterPullData");

        if (syncTask != null && syncTask.isCancelled()) {
            return false;
        }

        // dealAbnormal runs first so rows still carrying an = 1 are reset or deleted before the
        // status scans below read them.
        dealAbnormal();
        resetStatuses();
        clearPendingFlags();
        deleteRemovedRows();
        repairLinks();
        cleanupNoteData();
        if (syncTask != null && !syncTask.isCancelled()) {
            TrashDbHelper.refreshTrashIds(database);
        }

        // Default notes are imported only when the local version (getLocalVersion) is 3, as in NoteSync.afterPullServerData.
        if (syncTask.getLocalVersion() == 3) {
            DefaultNoteImportPlugin plugin = new DefaultNoteImportPlugin(syncTask.getCurrentUser());

            plugin.importDefaultNotes(database);
        }

        // Bookmark and guest imports run only when the task allows imports. The ImportEvent is
        // posted even when shouldImport declined the guest import.
        if (syncTask != null && !syncTask.isCancelled() && syncTask.isImportEnabled()) {
            BookmarkSync bookmarkSync = new BookmarkSync(syncTask.getCurrentUser(), database);
            if (bookmarkSync.needsSync()) {
                bookmarkSync.checkAndSync();
            }

            if (ImportAlertController2.getInstance().shouldImport("infobox")) {
                GuestNoteImporter guestNoteImporter = new GuestNoteImporter();
                result = guestNoteImporter.importGuestNotes();
            }
            BusProvider.getInstance().post(new ImportEvent(AccountManager.getInstance().getUserId(), "infobox", 1));
        }

        // generateOrder runs after every row change above so the positions it assigns cover
        // inserted, restored and imported rows; downloadNotes then fetches content for note rows
        // still marked download = 1.
        generateOrder();

        downloadNotes();

        if (needsRefresh) {
            FaviconManager.getInstance().requestFaviconDownload();
        }
        return result;
    }

    /**
     * A null list counts as success. An entry whose local row already has the same orderIndex is
     * skipped, with only the version advanced. The first handler that returns false ends the page
     * without advancing the version. Example: entries 10, 11, 12 where 11 fails leave the local
     * version at 10, and 12 is not looked at.
     */
    public boolean resolveNotes(List<Note> remoteList) {
        boolean result = true;
        if (remoteList == null)
            return true;

        for (Note remote : remoteList) {
            if (syncTask != null && syncTask.isCancelled()) {
                return result;
            }

            Note local = NoteDatabaseUtils.queryNoteById(database, remote.noteId);
            if (local != null && local.orderIndex == remote.orderIndex) {
                syncTask.setLocalVersion(remote.orderIndex);
                continue;
            }

            // The favicon is keyed by the entry's summary and is saved before dispatch, whatever
            // the handler then does.
            if (remote.entryType == 1) {
                FaviconDb.FaviconStore.saveFaviconIfMissing(remote.summary, null);
                needsRefresh = true;
            }

            // Root ids are checked first, then entryType 9 whatever its status, then status 1, 3
            // and 2. In each status, filterType 1 goes to the note handler and any other value
            // goes to the folder handler. Other statuses change nothing, and the version still
            // advances.
            if (NoteDatabaseUtils.isRootId(remote.noteId)) {
                result = resolveRoot(local, remote);
            } else if (remote.entryType == 9) {
                result = resolveLink(remote);
            } else if (remote.status == 1) {
                if (remote.filterType == 1) {
                    result = resolveNoteAdd(local, remote);
                } else {
                    result = resolveFolderAdd(local, remote);
                }
            } else if (remote.status == 3) {
                if (remote.filterType == 1) {
                    result = resolveNoteDelete(local, remote);
                } else {
                    result = resolveFolderDelete(local, remote);
                }
            } else if (remote.status == 2) {
                if (remote.filterType == 1) {
                    result = resolveNoteModify(local, remote);
                } else {
                    result = resolveFolderModify(local, remote);
                }
            }

            if (!result) {
                return result;
            }

            syncTask.setLocalVersion(remote.orderIndex);
        }
        return result;
    }

    /**
     * The 00000002 root is never written here. A missing root is inserted with status 0 and
     * flagged for ordering. An existing root takes every remote column, and local status 0 or 2
     * decides the merge. The an column is cleared.
     */
    private boolean resolveRoot(Note local, Note remote) {
        LogUtils.warn(tag, "resolveRoot");
        if (remote.noteId.equals("00000002-0000-0000-0000-000000000000")) {
            return true;
        }

        if (local == null) {
            remote.status = 0;
            markOrderPending(remote);

            return NoteDatabaseUtils.insertNote(database, remote);
        }

        ContentValues cv = new ContentValues();
        NoteDatabaseUtils.fillContentValues(remote, cv);
        if (local.status == 0) {
            remote.status = 0;
            fillModifyValues(cv, local, remote);
        } else if (local.status == 2) {
            // Example: with local modifyCol 1 and a different digest, resolveConflictValues
            // returns false but bit 1 keeps status 2. With modifyCol 0 and the same digest, both
            // tests fail and status becomes 0.
            remote.status = resolveConflictValues(cv, local, remote) ? 2 : ((local.modifyCol & 1) > 0 ? 2 : 0);
        }
        cv.put("status", remote.status);
        cv.put("an", 0);
        return NoteDatabaseUtils.updateNote(database, remote.noteId, cv);
    }

    /**
     * Only a digest change writes anything: bit 1 is ORed into remote.extra and written to sm, and
     * download is set to 1 when the remote entry has a nonzero attachmentCount. Returns true in
     * every path, and remote.digest must be non-null.
     */
    public boolean fillModifyValues(ContentValues cv, Note local, Note remote) {
        if (cv == null)
            cv = new ContentValues();

        if (!remote.digest.equals(local.digest)) {
            remote.extra |= 1;

            cv.put("sm", remote.extra);

            if (remote.attachmentCount != 0) {
                remote.downloadFlag = 1;
                cv.put("download", remote.downloadFlag);
            }
        }
        return true;
    }

    /**
     * Folders (filterType 0) get bit 1 in their own extra before insertion, download = 1 when
     * attachmentCount is 1, and a true entry in resolvedNotes because the inserted row will
     * already carry the flag. A non-root entry also flags its parent, unless the map already holds
     * true for it.
     */
    public boolean markOrderPending(Note folder) {
        if (folder.filterType == 0) {
            folder.extra |= 1;

            if (folder.attachmentCount == 1)
                folder.downloadFlag = 1;

            resolvedNotes.put(folder.noteId, true);
        }

        // Example: two children of folder P in one page. The first calls addSyncFlag(P) and stores
        // true if P exists, so the second skips the query. If P is not stored yet, false is
        // stored, and each later child and generateOrder try again.
        if (!NoteDatabaseUtils.isRootId(folder.noteId) && (resolvedNotes.get(folder.parentId) == null || !resolvedNotes.get(folder.parentId)))
            resolvedNotes.put(folder.parentId, addSyncFlag(folder.parentId, 1));

        return true;
    }

    /**
     * Returns true only when local modifyCol bit 1 is set and the digests match; the remote entry
     * then takes the local attachmentCount and download flag. When the digests differ it ORs bit 1
     * into the local extra, takes download 1 for entries with attachments, writes the digest,
     * remindTime and syncTime, and returns false. Matching digests without the bit write nothing.
     * A null cv changes only the objects in memory.
     */
    private boolean resolveConflictValues(ContentValues cv, Note local, Note remote) {
        boolean result = true;
        if ((local.modifyCol & 1) == 1 && remote.digest.equals(local.digest)) {
            remote.attachmentCount = local.attachmentCount;
            remote.downloadFlag = local.downloadFlag;

            if (cv != null) {
                cv.put("ot", remote.attachmentCount);
                cv.put("download", remote.downloadFlag);
                cv.put("sm", remote.extra);
            }
            result = true;
        } else if (!remote.digest.equals(local.digest)) {
            remote.extra = 1 | local.extra;

            resolvedNotes.put(remote.noteId, true);

            remote.downloadFlag = local.downloadFlag;
            if (remote.attachmentCount != 0) {
                remote.downloadFlag = 1;
            }

            if (cv != null) {
                cv.put("ot", remote.attachmentCount);
                cv.put("download", remote.downloadFlag);
                cv.put("sm", remote.extra);
                cv.put("fh", remote.digest);
                cv.put("fs", remote.remindTime);
                cv.put("ns", remote.syncTime);
            }

            result = false;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * A missing row is inserted with status 0, bit 2 in sm, pos -1 and its parent flagged. Bit 2
     * is what queryPendingByType finds later, and resetStatuses clears it. For an existing row,
     * its local status picks how remote and local fields merge before the update.
     */
    public boolean resolveNoteAdd(Note local, Note remote) {
        LogUtils.warn(tag, "resolveNoteAdd");
        if (local == null) {
            remote.status = 0;
            remote.extra |= 2;
            markOrderPending(remote);
            // Position -1 leaves the row for assignPositions, which numbers only children still at
            // -1.
            remote.position = -1;

            return NoteDatabaseUtils.insertNote(database, remote);
        }

        ContentValues cv = new ContentValues();
        if (local.status == 3) {
            // deleted locally: only usn and the abnormal flag are written
        } else if (local.status == 1) {
            NoteDatabaseUtils.fillContentValues(remote, cv);
            cv.put("status", 0);
            remote.extra |= 2;
            cv.put("sm", remote.extra);
        }
        else if (local.status == 0) {
            NoteDatabaseUtils.fillContentValues(remote, cv);
        }
        else if (local.status == 2) {
            NoteDatabaseUtils.fillContentValues(remote, cv);
            if (NoteCacheManager.getInstance().isLocalContentValid(database, userId, local.noteId)) {
                boolean orderChanged = !remote.digest.equals(local.digest);
                boolean contentChanged = NoteCacheManager.getInstance().refreshContentMeta(userId, local, false);
                if (contentChanged || orderChanged) {
                    applyResolution(cv, local, remote, contentChanged);
                }
                else {
                    chooseNoteVersion(cv, local, remote);
                }
            }
            else {
                applyResolution(cv, local, remote, false);

            }
        }
        // Every branch, including the status 3 branch that writes nothing else, records the remote
        // orderIndex as usn and clears an.
        cv.put("usn", remote.orderIndex);
        cv.put("an", 0);

        return NoteDatabaseUtils.updateNote(database, remote.noteId, cv);
    }

    /**
     * The folder counterpart of resolveNoteAdd. Local status 3 and 0 both take remote columns,
     * rename on a title change and merge conflict values; status 3 also sets ctt 1. Statuses 1 and
     * 2 go to resolveModifyValues. Any other status writes only an and usn. The update is keyed by
     * the local id.
     */
    public boolean resolveFolderAdd(Note local, Note remote) {
        LogUtils.warn(tag, "resolveFolderAdd");
        if (local == null) {
            remote.status = 0;
            remote.extra |= 2;

            NoteDatabaseUtils.renameDuplicate(database, remote.title, remote.parentId, remote.noteId);  //可能会命名重复
            markOrderPending(remote);
            remote.position = -1;

            return NoteDatabaseUtils.insertNote(database, remote);
        }

        ContentValues cv = new ContentValues();
        if (local.status == 3) {
            NoteDatabaseUtils.fillContentValues(remote, cv);
            cv.put("ctt", 1);

            if (!local.title.equals(remote.title))
            {
                NoteDatabaseUtils.renameDuplicate(database, remote.title, remote.parentId, remote.noteId);
            }

            resolveConflictValues(cv, local, remote);
        }
        else if (local.status != 2 && local.status != 1) {

            if (local.status == 0) {
                NoteDatabaseUtils.fillContentValues(remote, cv);

                if (!local.title.equals(remote.title)) {
                    NoteDatabaseUtils.renameDuplicate(database, remote.title, remote.parentId, remote.noteId);
                }

                resolveConflictValues(cv, local, remote);
            }
        }
        else {
            resolveModifyValues(cv, local, remote);
        }
        cv.put("an", 0);
        cv.put("usn", remote.orderIndex);

        return NoteDatabaseUtils.updateNote(database, local.noteId, cv);
    }

    /**
     * The parent is flagged first, whatever happens to the entry. Local status 3 keeps status 3
     * with ctt 1 and a download value from diffContentState. Status 2 compares digest and cached
     * content. Statuses 0 and 1 let the higher orderIndex decide. Returns false when nothing is
     * written, which makes resolveNotes stop the page.
     */
    public boolean resolveNoteModify(Note local, Note remote) {
        LogUtils.warn(tag, "resolveNoteModify");
        if (resolvedNotes.get(remote.parentId) == null || !resolvedNotes.get(remote.parentId)) {
            resolvedNotes.put(remote.parentId, addSyncFlag(remote.parentId, 1));
        }

        // Unlike resolveNoteAdd, the insert path here does not call markOrderPending, because the
        // parent was already flagged above.
        if (local == null) {
            remote.status = 0;
            remote.extra |= 2;
            remote.position = -1;

            return NoteDatabaseUtils.insertNote(database, remote);
        }

        ContentValues cv = new ContentValues();
        boolean result = false;
        cv.put("an", 0);
        if (local.status == 3) {
            NoteDatabaseUtils.fillContentValues(remote, cv);
            cv.put("status", 3);
            cv.put("ctt", 1);

            int download = NoteCacheManager.getInstance().diffContentState(userId, local, remote);
            cv.put("download", download);
        }
        else if (local.status == 2) {
            boolean orderChanged = !remote.digest.equals(local.digest);
            boolean contentChanged = NoteCacheManager.getInstance().refreshContentMeta(userId, local, false);

            // Both sides changed: the local version becomes a separate conflict copy and this row
            // takes the remote data. Only one side changed: applyResolution receives
            // contentChanged to decide which fields survive.
            if (contentChanged && orderChanged) {
                makeConflictCopy(cv, local, remote);
            }
            else if (!contentChanged && !orderChanged) {
                chooseNoteVersion(cv, local, remote);
            }
            else {
                applyResolution(cv, local, remote, contentChanged);
            }
        }
        else if (local.status == 1 || local.status == 0) {
            // Example: local orderIndex 5 with remote 7 takes the remote fields with status 0.
            // Local 8 with remote 7 keeps the local edit through applyResolution, or deletes the
            // row when the local content is no longer valid.
            if (local.orderIndex <= remote.orderIndex) {
                remote.status = 0;
                NoteDatabaseUtils.fillContentValues(remote, cv);
                remote.downloadFlag = NoteCacheManager.getInstance().diffContentState(userId, local, remote);
                cv.put("download", remote.downloadFlag);
            }
            else {
                if (!NoteCacheManager.getInstance().isLocalContentValid(database, userId, local.noteId)) {
                    NoteDatabaseUtils.deleteNote(database, local, userId);
                    // cv already holds an = 0; clearing it keeps the update below from running
                    // against the row just deleted, so this path returns false.
                    cv.clear();
                }
                else {
                    applyResolution(cv, local, remote, false);
                }
            }
        }

        if (cv.size() > 0) {
            result = NoteDatabaseUtils.updateNote(database, remote.noteId, cv);
        }

        return result;
    }

    /**
     * A strictly newer local updateTime keeps the local fields with the remote orderIndex.
     * Otherwise the remote fields win, with status 2 when resolveConflictValues returns true and 0
     * when it returns false. Example: local ut 200 and remote ut 150 keep the local fields.
     */
    private void resolveModifyValues(ContentValues cv, Note local, Note remote) {
        if (local.updateTime > remote.updateTime) {
            local.orderIndex = remote.orderIndex;

            NoteDatabaseUtils.fillContentValues(local, cv);
            resolveConflictValues(cv, local, remote);
        }
        else {
            if (resolveConflictValues(cv, local, remote))
                remote.status = 2;
            else
                remote.status = 0;

            NoteDatabaseUtils.fillContentValues(remote, cv);
        }
    }

    /**
     * Returns true on every update path and insertNote's result on the insert path, so a folder
     * modification does not end a page unless its insert fails. Local status 3 keeps status 3 with
     * ctt 1 and takes no remote columns. The duplicate-name rename runs only after a successful
     * update that changed the title.
     */
    private boolean resolveFolderModify(Note local, Note remote) {
        LogUtils.warn(tag, "resolveFolderModify");
        boolean result = true;
        ContentValues cv = new ContentValues();
        if (local == null) {
            remote.status = 0;
            markOrderPending(remote);

            NoteDatabaseUtils.renameDuplicate(database, remote.title, remote.parentId, remote.noteId);

            remote.position = -1;

            return NoteDatabaseUtils.insertNote(database, remote);
        }

        if (local.status == 3) {
            cv.put("status", 3);
            cv.put("usn", remote.orderIndex);
            cv.put("ctt", 1);
            cv.put("an", 0);
            resolveConflictValues(cv, local, remote);
        }
        else {
            // Example: local status 0 with orderIndex 5 and remote 7 take the remote fields; local
            // orderIndex 8, or local status 2, go to resolveModifyValues, where updateTime
            // decides.
            if (local.orderIndex <= remote.orderIndex && (local.status == 1 || local.status == 0)) {
                remote.status = 0;
                fillModifyValues(cv, local, remote);
                cv.put("an", 0);
                NoteDatabaseUtils.fillContentValues(remote, cv);
            }
            else {
                resolveModifyValues(cv, local, remote);
            }
        }

        if (cv.size() > 0) {
            if (NoteDatabaseUtils.updateNote(database, remote.noteId, cv)) {
                if (!local.title.equals(remote.title))
                    NoteDatabaseUtils.renameDuplicate(database, remote.title, remote.parentId, remote.noteId);
            }
        }
        return result;
    }

    /**
     * Nothing to do for a missing row. Local status 3 or 1 deletes the row. Status 0 deletes it
     * when the remote orderIndex is at least the local one, or when the local content is invalid.
     * Otherwise the row is treated as status 2 and kept, marked status 3 with ctt 2. Other
     * statuses return true untouched.
     */
    private boolean resolveNoteDelete(Note local, Note remote) {
        LogUtils.warn(tag, "resolveNoteDelete");
        if (local == null) {
            return true;
        }

        if (local.status == 3 || local.status == 1)
            return NoteDatabaseUtils.deleteNote(database, local, userId);
        else if (local.status == 0) {
            if (local.conflictType == 3) {
                // A conflict source (conflictType 3) has its pairing with the copy cleared before
                // this row can be deleted.
                NoteDbHelper.clearConflictPair(database, local);
            }

            if (local.orderIndex <= remote.orderIndex) {
                return NoteDatabaseUtils.deleteNote(database, local, userId);
            }
            else if (local.orderIndex > remote.orderIndex) {
                if (!NoteCacheManager.getInstance().isLocalContentValid(database, userId, local.noteId)) {
                    return NoteDatabaseUtils.deleteNote(database, local, userId);
                }

                // Changing status only in memory sends a locally newer, valid note into the
                // marking block below instead of deleting it.
                local.status = 2;
            }
        }

        if (local.status == 2) {
            ContentValues cv = new ContentValues();
            cv.put("status", 3);
            cv.put("usn", remote.orderIndex);
            cv.put("ctt", 2);
            cv.put("an", 0);

            boolean contentChanged = NoteCacheManager.getInstance().refreshContentMeta(userId, local, false);
            // The remote digest, remindTime and syncTime replace the local ones only when the
            // cached content meta did not change; changed local content keeps its own values.
            if (!contentChanged) {
                cv.put("fh", remote.digest);
                cv.put("fs", remote.remindTime);
                cv.put("ns", remote.syncTime);
            }

            BusProvider.getInstance().post(new NoteEvents.ProgressEvent(2, remote.noteId));

            if (resolvedNotes.get(remote.parentId) == null || !resolvedNotes.get(remote.parentId)) {
                resolvedNotes.put(remote.parentId, addSyncFlag(remote.parentId, 1));
            }

            return NoteDatabaseUtils.updateNote(database, local.noteId, cv);
        }

        return true;
    }

    /**
     * Folder rows are not removed here: they are marked status 3 with ctt 2, and deleteRemovedRows
     * deletes exactly those folder rows later in afterPullData. A folder not already at status 3
     * also takes the remote mergeFlag and updateTime, plus bit 1 in sm.
     */
    private boolean resolveFolderDelete(Note local, Note remote) {
        LogUtils.warn(tag, "resolveFolderDelete");
        if (local == null)
            return true;

        ContentValues cv = new ContentValues();
        cv.put("status", 3);
        cv.put("usn", remote.orderIndex);
        cv.put("ctt", 2);
        cv.put("an", 0);
        if (local.status != 3) {
            cv.put("up", remote.mergeFlag);
            cv.put("ut", remote.updateTime);
            cv.put("sm", local.extra | 1);

            local.mergeFlag = remote.mergeFlag;
        }

        return NoteDatabaseUtils.updateNote(database, local.noteId, cv);
    }

    /**
     * A local updateTime strictly greater than the remote one keeps the local fields with the
     * remote orderIndex; for folders the local extra is also replaced by the remote one. Equal or
     * older times take the remote fields with status 0. Example: both at 200 picks remote.
     */
    private void chooseNoteVersion(ContentValues cv, Note local, Note remote) {
        Note result = local;
        if (local.updateTime > remote.updateTime) {
            local.orderIndex = remote.orderIndex;

            if (local.filterType == 0) {
                local.extra = remote.extra;
                cv.put("sm", remote.extra);
            }
        }
        else {
            remote.status = 0;
            result = remote;
        }

        NoteDatabaseUtils.fillContentValues(result, cv);
    }

    /**
     * When sameHash is true the local row is written with the remote orderIndex, after taking the
     * remote title, parent, times and summary if the remote updateTime is later. When it is false
     * the remote row is written with download from diffContentState, after taking the local fields
     * when the local updateTime is at least as late; otherwise status becomes 0.
     */
    private void applyResolution(ContentValues cv, Note local, Note remote, boolean sameHash) {
        Note result = local;
        if (sameHash) {
            local.orderIndex = remote.orderIndex;
            if (local.updateTime < remote.updateTime) {
                copyFields(remote, local);
            }
        }
        else {
            remote.downloadFlag = NoteCacheManager.getInstance().diffContentState(userId, local, remote);

            if (local.updateTime >= remote.updateTime) {
                copyFields(local, remote);
            }
            else {
                remote.status = 0;
            }

            cv.put("download", remote.downloadFlag);
            result = remote;
        }
        if (result != null)
            NoteDatabaseUtils.fillContentValues(result, cv);
    }

    // The local note is saved as a new conflict copy; the remote one keeps the original id.
    public void makeConflictCopy(ContentValues cv, Note local, Note remote) {
        // The local note gets a fresh id, conflictType 4, a conflictSrcId of *** plus the remote
        // id, status 1, and orderIndex 0. Its three timestamps are set to the current time.
        local.noteId = IdGenerator.generateId();
        local.conflictType = 4;
        local.conflictSrcId = "***" + remote.noteId;
        local.status = 1;

        local.localTime = local.updateTime = local.createTime = System.currentTimeMillis();
        local.completeFlag = 1;
        local.orderIndex = 0;

        // Because the copy's updateTime was just set to now, this branch copies the local fields
        // onto the remote entry unless the remote updateTime is later than now.
        if (local.updateTime >= remote.updateTime) {
            copyFields(local, remote);
        }
        else {
            copyFields(remote, local);
            remote.status = 0;
        }

        if (!local.parentId.equals("00000002-0000-0000-0000-000000000000"))
            local.linkId = "";

        // The post-increment keeps the old position for the remote row and moves the copy one
        // place after it. Example: an original at pos 4 stays at 4, and shiftPos is called from 5
        // before the copy is saved at 5.
        int newPos = local.position++;

        NoteDatabaseUtils.shiftPos(database, local.parentId, local.position);
        NoteDatabaseUtils.markModified(database, local.parentId, true);

        // The copy is saved before the remote row points to it through ctsd and ctt 3.
        NoteDbHelper.saveNoteWithTransaction(database, local, true, false);

        remote.conflictType = 3;
        remote.conflictSrcId = local.noteId;
        remote.downloadFlag = 1;
        remote.position = newPos;

        cv.put("download", 1);
        cv.put("ctsd", local.noteId);
        cv.put("ctt", 3);
        cv.put("pos", remote.position);
        NoteDatabaseUtils.fillContentValues(remote, cv);

        // The local content file moves from the original id's path to the copy's id, and the
        // original is marked download = 1 so its content is fetched again. Images referenced in
        // the moved content are then copied under the copy's id.
        FileUtils.moveFile(NoteCacheManager.getInstance().getNoteFilePath(userId, remote.noteId),
                NoteCacheManager.getInstance().getNoteFilePath(userId, local.noteId));
        NoteResourceStore.getInstance().copyImagesInContent(local.noteId, NoteCacheManager.getInstance().getContentText(userId, local.noteId), AccountManager.getInstance().getUserId());
    }

    /**
     * Copies title, parent, link id, both times, completeFlag, summary and entryType, and sets the
     * target's mergeFlag to 1. Id, status, digest and orderIndex are left as they were.
     */
    private void copyFields(Note source, Note target) {
        target.title = source.title;
        target.parentId = source.parentId;
        target.linkId = source.linkId;

        target.updateTime = source.updateTime;
        target.localTime = source.localTime;

        target.completeFlag = source.completeFlag;
        target.mergeFlag = 1;
        target.summary = source.summary;
        target.entryType = source.entryType;
    }

    /**
     * Status 3 deletes through resolveLinkDelete. Status 1 is stored with status 0 by replaceNote,
     * after flagging the 00000003 root once for reordering. Any other status is ignored and counts
     * as success.
     */
    private boolean resolveLink(Note link) {
        LogUtils.warn(tag, "resolveLink");
        boolean result = true;
        if (link.status == 3) {
            return resolveLinkDelete(link);
        }
        else if (link.status == 1) {
            link.status = 0;

            if (resolvedNotes.get("00000003-0000-0000-0000-000000000000") == null || !resolvedNotes.get("00000003-0000-0000-0000-000000000000")) {
                resolvedNotes.put("00000003-0000-0000-0000-000000000000", addSyncFlag("00000003-0000-0000-0000-000000000000", 1));
            }

            result = NoteDatabaseUtils.replaceNote(database, link);
        }

        return result;
    }

    /**
     * The local row is queried again here, since dispatch passed only the remote entry. Rows at
     * status 3 or 0 are deleted, but only the status 0 deletion's result is returned; rows with
     * other statuses are kept.
     */
    private boolean resolveLinkDelete(Note remote) {
        boolean result = true;
        Note local = NoteDatabaseUtils.queryNoteById(database, remote.noteId);
        if (local != null) {
            if (local.status == 3) {
                NoteDatabaseUtils.deleteNote(database, local, userId);
            }
            else if (local.status == 0) {
                result = NoteDatabaseUtils.deleteNote(database, local, userId);
            }
        }

        return result;
    }

    /**
     * Note rows (ft 1) with status 3 and the given ctt, ordered by ut.
     */
    private List<Note> queryDeletedNotes(int conflictType) {
        String[] args = new String[] { "3", "" + conflictType, "1" };
        List<Note> notes = NoteDatabaseUtils.queryNotes(database, "status = ? and ctt = ? and ft = ?", args, null, "ut");

        return notes;
    }

    /**
     * Rows of the given ft whose sm has bit 2 set. The bitwise test is written into raw SQL;
     * Locale.ENGLISH keeps the formatted integers in ASCII digits.
     */
    private List<Note> queryPendingByType(int folderMode) {
        String sql = String.format(Locale.ENGLISH, "select * from %s where %s = %d and  %s&%d = %d", "note", "ft", folderMode, "sm", 2, 2);
        List<Note> notes = NoteDatabaseUtils.cursorToNotes(database.rawQuery(sql, null));

        return notes;
    }

    /**
     * Rows with status 1 whose ctt is not 4 (conflict copies) for the given ft, ordered by ut.
     */
    private List<Note> queryReadyNotes(int folder) {
        String[] args = new String[] { "1", "4", "" + folder };
        List<Note> notes = NoteDatabaseUtils.queryNotes(database, "status = ? and ctt != ? and ft = ? ", args, null, "ut");

        return notes;
    }

    /**
     * Collects note rows (ft 1) from four queries; a row can match more than one and is then
     * handled more than once. Each ancestor at status 3 is set back to status 2 with ctt 0.
     * Ancestors directly under the 00000002 root are restored to their linkId folder if it exists,
     * else to the 00000001 root.
     */
    private boolean resetStatuses() {
        if (syncTask != null && syncTask.isCancelled()) {
            return false;
        }

        List<Note> conflictFiles = new LinkedList<>();
        conflictFiles.addAll(queryDeletedNotes(2));
        conflictFiles.addAll(queryDeletedNotes(1));
        conflictFiles.addAll(queryReadyNotes(1));
        conflictFiles.addAll(queryPendingByType(1));

        for (Note note : conflictFiles) {
            Note parent = NoteDatabaseUtils.queryNoteById(database, note.parentId);
            if (parent == null)
                continue;

            // The condition tests the note's parentId, not the current ancestor's, so a note
            // directly under a root id skips the climb; otherwise the climb goes on until a lookup
            // returns null.
            while (parent != null && !NoteDatabaseUtils.isRootId(note.parentId)) {
                if (parent.status == 3) {
                    ContentValues cv = new ContentValues();
                    cv.put("status", 2);
                    cv.put("ctt", 0);

                    NoteDatabaseUtils.updateNote(database, parent.noteId, cv);

                    if (parent.parentId.equals("00000002-0000-0000-0000-000000000000")) {
                        if (NoteDatabaseUtils.isNoteExist(database, parent.linkId)) {
                            TrashDbHelper.restoreNote(database, parent, parent.linkId);
                        }
                        else {
                            TrashDbHelper.restoreNote(database, parent, "00000001-0000-0000-0000-000000000000");
                        }
                    }
                }

                parent = NoteDatabaseUtils.queryNoteById(database, parent.parentId);
            }

            // Rows other than status 1 either lose bit 2 or, without it, become status 2. Example:
            // status 3 with sm 3 ends with sm 1 and status 3; status 3 with sm 1 becomes status 2.
            if (note.status != 1) {
                ContentValues cv = new ContentValues();
                if ((note.extra & 2) > 0) {

                    note.extra &= ~2;
                    cv.put("sm", note.extra);
                }
                else {
                    cv.put("status", 2);
                }

                NoteDatabaseUtils.updateNote(database, note.noteId, cv);
            }
        }
        return true;
    }

    /**
     * The folder (ft 0) counterpart of resolveStatuses. Each ancestor at status 3 attaches the
     * folder through LinkDbHelper when it has a linkId, then moves it with
     * TrashDbHelper.deleteNote. Otherwise bit 2 is cleared from the folder. Returns false only
     * when cancelled.
     */
    private boolean clearPendingFlags() {
        if (syncTask == null || !syncTask.isCancelled()) {
            List<Note> conflictFiles = new LinkedList<>();
            conflictFiles.addAll(queryReadyNotes(0));
            conflictFiles.addAll(queryPendingByType(0));

            for (Note folder : conflictFiles) {
                Note parent = NoteDatabaseUtils.queryNoteById(database, folder.parentId);
                if (parent == null)
                    continue;

                while (parent != null) {
                    if (parent.status == 3) {
                        if (!TextUtils.isEmpty(folder.linkId)) {
                            LinkDbHelper.attachNote(database, folder, userId);
                        }

                        TrashDbHelper.deleteNote(database, userId, folder);
                    }
                    else if ((folder.extra & 2) > 0) {
                        ContentValues cv = new ContentValues();

                        folder.extra &= ~2;
                        cv.put("sm", folder.extra);
                        NoteDatabaseUtils.updateNote(database, folder.noteId, cv);
                    }

                    // The root test comes after the next lookup, so the direct parent is examined
                    // even when it is a root. The climb stops at the first null or root ancestor.
                    parent = NoteDatabaseUtils.queryNoteById(database, parent.parentId);
                    if (parent == null || NoteDatabaseUtils.isRootId(parent.noteId))
                        break;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Deletes the folder rows that resolveFolderDelete marked with status 3 and ctt 2.
     */
    private void deleteRemovedRows() {
        if (syncTask == null || !syncTask.isCancelled()) {
            String[] args = new String[] { "3", "2", "0" };
            database.delete("note", "status = ? and ctt = ? and ft = ? ", args);
        }
    }

    /**
     * Looks at note rows with ctt 4 that are not at status 3, which are the conflict copies. An
     * encrypted copy whose source, found by stripping the *** prefix, is missing or sits in
     * another folder is given conflict state through setConflictState.
     */
    private void repairLinks() {
        String[] args = new String[] { "3", "4", "1" };
        List<Note> notes = NoteDatabaseUtils.queryNotes(database, "status != ? and ctt = ? and ft = ?", args, null, "ut");
        for (Note note : notes) {
            if (NoteUtils.isEncrypted(note)) {
                Note source = NoteDatabaseUtils.queryNoteById(database, note.conflictSrcId.replace("***", ""));
                if (source == null || !note.parentId.equals(source.parentId)) {
                    NoteDbHelper.setConflictState(database, note, true);
                }
            }
        }
    }

    /**
     * Returns false without touching links when the task is cancelled.
     */
    private boolean cleanupNoteData() {
        if (syncTask != null && syncTask.isCancelled()) {
            return false;
        }

        LinkDbHelper.deleteUnlinkedNotes(database, userId);
        LinkDbHelper.clearStaleLinks(database);

        return true;
    }

    /**
     * Downloads every note row (ft 1) not at status 3 whose download column is 1, one at a time
     * and unforced. Each SyncBlock is ignored, so one failed download does not stop the rest;
     * cancellation ends the loop early.
     */
    private boolean downloadNotes() {
        if (syncTask == null || !syncTask.isCancelled()) {
            LogUtils.warn(tag, "downloadNotes");
            String[] args = new String[] { "3", "1", "1" };
            Cursor cursor = NoteDatabaseUtils.queryCursor(database, "status != ? and download = ? and ft = ?", args, null, null);
            while (cursor.moveToNext()) {
                if (syncTask == null || !syncTask.isCancelled()) {
                    downloadNote(NoteDatabaseUtils.cursorToNote(cursor) ,false);
                }
                else {
                    break;
                }
            }
            cursor.close();
        } else {
            return false;
        }
        return true;
    }


    /**
     * requestPreDownload returns the server's current meta. An unstored meta not at status 3 is
     * saved with status 0. A local remindTime with an empty server digest clears fs, ns and fh.
     * Server status 2 or 3 at a different orderIndex goes to resolveNoteModify or
     * resolveNoteDelete, with the local meta as the local side. The stored row then decides
     * whether a content file is kept.
     */
    public SyncBlock downloadNote(Note noteMeta, boolean byForce) {
        LogUtils.warn(tag, "begin downloadNote:" + noteMeta.toString());
        SyncBlock resultBlock = NoteSyncHelper.requestPreDownload(noteMeta, syncTask);
        Note downloadNote = null;

        if (resultBlock.isFailed()) {
            return resultBlock;
        }

        downloadNote = resultBlock.getNote();

        if (!NoteDatabaseUtils.isNoteExist(database, downloadNote.noteId) && (downloadNote.status != 3)) {
            downloadNote.status = 0;
            NoteDbHelper.saveNote(database, downloadNote);
        }
        else if (noteMeta.remindTime != 0 && NoteUtils.isEmptyHash(downloadNote.digest)) {
            ContentValues cv = new ContentValues();
            cv.put("fs", 0);
            cv.put("ns", 0);
            cv.put("fh", "");

            NoteDatabaseUtils.updateNote(database, noteMeta.noteId, cv);
        }
        else if (downloadNote.status == 2) {
            if (noteMeta.orderIndex != downloadNote.orderIndex) {
                resolveNoteModify(noteMeta, downloadNote);
            }
        }
        else if (downloadNote.status == 3) {
            if (noteMeta.orderIndex != downloadNote.orderIndex) {
                resolveNoteDelete(noteMeta, downloadNote);
            }
        }

        Note note = NoteDatabaseUtils.queryNoteById(database, noteMeta.noteId);
        if (note != null) {
            // An empty digest or zero remindTime means no content file; the cached one is deleted
            // and the download column is still reset below.
            if (NoteUtils.isEmptyHash(note.digest) || note.remindTime == 0) {
                NoteCacheManager.getInstance().deleteNoteFile(userId, note.noteId);
            }
            else {
                // Downloading to a path named by a fresh id leaves the cached file untouched until
                // the new one has passed the hash check.
                String tempPath = NoteCacheManager.getInstance().getNoteFilePath(userId, IdGenerator.generateId());

                SyncBlock downloadBlock = NoteSyncHelper.downloadToFile(resultBlock, syncTask, tempPath);
                if (downloadBlock.isFailed()) {
                    NoteSyncHelper.endDownload(resultBlock, syncTask);
                    return downloadBlock;
                }

                // The file's MD5 is compared in upper case with the stored digest; on a mismatch
                // the block's state is set to 3, the temp file is deleted and the download is
                // ended.
                String md5 = CryptoUtils.md5File(new File(tempPath)).toUpperCase();
                if (!md5.equals(note.digest)) {
                    downloadBlock.setState(3);
                    LogUtils.error(tag, "error fileHash");
                    FileUtils.delete(tempPath);
                    NoteSyncHelper.endDownload(resultBlock, syncTask);
                    return downloadBlock;
                }

                if (FileUtils.moveFile(tempPath, NoteCacheManager.getInstance().getNoteFilePath(userId, note.noteId))) {
                    FileUtils.delete(tempPath);
                }
            }
            ContentValues cv = new ContentValues();
            cv.put("download", 0);
            NoteDatabaseUtils.updateNote(database, note.noteId, cv);
        }

        resultBlock = NoteSyncHelper.endDownload(resultBlock, syncTask);

        return resultBlock;
    }


    /**
     * Like downloadNote, but for folder content stored through FolderContentManager. The file is
     * fetched only when the local remindTime is nonzero and the server digest is not empty, and it
     * is checked against the local meta's digest. endDownload runs on every path after
     * requestPreDownload returns.
     */
    public SyncBlock downloadFolder(Note nm) {
        LogUtils.warn(tag, "begin downloadFolder:");
        SyncBlock block = NoteSyncHelper.requestPreDownload(nm, syncTask);
        if (block.isFailed()) {
            NoteSyncHelper.endDownload(block, syncTask);
            return block;
        }
        Note note = block.getNote();
        if (nm.remindTime != 0 && NoteUtils.isEmptyHash(note.digest)) {
            ContentValues cv = new ContentValues();
            cv.put("fs", 0);
            cv.put("ns", 0);
            cv.put("fh", "");

            NoteDatabaseUtils.updateNote(database, nm.noteId, cv);
        }

        if (nm.remindTime != 0 && !NoteUtils.isEmptyHash(note.digest)) {
            String tempPath = FolderContentManager.getInstance().contentPath(userId, IdGenerator.generateId());
            SyncBlock downloadBlock = NoteSyncHelper.downloadToFile(block, syncTask, tempPath);
            LogUtils.warn(tag, "uploadResult:" + downloadBlock.toString());
            if (downloadBlock.isFailed()) {
                NoteSyncHelper.endDownload(block, syncTask);
                return downloadBlock;
            }

            // Only a successful block is checked and moved; a block that is neither failed nor
            // successful still reaches endDownload.
            if (downloadBlock.isSuccess()) {
                String md5 = CryptoUtils.md5File(new File(tempPath)).toUpperCase();
                if (!md5.equals(nm.digest)) {
                    downloadBlock.setState(3);
                    LogUtils.error(tag, "error fileHash");
                    FileUtils.delete(tempPath);
                    NoteSyncHelper.endDownload(block, syncTask);
                    return downloadBlock;
                }

                if (FileUtils.moveFile(tempPath, FolderContentManager.getInstance().contentPath(userId, nm.noteId))) {
                    FileUtils.delete(tempPath);
                }
            }

            block = NoteSyncHelper.endDownload(block, syncTask);
            LogUtils.warn(tag, "endResult:" + block.toString());
        }
        else {
            NoteSyncHelper.endDownload(block, syncTask);
        }

        return block;
    }

    /**
     * Retries the sync flag for ids stored as false, then orders every folder row (ft 0, not
     * status 3) with sm bit 1. An ot of 0 means local ordering, anything else means ordering from
     * downloaded folder content, with the row's download value passed on. Only successful
     * orderings clear the bit and the download column, so a failed folder is tried again on a
     * later pull.
     */
    public void generateOrder() {
        if (syncTask == null || !syncTask.isCancelled()) {
            LogUtils.warn(tag, "begin generateOrder");
            for (String nid : resolvedNotes.keySet()) {
                if (!resolvedNotes.get(nid)) {
                    addSyncFlag(nid, 1);
                }
            }

            Cursor cursor = queryOrderNotes();
            boolean ret = false;
            while (cursor.moveToNext()) {
                String nid = cursor.getString(cursor.getColumnIndex("id"));
                // ot holds what the handlers write from attachmentCount.
                int folderType = cursor.getInt(cursor.getColumnIndex("ot"));
                int downloadType = cursor.getInt(cursor.getColumnIndex("download"));

                if (folderType == 0) {
                    if (nid.equals("00000003-0000-0000-0000-000000000000")) {
                        ret = orderRootNotes();
                    } else {
                        ret = sortChildren(nid);
                    }
                }
                else {
                    if (nid.equals("00000003-0000-0000-0000-000000000000")) {
                        ret = sortLinkUser(downloadType);
                    } else {
                        ret = sortFolderUser(nid, downloadType);
                    }
                }

                if (ret) {
                    clearDownloadFlag(nid);
                }
            }

            cursor.close();
        }
    }

    /**
     * All children are first set to pos -1, then renumbered from 0 in the order of
     * queryChildrenSortedByType, with conflict pairs kept together. Children the query does not
     * return stay at -1. Returns true in every case.
     */
    public boolean sortChildren(String folderId) {
        updateChildrenPosition(folderId, -1);

        Cursor cursor = NoteDbHelper.queryChildrenSortedByType(database, folderId);
        int pos = 0;
        while (cursor.moveToNext()) {
            Note note = NoteDatabaseUtils.cursorToNote(cursor);

            pos = assignPosition(note, pos);
        }
        cursor.close();

        return true;
    }

    /**
     * Numbers the rows returned by queryRootNotes 0, 1, 2 and so on in query order.
     */
    private boolean orderRootNotes() {
        Cursor cursor = LinkDbHelper.queryRootNotes(database);

        int pos = 0;

        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            updatePosition(id, pos);

            pos++;
        }

        cursor.close();

        return true;
    }

    // A conflict source is followed directly by its copy; copies are placed along with their source.
    private int assignPosition(Note note, int pos) {
        // Example: a source (conflictType 3) reached at pos 0 goes to 0 and its copy to 1, and 2
        // is returned. A copy (conflictType 4 with a source id) reached on its own keeps its
        // position and does not consume one. A conflictType 4 row with an empty source id is
        // numbered like any other row.
        if (note.conflictType == 3 && !TextUtils.isEmpty(note.conflictSrcId)) {
            updatePosition(note.noteId, pos);
            updatePosition(note.conflictSrcId, pos + 1);

            pos += 2;
        }
        else if (note.conflictType != 4 || TextUtils.isEmpty(note.conflictSrcId)) {
            updatePosition(note.noteId, pos);
            pos++;
        }

        return pos;
    }

    /**
     * Returns false when the folder row is missing, when its content download fails, or when no
     * content is stored. With download state 1 and no remindTime the children are sorted locally.
     * Otherwise the stored JSON sets the order: co, or cfo followed by cno, or a local sort when
     * none is present. Unlisted children are placed last by assignPositions.
     */
    public boolean sortFolderUser(String folderId, int downloadState) {
        boolean ret = false;
        Note folderNote = NoteDatabaseUtils.queryNoteById(database, folderId);
        if (folderNote == null) {
            return false;
        }

        if (downloadState == 1) {
            if (folderNote.remindTime == 0) {
                return sortChildren(folderId);
            }

            SyncBlock block = downloadFolder(folderNote);
            if (!block.isSuccess()) {
                // After a failed download, only children still at -1 are numbered, and the folder
                // keeps its flag for the next pull.
                assignPositions(folderId);
                return false;
            }
        }

        String jsonString = FolderContentManager.getInstance().readContent(userId, folderId);
        LogUtils.warn(tag, "sortFolderUser:" + jsonString);

        if (TextUtils.isEmpty(jsonString)) {
            assignPositions(folderId);
        }
        else {
            // A JSON error is only printed; ret still becomes true, so the folder's flag is
            // cleared even if positions were left part-way.
            try {
                JSONObject jo = new JSONObject(jsonString);

                if (!jo.isNull("co")) {
                    JSONArray jsonArray = jo.getJSONArray("co");
                    int pos = 0;
                    updateChildrenPosition(folderId, -1);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String id = jsonArray.getString(i);
                        folderNote = NoteDatabaseUtils.queryNoteById(database, id);
                        if (folderNote == null)
                            continue;

                        pos = assignPosition(folderNote, pos);
                    }

                    assignPositions(folderId);
                }
                else if (jo.isNull("cfo") && jo.isNull("cno")) {
                    sortChildren(folderId);
                }
                else {
                    // Example: cfo [A, B] and cno [C], where C is a source whose copy is D, give A
                    // 0, B 1, C 2, D 3. cfo ids are numbered directly, without conflict pairing.
                    int pos = 0;

                    updateChildrenPosition(folderId, -1);

                    if (!jo.isNull("cfo")) {
                        JSONArray jsonArray = jo.getJSONArray("cfo");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String id = jsonArray.getString(i);
                            updatePosition(id, pos);
                            pos++;
                        }
                    }

                    if (!jo.isNull("cno")) {
                        JSONArray jsonArray = jo.getJSONArray("cno");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String id = jsonArray.getString(i);
                            folderNote = NoteDatabaseUtils.queryNoteById(database, id);
                            if (folderNote == null)
                                continue;

                            pos = assignPosition(folderNote, pos);
                        }
                    }

                    assignPositions(folderId);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            ret = true;
        }

        return ret;
    }

    // Gives every child still without a position (pos = -1) one.
    private void assignPositions(String folderId) {
        // Children not at status 3 are read ft 0 before ft 1 and newest ct first, and the folder
        // is marked modified when any are found. A source takes the next free place for type 1,
        // with its copy shifted in right after it. Example: a source at 3 that has its own copy
        // puts a second copy (conflictType 4) at 5; a plain source puts it at 4.
        String[] args = new String[] { folderId, "3", "-1" };
        Cursor cursor = NoteDatabaseUtils.queryCursor(database, "pid = ? and status != ? and pos = ? ", args, null, "ft ASC ,ct DESC ");
        if (cursor.getCount() > 0)
            NoteDatabaseUtils.markModified(database, folderId, true);

        while (cursor.moveToNext()) {
            Note note = NoteDatabaseUtils.cursorToNote(cursor);

            if (note.conflictType == 3 && !TextUtils.isEmpty(note.conflictSrcId)) {
                int newPos = NoteDatabaseUtils.nextPos(database, folderId, 1);
                updatePosition(note.noteId, newPos);
                NoteDatabaseUtils.shiftPos(database, folderId, newPos + 1);
                updatePosition(note.conflictSrcId, newPos + 1);
            }
            else if (note.conflictType == 4) {
                // Copies whose source id still carries the *** prefix are left at -1 here.
                if (!note.conflictSrcId.contains("***")) {
                    Note source = NoteDatabaseUtils.queryNoteById(database, note.conflictSrcId);
                    if (source != null) {
                        int newPos;
                        if (source.conflictType == 3 && !TextUtils.isEmpty(source.conflictSrcId)) {
                            newPos = source.position + 2;
                        }
                        else {
                            newPos = source.position + 1;
                        }

                        NoteDatabaseUtils.shiftPos(database, note.parentId, newPos);
                        updatePosition(note.noteId, newPos);
                    }
                }
            }
            else {
                int newPos = NoteDatabaseUtils.nextPos(database, folderId, note.filterType);
                updatePosition(note.noteId, newPos);
            }
        }

        cursor.close();
    }

    /**
     * Orders the 00000003 root's children. A missing root row is logged and returns true, which
     * clears its flag. Download state 1 with no remindTime sorts locally, and a failed download
     * returns false. Otherwise the co list, or else cno, is numbered in list order without
     * conflict pairing. Empty content or a JSON error returns false.
     */
    private boolean sortLinkUser(int downloadState) {
        boolean ret = true;
        Note linkRoot = NoteDatabaseUtils.queryNoteById(database, "00000003-0000-0000-0000-000000000000");
        if (linkRoot == null) {
            LogUtils.error(tag, "sortLinkUser: has note Root Link");
            return ret;
        }

        if (downloadState == 1) {
            if (linkRoot.remindTime == 0)
                return orderRootNotes();
            else {
                SyncBlock block = downloadFolder(linkRoot);
                if (!block.isSuccess()) {
                    return false;
                }
            }
        }

        String jsonString = FolderContentManager.getInstance().readContent(userId, "00000003-0000-0000-0000-000000000000");
        if (TextUtils.isEmpty(jsonString))
            ret = false;
        else {
            try {
                JSONObject jo = new JSONObject(jsonString);

                JSONArray jsonArray = null;

                if (!jo.isNull("co")) {
                    jsonArray = jo.getJSONArray("co");
                }
                else if (!jo.isNull("cno")) {
                    jsonArray = jo.getJSONArray("cno");
                }

                if (jsonArray != null) {
                    int pos = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String id = jsonArray.getString(i);
                        updatePosition(id, pos);
                        pos++;
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }
    /**
     * Clears bit 1 of sm and the download column on one row; false when the row is missing or no
     * row changed.
     */
    private boolean clearDownloadFlag(String id) {
        Note note = NoteDatabaseUtils.queryNoteById(database, id);
        if (note == null) {
            return false;
        }

        int ret = 0;
        String[] args = new String[] { id };
        ContentValues cv = new ContentValues();
        note.extra = note.extra & (~1);
        cv.put("sm", note.extra);
        cv.put("download", 0);
        ret = database.update("note", cv, "id = ?", args);

        return ret > 0;
    }

    /**
     * Returns false when the row is missing, and true without writing when every bit of flag is
     * already set. Otherwise flag is ORed into sm. Example: sm 2 with flag 1 writes 3.
     */
    private boolean addSyncFlag(String id, int flag) {
        Note note = NoteDatabaseUtils.queryNoteById(database, id);
        if (note == null) {
            return false;
        }

        if ((note.extra & flag) == flag) {
            return true;
        }

        int ret = 0;
        String[] args = new String[] { id };
        ContentValues cv = new ContentValues();
        cv.put("sm", note.extra | flag);

        ret = database.update("note", cv, "id = ?", args);

        return ret > 0;
    }

    /**
     * Returns false when no row has the id, so ids from server lists that are not stored locally
     * are skipped quietly.
     */
    private boolean updatePosition(String id, int position) {
        String[] args = new String[]{ id };
        ContentValues values = new ContentValues();
        values.put("pos", position);

        return database.update("note", values, "id = ?", args) > 0;
    }

    /**
     * Sets pos on every row whose pid equals id, including rows at status 3.
     */
    private boolean updateChildrenPosition(String id, int position) {
        String[] args = new String[]{ id };
        ContentValues values = new ContentValues();
        values.put("pos", position);

        return database.update("note", values, "pid = ?", args) > 0;
    }

    /**
     * Folder rows (ft 0) not at status 3 whose sm has bit 1, which markOrderPending and
     * addSyncFlag set.
     */
    private Cursor queryOrderNotes() {
        String sql = String.format(Locale.ENGLISH, "select * from %s where %s = %d and %s != %d and %s&%d = %d", "note", "ft", 0, "status", 3, "sm", 1, 1);
        Cursor c = database.rawQuery(sql, null);
        return c;
    }

    /**
     * Does nothing unless pullData was called with abnormal true. For rows with an = 1, root ids
     * only clear an, entryType 9 rows go to resolveAbnormalLink, and ft 1 or 0 rows go to
     * resolveAbnormalNote. Rows matching none of these keep an = 1.
     */
    private boolean dealAbnormal() {
        if (!abnormal) {
            return true;
        }

        LogUtils.warn(tag, "beigin dealAbnormal");

        List<Note> noteList = queryAbnormalNotes();
        for (Note note : noteList) {
            if (NoteDatabaseUtils.isRootId(note.noteId)) {
                ContentValues cv = new ContentValues();
                cv.put("an", 0);
                NoteDatabaseUtils.updateNote(database, note.noteId, cv);
            }
            else if (note.entryType == 9) {
                resolveAbnormalLink(note);
            }
            else if (note.filterType == 1) {
                resolveAbnormalNote(note);
            }
            else if (note.filterType == 0) {
                resolveAbnormalNote(note);
            }
        }

        return true;
    }

    /**
     * A row not at status 3 with valid local content is kept as status 1 with usn 0 and an
     * cleared; any other row is deleted. Returns true in every case.
     */
    private boolean resolveAbnormalNote(Note note) {
        if (note.status != 3 && NoteCacheManager.getInstance().isLocalContentValid(database, userId, note.noteId)) {
            ContentValues cv = new ContentValues();
            cv.put("an", 0);
            cv.put("usn", 0);
            cv.put("status", 1);
            NoteDatabaseUtils.updateNote(database, note.noteId, cv);
        }
        else {
            NoteDatabaseUtils.deleteNote(database, note, userId);
        }

        return true;
    }

    /**
     * Status 3 rows are deleted and the delete's result is returned; any other row is set to
     * status 2 with usn 0 and an cleared.
     */
    private boolean resolveAbnormalLink(Note link) {
        boolean result = true;
        if (link.status == 3) {
            result = NoteDatabaseUtils.deleteNote(database, link, userId);
        }
        else {
            ContentValues cv = new ContentValues();
            cv.put("an", 0);
            cv.put("usn", 0);
            cv.put("status", 2);
            NoteDatabaseUtils.updateNote(database, link.noteId, cv);
        }

        return result;
    }

    /**
     * Rows still at an = 1, in no set order.
     */
    public List<Note> queryAbnormalNotes() {
        String selection = "an = ?  ";
        String[] args = new String[] { "1" };

        return NoteDatabaseUtils.queryNotes(database, selection, args, null, null);
    }

    /**
     * Clears the flag returned by queryOfFlagged on every note that TrashDbHelper reports as in
     * the trash.
     */
    public void refreshFlags() {
        List<Note> notes = NoteDatabaseUtils.queryOfFlagged(database);
        for (Note note : notes) {
            if (TrashDbHelper.isInTrash(note.noteId)) {
                NoteDbHelper.setOfFlag(database, note.noteId, false);
            }
        }
    }
}
