/*
 * Static helpers for the note feature. They read and write per-account flags and limits in shared
 * preferences, with keys built from the current user id. They resolve parent and default folders
 * through the note database helpers. Link updates and single-note downloads run on background
 * executors and report to a ResultCallback through MainThreadRunner. The class also answers
 * WebView image requests from local files, queues missing http images for download behind a
 * placeholder gif, and builds scripts that later swap an image's src. saveTrashLastParentId writes
 * the fallback id that getParentFolder reads.
 */
package com.mx.garralia.note.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.ResourceDbHelper;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.importer.NoteImageDownloader;
import com.mx.garralia.note.note.FolderNode;
import com.mx.garralia.note.note.listener.MainThreadRunner;
import com.mx.garralia.note.note.listener.NoteItemResult;
import com.mx.garralia.note.note.listener.OperationResult;
import com.mx.garralia.note.note.listener.ResultCallback;
import com.mx.garralia.note.sync.NoteAutoSync;
import com.mx.garralia.note.sync.NotePullData;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.sync.SyncBlock;
import com.mx.garralia.settings.SettingsHelper;
import com.mx.garralia.utils.WebViewUtils;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.text.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NoteUtils {
    /**
     * Prefix of the loaded flag; the current user id is appended, so each account keeps its own
     * value.
     */
    private final static String NOTE_DATA_HAS_LOADED = "load_data_has_loaded_";
    private static final String LOG_TAG = "NoteUtils";

    /**
     * Wraps only notes whose filterType is 0 as FolderNode, each at depth parentDepth + 1, keeping
     * source order; e.g. parentDepth 0 gives depth 1. An empty source gives an empty list.
     */
    public static List<FolderNode> buildIndexedNotes(List<Note> sourceNotes, int parentDepth) {
        List<FolderNode> filteredNotes = new ArrayList<FolderNode>();
        int depth = parentDepth + 1;
        for (int i = 0; i < sourceNotes.size(); i++) {
            Note note = sourceNotes.get(i);
            if (note.filterType == 0) {
                FolderNode folderNode = new FolderNode(note);
                folderNode.setDepth(depth);
                filteredNotes.add(folderNode);
            }
        }
        return filteredNotes;
    }

    public static boolean hasFileId(Note note) {
        return note != null && !TextUtils.isEmpty(note.linkId);
    }

    public static boolean isEmptyHash(String hash) {
        // True for null or empty input, or when the fixed empty-document hash constant ends with
        // the given value, which includes the full constant itself.
        return TextUtils.isEmpty(hash) || "D41D8CD98F00B204E9800998ECF8427E".endsWith(hash);//空文档的hash值
    }

    /**
     * Stored under one key that is not tied to the account; getParentFolder reads it back when a
     * trashed note's parent can't be resolved. apply() writes asynchronously.
     */
    public static void saveTrashLastParentId(String noteId) {
        SharedPreferences.Editor editor = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).edit();
        editor.putString("trash_last_parent_id", noteId);
        editor.apply();
    }

    /**
     * Defaults to false for an account that never called setDataLoaded.
     */
    public static boolean isDataLoaded() {
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(
                NOTE_DATA_HAS_LOADED + AccountManager.getInstance().getUserId(), false);
    }

    public static void setDataLoaded(boolean loaded) {
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), NOTE_DATA_HAS_LOADED
                + AccountManager.getInstance().getUserId(), loaded);
    }

    /**
     * A null note does nothing and never calls back. Otherwise the work runs on AsyncExecutor and
     * always reports OperationResult(true), even when the database call changed nothing.
     */
    public static void updateLinkAsync(final Note note, final boolean isAttach, final ResultCallback callback) {
        if (note != null) {
            AsyncExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
                    String uid = AccountManager.getInstance().getUserId();
                    if (isAttach) { // 附加，插入link表
                        // Attaching inserts a link row only when the note has no linkId yet, and
                        // stores the returned id on the note object.
                        if (!hasFileId(note)) { // 这个Note之前没有关联过
                            note.linkId = LinkDbHelper.insertNote(database, note, false);
                            if (!TextUtils.isEmpty(note.linkId)) {
                            }
                        }
                    } else if (hasFileId(note)) {
                        if (LinkDbHelper.attachNote(database, note, uid)) {
                            note.linkId = "";
                        }
                    }
                    MainThreadRunner.notifyResult(callback, new OperationResult(true));
                }
            });
        }
    }

    /**
     * Checks run in this order: downloadFlag 1 allows the move at once; status 1 or remindTime 0
     * forbids it; then a set low bit in modifyCol, or a cached note file for uid, forbids it. A
     * null note throws.
     */
    public static boolean canMoveNote(Note note, String uid) {
        if (note.downloadFlag == 1) {
            return true;
        }
        //1、如果已加密，不能移动
        if (note.status == 1 || note.remindTime == 0) {
            return false;
        }
        // Writes the masked value back into the note, so every bit but the lowest is also lost on
        // the caller's object.
        note.modifyCol = note.modifyCol & 1;
        if (note.modifyCol != 0 || NoteCacheManager.getInstance().noteFileExists(uid, note.noteId)) {
            return false;
        }

        return true;
    }

    /**
     * The database and online user are read on the calling thread before the task is queued. The
     * download then runs on TaskManager and reports code 1 on success or 3 on failure, with the
     * SyncBlock attached, on the main thread.
     */
    public static void downloadNote(final Note note, final ResultCallback callback) {
        final SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        final AccountInfo2 user = AccountManager.getInstance().getOnlineUser();
        TaskManager.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                NoteSync noteSync = new NoteSync(database, user);
                NotePullData pullData = new NotePullData(noteSync, noteSync.getDatabase(), noteSync.getUserId());
                SyncBlock block = pullData.downloadNote(note, true);
                boolean success = block.isSuccess();
                int resultCode = success ? 1 : 3;
                NoteItemResult result = new NoteItemResult(success, block);
                result.setCode(resultCode);
                MainThreadRunner.notifyResult(callback, result);
            }

        });

    }


    /**
     * Returning null lets the WebView load the URL itself. Asset URLs are served from the bundled
     * images; resource URLs are mapped to a resource id and then to a local image path.
     */
    public static WebResourceResponse interceptResourceRequest(String url, String noteId) {
        WebResourceResponse response = null;
        LogUtils.warn(LOG_TAG, "shouldInterceptRequest:" + url + "thread:" + Thread.currentThread());
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("mx5_assets")) {
                response = WebViewUtils.getAssetImageResponse(url);
            } else if (url.contains("MXRES")) {
                String resId = NoteResourceStore.getInstance().getResourceId(url);
                LogUtils.warn(LOG_TAG, "resId:" + resId);
                if (!TextUtils.isEmpty(resId)) {
                    String filePath = NoteResourceStore.getInstance().getImagePath(resId);
                    response = createImageResponse(filePath);
                    // With no local file and an http URL, the image is queued for download, tagged
                    // with the note, user and URL, and the bundled loading gif is returned
                    // meanwhile; if that asset can't be opened the response stays null.
                    if (response == null && url.indexOf("http") == 0) {
                        // 协议是http的，强制通知下载
                        ResourceDbHelper.ResourceNote resourceInfo = new ResourceDbHelper.ResourceNote();
                        resourceInfo.noteText = noteId;
                        resourceInfo.noteUser = AccountManager.getInstance().getUserId();
                        resourceInfo.remark = url;
                        NoteImageDownloader.getInstance().enqueueImage(resourceInfo);
                        try {
                            InputStream inputStream = ApplicationHolder.getApplicationContext().getAssets()
                                    .open("images/loading.gif");
                            response = new WebResourceResponse("image/gif", "UTF-8", inputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ResourceDbHelper.saveNote(resId, noteId, AccountManager.getInstance().getUserId());
                    }
                }
            }
        }
        return response;
    }


    /**
     * Null when the path is empty or the file is absent. The type is always image/png whatever the
     * file holds, and the stream is handed to the WebView to read.
     */
    private static WebResourceResponse createImageResponse(String filePath) {
        WebResourceResponse response = null;
        if (!TextUtils.isEmpty(filePath)) {
            File imgFile = new File(filePath);
            if (imgFile.exists()) {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(imgFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                response = new WebResourceResponse("image/png", "UTF-8", inputStream);
            }
        }
        return response;
    }

    /**
     * Builds a javascript: URL that sets src to resId on every img whose src equals imageUrl
     * exactly. Both values are escaped because they sit inside double-quoted JS strings; a null
     * argument prints as the text null.
     */
    public static String buildReplaceImageScript(String imageUrl, String resId) {
        String format = "javascript:(function(){"
                        + "var objs = document.getElementsByTagName(\"img\"); "
                        + "for(var i=0;i<objs.length;i++)  "
                        + "{    var imgSrc = objs[i].getAttribute(\"src\");"
                        + "  if(imgSrc == \"%s\"){ "
                        + "    objs[i].setAttribute(\"src\", \"%s\");"
                        + "}}})()";
        return String.format(format, escapeJsString(imageUrl), escapeJsString(resId));
    }

    // 转义后放进JS双引号字符串
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; the reverse order would turn a"b into
        // a\\"b, ending the JS string early.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A parent outside the trash is looked up directly.
     */
    public static Note getParentFolder(Context context, Note note) {
        String parentId = note.parentId;
        if (TrashDbHelper.isInTrash(parentId)) {
            // Only for the fixed id 00000002-… is the note's linkId tried as the parent, and only
            // if such a note exists; any other trashed parent is dropped.
            if ("00000002-0000-0000-0000-000000000000".equals(parentId)) {
                parentId = note.linkId;
                if (!NoteDatabaseUtils.isNoteExist(BrowserDatabase.getInstance().getCurrentDatabase(), parentId)) {
                    parentId = "";
                }
            } else {
                parentId = "";
            }

            // The fallback is the last id saved by saveTrashLastParentId, which may be null; the
            // query result for that id is returned as is.
            if (TextUtils.isEmpty(parentId)) {
                // 读取记住的记事在回收站里的parentId
                SharedPreferences pres = SharedPrefUtils.getPreferences(context);
                parentId = pres.getString("trash_last_parent_id", null);
            }
        }
        return NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(), parentId);
    }


    /**
     * Falls back in order: the given parent if it exists and isn't trashed; the fixed folder
     * 00000011-… if present and not trashed; the first entry under 00000001-…; finally, with
     * autoSave, a newly inserted default folder. Returns null when all fail, including a failed
     * insert.
     */
    public static Note getNoteOrDefaultFolder(SQLiteDatabase database, String parentId, boolean autoSave) {
        Note note = null;
        if (!TextUtils.isEmpty(parentId)) {
            note = NoteDatabaseUtils.queryNoteById(database, parentId);
            if (note != null && !TrashDbHelper.isInTrash(parentId)) {
                return note;
            }
        }

        if (NoteDatabaseUtils.isNoteExist(database, "00000011-0000-0000-0000-000000000000")
            && !TrashDbHelper.isInTrash("00000011-0000-0000-0000-000000000000")) {
            note = NoteDatabaseUtils.queryNoteById(database, "00000011-0000-0000-0000-000000000000");
        } else { // 查找可用folder
            note = NoteDatabaseUtils.queryFirstFileOf(database, "00000001-0000-0000-0000-000000000000");
            if (note == null && autoSave) {
                // 直接插入默认文件夹
                String title = ApplicationHolder.getApplicationContext().getString(R.string.note_default_folder_title);
                // Folder built from the fixed 00000001-… id and the localized default title; it is
                // kept only if insertNote succeeds.
                note = Note.createFolderDefault("00000001-0000-0000-0000-000000000000", title, 0);
                if (!NoteDatabaseUtils.insertNote(database, note)) {
                    note = null;
                }
            }
        }
        return note;
    }

    /**
     * Linear scan returning the first matching position, or -1; a list entry with a null noteId
     * throws.
     */
    public static int indexOfNote(List<Note> filterList, String noteId) {
        int index = 0;
        for (Note tmp : filterList) {
            if (tmp.noteId.equals(noteId)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * 单文件限制 (bytes)
     * 0 => 50M
     * 1 => 80M
     * 2 => 100M
     * 3 => 120M
     */
    public static long getSingleTrafficLimit(int level) {
        // Levels outside 0 to 3 start at 0 bytes; the int products fit without overflow. A
        // non-zero per-user value stored under userId + note_single_traffic replaces the level's
        // limit, e.g. level 1 gives 83886080 bytes unless a stored 10485760 overrides it.
        long sizeLimit = 0;
        switch (level) {
            case 0:
                sizeLimit = 50 * 1024 * 1024;
                break;

            case 1:
                sizeLimit = 80 * 1024 * 1024;
                break;

            case 2:
                sizeLimit = 100 * 1024 * 1024;
                break;

            case 3:
                sizeLimit = 120 * 1024 * 1024;
                break;

            default:
                break;
        }
        SharedPreferences pres = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext());
        String key = AccountManager.getInstance().getUserId() + "note_single_traffic";
        long serverLimit = pres.getLong(key, 0);
        if (serverLimit != 0) {
            sizeLimit = serverLimit;
        }
        return sizeLimit;
    }

    /**
     * Runs on the main thread. conflictType 1 or 2 clears the flag and 3 clears the pair, both
     * resetting the type to 0. Type 4 sets the conflict state and empties conflictSrcId but leaves
     * the type at 4; other values do nothing.
     */
    public static void applyPendingChange(final SQLiteDatabase database, final Note note) {
        TaskManager.postToMainThread(new Runnable() {

            @Override
            public void run() {
                if (note.conflictType == 1 || note.conflictType == 2){
                    NoteDbHelper.clearConflictFlag(database, note);
                    note.conflictType = 0;
                } else if (note.conflictType == 3) {
                    NoteDbHelper.clearConflictPair(database, note);
                    note.conflictType = 0;
                } else if (note.conflictType == 4) {
                    NoteDbHelper.setConflictState(database, note, true);
                    note.conflictSrcId = "";
                }
            }

        });
    }

    public static void setNoteTrafficExtra(boolean extra) {
        // The key includes today's date from DateUtils.formatDaysNow, so the flag is per user and
        // per day, and a new date gives a fresh key.
        String date = DateUtils.formatDaysNow();
        String key = AccountManager.getInstance().getUserId() + date + "note_traffic_extra";
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), key, extra);
    }

    public static boolean isTotalSpaceOverLimit(Context context) {
        SharedPreferences pres = SharedPrefUtils.getPreferences(context);
        // Same key that setTotalSpaceOverLimit writes; defaults to false.
        String key = AccountManager.getInstance().getUserId() + "note_total_space_over_limit";
        return pres.getBoolean(key, false);
    }

    public static void setTotalSpaceOverLimit(boolean overLimit) {
        String key = AccountManager.getInstance().getUserId() + "note_total_space_over_limit";
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), key, overLimit);
    }

    public static boolean isEncrypted(Note note) {
        // True only when conflictSrcId contains the marker ***; a null note or an empty id gives
        // false.
        return note != null && !TextUtils.isEmpty(note.conflictSrcId) && note.conflictSrcId.contains("***");
    }
    
    public static String getFolderTitle(@NonNull Note folder){
        // The fixed root id 00000001-… is shown with the localized all-folders label instead of
        // its stored title.
        String title = folder.noteId.equals("00000001-0000-0000-0000-000000000000") ? ApplicationHolder.getString(R.string.note_folder_all)
                : folder.title;
        return title;
    };

    /*
     * android版本不小于4.1, 且不大于4.4W
     */
    public static boolean isJellyBeanToKitKat() {
        // Covers API levels 16 to 20 inclusive.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
               && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * How far the used note space goes beyond the account's total (f_total, kept by
     * FlowSyncHelper under accountId + "note_total_traffic"); 0 when within it.
     */
    public static long getExtraSize(long used) {
        SharedPreferences pres = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext());
        long total = pres.getLong(AccountManager.getInstance().getUserId() + "note_total_traffic", 0);
        // A missing total reads as 0, so used 130 returns 130; with a total of 100 it returns 30,
        // and used 80 returns 0.
        return used > total ? used - total : 0;
    }

    public static boolean isJellyBeanOrLater() {
        // API level 16 and above.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean shouldSkipSyncOnMobile() {
        // Returns false when auto sync is off, or when the setting is NOTE_SYNC_WIFI and a mobile
        // connection is reported. With auto sync on, NOTE_SYNC_ALONG, any other setting, or no
        // mobile connection all return true.
        if (SettingsHelper.getInstance().isMoleboxAutoSync()) {
            int syncWifi = SettingsHelper.getInstance().getMoleboxSetting();
            LogUtils.warn(LOG_TAG, "mobile:" + NetworkUtils.isMobileConnected() + " syncWifi:" + syncWifi);
            if (syncWifi == NoteAutoSync.NOTE_SYNC_ALONG) {
                return true;
            } else if (syncWifi != NoteAutoSync.NOTE_SYNC_WIFI || !NetworkUtils.isMobileConnected()) {
                return true;
            }
        }

        return false;
    }
}
