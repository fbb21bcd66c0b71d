/*
 * Seeds an account's note database with bundled default notes and folders, read from an asset
 * directory chosen by account domain and device language. importDefaultNotes parses data.json and
 * walks its nested folder objects breadth first. It inserts each note that is missing from the
 * database and stores the note's body from a companion file named by its id. A preference flag
 * keyed by account uid and importVersion records a complete import, so later calls return early.
 */
package com.mx.garralia.note.importer;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.FaviconManager;
import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.sync.NoteSyncHelper;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultNoteImportPlugin {
    private final String logTag = "ImportDefaultPlugin";
    /**
     * Part of the flag key: changing it makes every account look not yet imported, which triggers
     * a fresh import.
     */
    private final int importVersion = 3000;
    private AccountInfo2 account = null;

    public DefaultNoteImportPlugin(AccountInfo2 account2) {
        account = account2;
    }

    private String getDataFlagKey() {
        // For example, uid "abc" gives the key "note_import_default_data_abc3000".
        return "note_import_default_data_" + account.uid + importVersion;
    }

    private boolean isDefaultDataImported() {
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(getDataFlagKey(), false);
    }

    private void setDefaultDataImported(boolean isImport) {
        LogUtils.warn(logTag, "setHashImport:" + isImport + "   " + getDataFlagKey());
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), getDataFlagKey(), isImport);
    }

    private String getDataDirectory() {
        String dir;
        String href = account.domain;
        // Anonymous accounts and accounts without a domain follow the device language: simplified
        // Chinese picks note/cn and anything else picks note/com. Among other domains only "com"
        // selects note/com; every other value falls back to note/cn.
        if (href.isEmpty() || account.uid.equals("anonymous")) {
            if (AppUtils.isSimplifiedChinese()) {
                dir = "note/cn";
            } else {
                dir = "note/com";
            }
        } else if (href.equals("com")) {
            dir = "note/com";
        } else if (href.equals("cn")) {
            dir = "note/cn";
        } else {
            dir = "note/cn";
        }
        return dir;
    }

    private String readDataJson() {
        String fullPath = getDataDirectory() + "/data.json";
        return FileUtils.readAsset(ApplicationHolder.getApplicationContext(), fullPath);
    }

    private String readDataFile(String name) {
        String fullPath = getDataDirectory() + "/" + name;
        byte[] bs = FileUtils.readBytes(ApplicationHolder.getApplicationContext(), fullPath);
        // A missing file yields an empty body rather than null, so the cache calls below always
        // receive a string.
        if (null == bs) {
            return "";
        }
        return new String(bs);
    }

    public boolean importDefaultNotes(SQLiteDatabase dbParam) {

        LogUtils.warn(logTag, "startImportManually   " + getDataFlagKey() + "  " + isDefaultDataImported() + "  dbName:" + dbParam.getPath());

        // Except for the online anonymous case, the database path must contain the account uid,
        // which keeps one account's defaults out of another account's database.
        if (!AccountManager.getInstance().isOnlineAnonymous()) {
            if (!dbParam.getPath().contains(this.account.uid)) {
                return false;
            }
        }

        if (isDefaultDataImported()) {
            return false;
        }

        LogUtils.warn(logTag, "begin startImport: " + isDefaultDataImported());

        String defaultData;
        defaultData = readDataJson();
        if (TextUtils.isEmpty(defaultData)) {
            return false;
        }

        JSONObject dataJson;
        try {
            dataJson = new JSONObject(defaultData);

            LogUtils.warn(logTag, "defaultData:" + defaultData);
            List<JSONObject> folderJsonList = new LinkedList<JSONObject>();
            boolean allInserted = true;
            // The root object is itself the first queue entry. Each entry holds a "data" array,
            // and folder entries that carry their own "data" are appended to the queue, giving a
            // breadth-first walk over nested folders.
            folderJsonList.add(dataJson);
            LogUtils.warn(logTag, "folderJsonList size:" + folderJsonList.size());
            while (folderJsonList.size() > 0) {
                JSONObject cur = folderJsonList.remove(0);
                JSONArray array = cur.getJSONArray("data");
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject noteJson = array.getJSONObject(i);
                    Note note = NoteSyncHelper.parseNote(noteJson);
                    // Folders are queued before the existence check, so the children of an already
                    // present folder are still visited and any missing ones are inserted.
                    if ((note.filterType == 0) && noteJson.has("data")) {
                        folderJsonList.add(noteJson);
                    }
                    if (!NoteDatabaseUtils.isNoteExist(dbParam, note.noteId)) {
                        if (noteJson.has("url")) {
                            note.summary = noteJson.getString("url");
                        }
                        note.status = 1;
                        // One timestamp is shared by local, update and create time, so all three
                        // match on the new row.
                        long ts = System.currentTimeMillis();
                        note.localTime = ts;
                        note.updateTime = ts;
                        note.createTime = ts;
                        note.visible = 1;
                        note.mergeFlag = 1;
                        note.completeFlag = 1;
                        if (note.filterType == 1) {
                            if (TextUtils.isEmpty(note.title)) {
                                note.title = ApplicationHolder.getString(R.string.note_new_title_empty);
                            } else if (note.title.length() > 200) {
                                note.title = note.title.substring(0, 200);
                            }

                            // When entryType is not 1, the body comes from a file named by the
                            // note id in the same asset directory. Anonymous content goes to the
                            // anonymous cache and all other content to the uid's cache. The
                            // favicon is keyed by the summary, which holds the url when one was
                            // given.
                            if (note.entryType != 1) {
                                String text = readDataFile(note.noteId);
                                if (account.uid.equals("anonymous")) {
                                    NoteCacheManager.getInstance().saveAnonymousContent(note.noteId, text);
                                } else {
                                    NoteCacheManager.getInstance().saveContentBody(account.uid, text, note.noteId);
                                }
                                FaviconDb.FaviconStore.saveFaviconIfMissing(note.summary, null);
                            }
                        } else if (note.filterType == 0) {
                            if (note.title.length() > 30) {
                                note.title = note.title.substring(0, 30);
                            }
                            note.title = NoteDatabaseUtils.uniqueTitle(dbParam, note.title, note.parentId, note.noteId);
                        }
                        note.level = 1;

                        LogUtils.warn(logTag, "import default:" + note.toString());
                        if (!NoteDatabaseUtils.insertNote(dbParam, note)) {
                            LogUtils.error(logTag, "import default: insertNote: failed");
                            // The break ends only the current array. Queued folders are still
                            // processed, but the flag stays unset so a later call tries again.
                            allInserted = false;
                            break;
                        } else {
                            // Only this one fixed folder id is also registered with LinkDbHelper
                            // after it is inserted.
                            if ((note.filterType == 0) && note.noteId.equals("00000011-0000-0000-0000-000000000000")) {
                                LinkDbHelper.insertNote(dbParam, note, true);
                            }
                        }
                    }
                }
            }
            // The flag is set only after every queued folder was processed and every insert
            // succeeded. A JSONException leaves it unset and skips the favicon request.
            if (allInserted) {
                setDefaultDataImported(true);
            }
            // This runs even after a partial import, so favicons for notes saved above are still
            // requested.
            FaviconManager.getInstance().requestFaviconDownload();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // True is returned once parsing has been reached, including after a JSONException or a
        // failed insert; false means the import never started.
        return true;
    }


}
