/*
 * Cleans up an account's cached note files, note rows and shared image resources. resetAndImport
 * wipes the account's notes and reseeds the defaults. importLocalNotes drops cached bodies and
 * resource links for every note except those pending import, then clears the setOfFlag marks.
 * Images are deleted only when no remaining note or user still references their resource key.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.ResourceDbHelper;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.brisarex.codec.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NoteImporter {

    public void moveImportedNotes(String noteId, String user) {
        // Removes the user's resource links for one note id, and deletes each image once
        // findNotesByResource reports no notes left for its key.
        List<ResourceDbHelper.ResourceNote> list = ResourceDbHelper.findNotesByText(noteId);
        for (ResourceDbHelper.ResourceNote item : list) {
            ResourceDbHelper.deleteNote(item.resourceKey, item.noteText, user);

            if (ResourceDbHelper.findNotesByResource(item.resourceKey).size() == 0) {
                NoteResourceStore.getInstance().deleteImage(item.resourceKey);
            }
        }
    }

    /**
     * clear all data by account and reset
     */
    public boolean resetAndImport() {
        String userName = AccountManager.getInstance().getUserId();
        SQLiteDatabase noteDb = BrowserDatabase.getInstance().getCurrentDatabase();
        // Rows are deleted and the defaults reseeded before the cache directory is removed. The
        // resource loop then drops the user's links but keeps images that other users still
        // reference. Returns true in every case.
        NoteDatabaseUtils.deleteAllNotes(noteDb);
        NoteDatabaseUtils.initDefaultNotes(noteDb);
        String noteDir = NoteCacheManager.getInstance().getNoteDir(userName);
        FileUtils.delete(new File(noteDir));

        List<ResourceDbHelper.ResourceNote> noteList = ResourceDbHelper.findNotesByUser(userName);
        for (ResourceDbHelper.ResourceNote item : noteList) {
            ResourceDbHelper.deleteNote(item.resourceKey, item.noteText, userName);
            if (!ResourceDbHelper.hasNoteFromOthers(item.resourceKey, userName)) {
                NoteResourceStore.getInstance().deleteImage(item.resourceKey);
            }
        }
        return true;
    }

    public boolean importLocalNotes(String user) {
        // The offline folder download is cancelled first, so it does not write into the note
        // directory while that directory is being cleared.
        OfflineFolderDownloader.getInstance().cancel();

        SQLiteDatabase noteDb = BrowserDatabase.getInstance().getCurrentDatabase();
        List<String> notGuestList = getPendingImportIds(noteDb);
        String noteDir = NoteCacheManager.getInstance().getNoteDir(user);
        File fl = new File(noteDir);
        String[] allNotes = fl.list();
        for (int i = 0; i < allNotes.length; i++) {
            String noteId = allNotes[i];

            // Entries whose name is not 36 characters long, the length of ids such as
            // "00000001-0000-0000-0000-000000000000", are deleted and still pass through the
            // cleanup below. Names of 36 characters that are in the pending list are kept.
            if (noteId.length() != 36) {
                NoteCacheManager.getInstance().deleteNoteFile(user, noteId);
            } else if (notGuestList.contains(noteId)) {
                continue;
            }

            moveImportedNotes(noteId, user);
            NoteCacheManager.getInstance().deleteNoteFile(user, noteId);
            ContentValues cv = new ContentValues();
            // After the cached file is deleted, the note row's download column is set to 0.
            cv.put("download", 0);
            NoteDatabaseUtils.updateNote(noteDb, noteId, cv);
        }

        List<ResourceDbHelper.ResourceNote> noteList = ResourceDbHelper.findNotesByUser(user);
        for (ResourceDbHelper.ResourceNote item : noteList) {
            // Resource links for notes outside the pending list are dropped; those of notes still
            // pending are kept.
            if (!notGuestList.contains(item.noteText)) {
                ResourceDbHelper.deleteNote(item.resourceKey, item.noteText, user);
                if (!ResourceDbHelper.hasNoteFromOthers(item.resourceKey, user)) {
                    NoteResourceStore.getInstance().deleteImage(item.resourceKey);
                }
            }
        }

        NoteDatabaseUtils.clearOfFlags(noteDb);
        return true;
    }

    private List<String> getPendingImportIds(SQLiteDatabase db) {
        SQLiteDatabase noteDb = db;
        if (null == noteDb) {
            noteDb = BrowserDatabase.getInstance().getCurrentDatabase();
        }
        // Selects rows with ft 1, status 1 or 2, and et other than 9; only their ids are
        // collected.
        String selection = "ft = ? and (status = ? or status = ? ) and et != ?";
        String[] selectionArgs = {"1", "1", "2", "9"};
        List<String> idList = new ArrayList<String>();
        Cursor cursor = NoteDatabaseUtils.queryCursor(noteDb, selection, selectionArgs, null, null);

        while (cursor.moveToNext()) {
            String noteId = cursor.getString(cursor.getColumnIndex("id"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int mergeStatus = cursor.getInt(cursor.getColumnIndex("mc"));
            idList.add(noteId);
        }
        cursor.close();
        return idList;
    }

}
