/*
 * Stores folder index data as files under the app's files directory and rebuilds that index from
 * the note database. Files sit in a per-folder directory, named after the folder plus a suffix,
 * which folderPath creates on first use. syncFolderContent builds a JSON list of child ids, from
 * the note table or, for one fixed note id, from the link table. It hashes the JSON with MD5 and
 * writes the file and updates the note only when the hash differs from the note's stored digest.
 */
package com.mx.garralia.note.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.LogUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderContentManager {

    private static final String LOG_TAG = "FolderContentManager";

    private static FolderContentManager instance = null;

    private final String folderSuffix = "folder";

    private FolderContentManager() {

    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static FolderContentManager getInstance() {
        if (instance == null) {
            instance = new FolderContentManager();
        }

        return instance;
    }

    private String folderPath(String folderName) {

        // The suffix is appended without a separator, so folder name notes gives a directory named
        // notesfolder under the files directory. The directory is created when missing, so every
        // path lookup can create it.
        String path = AppEnvironment.getInstance().getFilesDirPath() + File.separator +
                folderName + folderSuffix;

        if (!FileUtils.exists(path)) {
            FileUtils.makeDirs(path);
        }

        return path;
    }

    public String contentPath(String folderName, String fileName) {

        return folderPath(folderName) + File.separator + fileName;
    }

    public String readContent(String folderName, String fileName) {

        String fullName = contentPath(folderName, fileName);

        LogUtils.info(LOG_TAG, "getContentBody:" + fullName);
        return FileUtils.readFile(fullName);
    }

    public byte[] readContentBytes(String folderName, String fileName) {

        String fullName = contentPath(folderName, fileName);

        LogUtils.info(LOG_TAG, "getContentBody:" + fullName);
        return FileUtils.readBytes(fullName);
    }

    public boolean saveContent(String folderName, String content, String fileName) {

        // Null or empty content writes nothing, yet the method returns true in every case;
        // otherwise the bytes, in the platform default charset, go to the file named fileName in
        // the folder's directory.
        if (!TextUtils.isEmpty(content)) {
            String path = contentPath(folderName, fileName);

            LogUtils.info(LOG_TAG, "saveContentBody:" + path + " content:" + content);

            FileUtils.writeBytes(content.getBytes(), path);
        }

        return true;
    }

    /**
     * Collects the ids of all child rows whose ctt is not 4, without regard to ft, so the list can
     * hold both note and folder ids.
     */
    private JSONArray collectNoteIds(SQLiteDatabase db, String folderId) {

        Cursor cursor = NoteDbHelper.queryChildren(db, folderId);
        JSONArray array = new JSONArray();
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            int contentType = cursor.getInt(cursor.getColumnIndex("ctt"));

            if (contentType != 4) {
                array.put(id);
            }
        }
        cursor.close();

        return array;
    }

    @Deprecated
    public String buildFolderIndexJson(SQLiteDatabase db, String folderId) {

        Cursor cursor = NoteDbHelper.queryChildrenSortedByType(db, folderId);
        JSONArray foldersArray = new JSONArray();
        JSONArray notesArray = new JSONArray();
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            int fileType = cursor.getInt(cursor.getColumnIndex("ft"));
            int contentType = cursor.getInt(cursor.getColumnIndex("ctt"));

            // Rows with ctt 4 are skipped; of the rest, ft 0 ids go to notesArray and ft 1 ids to
            // foldersArray, and any other ft value is dropped.
            if (contentType != 4) {
                if (fileType == 0) {
                    notesArray.put(id);
                } else if (fileType == 1) {
                    foldersArray.put(id);
                }
            }
        }
        cursor.close();

        JSONObject root = new JSONObject();
        try {
            // Folder ids are stored under cno, note ids under cfo, and the combined id list from
            // collectNoteIds under co.
            root.put("cno", foldersArray);
            root.put("cfo", notesArray);
            root.put("co", collectNoteIds(db, folderId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    public String buildAllFoldersJson(SQLiteDatabase db) {

        // Lists every lid from the link table under cno, with cfo and co always empty arrays.
        Cursor cursor = LinkDbHelper.queryLinks(db);
        JSONArray foldersArray = new JSONArray();
        JSONArray notesArray = new JSONArray();
        JSONArray emptyArray = new JSONArray();
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("lid"));
            foldersArray.put(id);
        }
        cursor.close();

        JSONObject root = new JSONObject();
        try {
            root.put("cno", foldersArray);
            root.put("cfo", notesArray);
            root.put("co", emptyArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    public boolean syncFolderContent(SQLiteDatabase db, String folderName, Note note) {

        boolean modified = false;

        // The index is rebuilt only when attachmentCount is non-zero and the lowest bit of
        // modifyCol is set; otherwise false is returned and nothing is written.
        if (note.attachmentCount != 0 && (note.modifyCol & 1) == 1) {
            String jsonStr;
            // This fixed id takes its list from the link table; every other note is indexed from
            // its children in the note table.
            if (note.noteId.equals("00000003-0000-0000-0000-000000000000")) {
                jsonStr = buildAllFoldersJson(db);
            } else {
                jsonStr = buildFolderIndexJson(db, note.noteId);
            }

            // The MD5 of the JSON bytes is compared as upper-case hex, so note.digest must be
            // stored in the same case for an unchanged index to be recognised.
            String digest = CryptoUtils.md5HexBytes(jsonStr.getBytes()).toUpperCase();
            if (!digest.equals(note.digest)) {
                saveContent(folderName, jsonStr, note.noteId);
                note.digest = digest;
                // The JSON byte length, for example 30 for a 30-byte string, is written to both
                // remindTime and syncTime, and returning true signals that the note fields
                // changed.
                note.remindTime = jsonStr.getBytes().length;
                note.syncTime = note.remindTime;
                modified = true;
            }
        }

        return modified;
    }
}
