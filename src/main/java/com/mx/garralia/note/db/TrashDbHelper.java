/*
 * Manages the trash folder of the note table. Notes enter it by being reparented to the trash root
 * id, leave it by being reparented to a chosen folder, and are removed from it either by
 * re-marking their rows or by deleting them. Each move or delete adjusts the file counts along
 * both the old and the new ancestor chains. A static list caches the ids of every folder under the
 * trash root plus the root itself. refreshTrashIds rebuilds this list, and isInTrash reads it
 * without touching the database, so it is only as current as the last refresh.
 */
package com.mx.garralia.note.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.mx.garralia.note.Note;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.LogUtils;

import java.util.LinkedList;
import java.util.List;

public class TrashDbHelper {
    private static final String LOG_TAG = "TrashDbHelper";

    /**
     * The list is replaced as a whole rather than changed in place, so isInTrash sees either the
     * old list or the new one. It starts empty, so every id reports false until the first refresh.
     */
    private static volatile List<String> trashIds = new LinkedList<String>();

    public static List<Note> getTrashNotes(SQLiteDatabase db) {
        Cursor c = queryTrashCursor(db);
        // Integer.MAX_VALUE lifts the limit, so every matching row is converted.
        List<Note> notes = NoteDatabaseUtils.cursorToNotesLimited(c, Integer.MAX_VALUE);
        return notes;
    }

    public static Cursor queryTrashCursor(SQLiteDatabase db) {
        // Matches only direct children of the trash root, not deeper descendants, and leaves out
        // status 3, which deleteNote writes to rows it keeps. Results are ordered newest update
        // time first.
        String selection = "pid = ? and status != ?";
        String[] selectionArgs = new String[] {
                "00000002-0000-0000-0000-000000000000", "3"
        };

        String groupBy = null;
        String orderBy = "ut DESC ";
        return NoteDatabaseUtils.queryCursor(db, selection, selectionArgs, groupBy, orderBy);
    }

    /**
     * One transaction covers the whole move and commits only if the note's own row was updated.
     * Otherwise the link attachments and child-folder changes made earlier end without success and
     * are not committed. Returns false when no row has the note's id.
     */
    public static boolean moveNoteToTrash(SQLiteDatabase db, Note note, String accountId) {
        boolean isDeleteSuccess = true;
        db.beginTransaction();
        try {
        if (!TextUtils.isEmpty(note.linkId)) {
            LinkDbHelper.attachNote(db, note, accountId);
        }
        // For a folder, its children are walked first, and then the cached ids are rebuilt.
        if (note.filterType == 0) {
            deleteFolderNotes(db, note.noteId, accountId);
            refreshTrashIds(db);
        }

        String selection = "id = ? ";
        String[] selectionArgs = new String[] {
            note.noteId
        };

        // lid keeps the parent the note is leaving; restoreNote clears it again.
        String lastId = note.parentId;
        ContentValues values = new ContentValues();
        values.put("pid", "00000002-0000-0000-0000-000000000000");
        values.put("lid", lastId);
        values.put("ut", System.currentTimeMillis());
        values.put("up", 1);
        int status = NoteDatabaseUtils.combineStatus(note.status, 2);
        values.put("status", status);

        // Bits 4 and 2 are OR-ed into the caller's Note object as well as into the row, so that
        // object reflects the change. For example, modifyCol 1 becomes 7. This happens only when
        // the combined status is 2.
        if (status == 2) {
            note.modifyCol |= 4;
            note.modifyCol |= 2;
            values.put("mc", note.modifyCol);
        }

        int updatedCount = db.update("note", values, selection, selectionArgs);
        if (updatedCount <= 0) {
            isDeleteSuccess = false;
        } else {
            NoteDatabaseUtils.markModified(db, lastId, false);
            if (note.filterType == 0) {
                refreshTrashIds(db);
            }
            // A file counts as 1, and a folder counts every file beneath it. The same count goes
            // to the old parent's chain (flag false) and to the trash root's chain (flag true).
            int fileCount=note.filterType==1?1:NoteDatabaseUtils.countFilesRecursive(db, note.noteId);
            NoteDatabaseUtils.updateAncestorCounts(db, note.parentId, false, fileCount);
            NoteDatabaseUtils.updateAncestorCounts(db, "00000002-0000-0000-0000-000000000000", true, fileCount);
            db.setTransactionSuccessful();
        }
        } finally {
            db.endTransaction();
        }
        return isDeleteSuccess;
    }

    /**
     * Walks depth first through the rows whose parent is folderId. It attaches linked notes and
     * clears the flag on encrypted child folders, but it does not reparent anything. Each nested
     * call opens its own cursor, and the method returns true once the walk finishes.
     */
    private static boolean deleteFolderNotes(SQLiteDatabase db, String folderId, String accountId) {
        LogUtils.info("TrashDbHelper","DeleteFolderLinkNote:"+folderId);
        Cursor cursor = NoteDatabaseUtils.queryCursor(db, String.format(" %s = ?",
                "pid"), new String[]{folderId}, null, null);
        //FIXME 这里应该要使用非递归进行操作
        while (cursor.moveToNext()) {
            Note note = NoteDatabaseUtils.cursorToNote(cursor);
            if (!TextUtils.isEmpty(note.linkId)) {
                LinkDbHelper.attachNote(db, note, accountId);
            }
            if (note.filterType == 0) {
                if (note.encrypted) {
                    NoteDbHelper.setOfFlag(db, note.noteId, false);
                }
                deleteFolderNotes(db, note.noteId, accountId);
            }
        }
        cursor.close();
        return true;
    }

    /**
     * Rows with status 1 are deleted outright. Rows with any other status are kept as status 3
     * with the listed fields reset and up set to 1, which hides them from queryTrashCursor. The
     * result of whichever helper ran is returned.
     */
    public static boolean deleteNote(SQLiteDatabase db, String accountId, Note note) {
        boolean isDeleteSuccess = false;
        if (note.status == 1) {
            isDeleteSuccess = NoteDatabaseUtils.deleteNote(db, note, accountId);
        } else {
            ContentValues values = new ContentValues();
            values.put("ut", System.currentTimeMillis());
            values.put("up", 1);
            values.put("status", 3);
            values.put("ctt",0);
            values.put("ctsd", "");
            values.put("sm", 0);
            isDeleteSuccess = NoteDatabaseUtils.updateNote(db, note.noteId, values);
        }
        return isDeleteSuccess;
    }

    /**
     * Deletes a folder and everything under it, with the folder itself placed at index 0 ahead of
     * its descendants. If the trash root row is missing, it is created first so the walk has a
     * starting row. The method returns true once both passes are done.
     */
    private static boolean deleteFolderTree(SQLiteDatabase db, String accountId, String folderId) {
        boolean isDeleteSuccess = false;
        Note curNote = NoteDatabaseUtils.queryNoteById(db, folderId);
        if (curNote == null && folderId.equals("00000002-0000-0000-0000-000000000000")) {
            curNote = Note.createFolder("00000002-0000-0000-0000-000000000000", "-1", "", 0);
            curNote.status = 0;
            NoteDatabaseUtils.insertNote(db, curNote);
        }
        // The second argument fixes ft = 1 for the data-note query, and the first slot is
        // overwritten for each folder.
        String[] selectionArgs = new String[] {
                curNote.noteId, "1"
        };

        List<Note> deleteFolderList = NoteDatabaseUtils.queryDescendants(db, curNote.noteId, false);
        deleteFolderList.add(0, curNote);

        // Delete the data notes of every folder first, deepest folders first
        for (int i = deleteFolderList.size() - 1; i >= 0; i--) {
            selectionArgs[0] = deleteFolderList.get(i).noteId;
            Cursor cursor = NoteDatabaseUtils.queryCursor(db, "pid = ? and ft = ?", selectionArgs, null, null);
            while (cursor.moveToNext()) {
                Note tempNote = NoteDatabaseUtils.cursorToNote(cursor);
                deleteNote(db, accountId, tempNote);
            }
            cursor.close();
        }

        for (int i = deleteFolderList.size() - 1; i >= 0; i--) {
            // The trash root itself is never passed to deleteNote, so emptying the trash leaves
            // the root row in place.
            if (!deleteFolderList.get(i).noteId.equals("00000002-0000-0000-0000-000000000000")) {
                deleteNote(db, accountId, deleteFolderList.get(i));
            }
        }
        isDeleteSuccess = true;
        return isDeleteSuccess;
    }

    /**
     * Everything runs in one transaction, and an SQLiteException makes the method return false. A
     * file adjusts its parent's chain by 1. A folder is counted before deleteFolderTree runs,
     * because that call deletes or re-marks the rows the count would read.
     */
    public static boolean deleteNotePermanently(SQLiteDatabase db, String accountId, Note note) {
        boolean isDeleteSuccess = false;
        db.beginTransaction();
        try {
            if (note.filterType == 1) {
                isDeleteSuccess = deleteNote(db, accountId, note);
                int fileCount=1;
                if (isDeleteSuccess)
                    NoteDatabaseUtils.updateAncestorCounts(db, note.parentId, false, fileCount);
            } else {
                int fileCount = NoteDatabaseUtils.countFilesRecursive(db, note.noteId);
                isDeleteSuccess = deleteFolderTree(db, accountId, note.noteId);
                if (isDeleteSuccess) {
                    refreshTrashIds(db);
                    NoteDatabaseUtils.updateAncestorCounts(db, note.parentId, false, fileCount);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            isDeleteSuccess = false;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return isDeleteSuccess;
    }

    /**
     * This method opens no transaction of its own. The cached ids are rebuilt only after the tree
     * deletion reports success.
     */
    public static boolean emptyTrash(SQLiteDatabase db, String accountId) {
        boolean result = deleteFolderTree(db, accountId, "00000002-0000-0000-0000-000000000000");
        if (result) {
            refreshTrashIds(db);
        }
        return result;
    }

    /**
     * Moves a note out of the trash into parentId. A folder gets a title made unique within the
     * target, and the note takes the next position there with lid cleared. The row update and
     * every count adjustment share one transaction, which commits only when the row was updated.
     */
    public static boolean restoreNote(SQLiteDatabase db, Note note, String parentId) {
        String noteId = note.noteId;
        String title = note.title;
        if (note.filterType == 0) {
            title = NoteDatabaseUtils.uniqueTitle(db, note.title, parentId, note.noteId);
        }
        String selection = "id = ?";
        String[] selectionArgs = new String[] {
            noteId
        };

        // This is the parent recorded on the Note, so it is the side being left for the count and
        // modified-mark updates.
        String lastId = note.parentId;
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("pid", parentId);
        values.put("lid", "");
        values.put("ut", System.currentTimeMillis());
        values.put("up", 1);
        values.put("pos", NoteDatabaseUtils.nextPos(db, parentId, note.filterType));
        int status = NoteDatabaseUtils.combineStatus(note.status, 2);
        values.put("status", status);

        // Here the bits are set for any combined status other than 1, whereas moveNoteToTrash sets
        // them only for 2.
        if (status != 1) {
            note.modifyCol |= 4;
            note.modifyCol |= 2;
            values.put("mc", note.modifyCol);
        }
        db.beginTransaction();
        boolean isRestoreSuccess = false;
        try {
            int updatedCount = db.update("note", values, selection, selectionArgs);
            isRestoreSuccess = updatedCount > 0;

            if (isRestoreSuccess) {
                // For types other than 0 and 1 the count stays 0, so both ancestor updates run
                // with zero.
                int fileCount = 0;
                if (note.filterType == 1) {
                    fileCount = 1;
                } else if (note.filterType == 0){
                    if (isRestoreSuccess) {
                        if (note.filterType == 0) {
                            NoteDatabaseUtils.markModified(db, parentId, true);
                            // When a folder leaves the trash root directly, the root is not marked
                            // modified.
                            if (!lastId.equals("00000002-0000-0000-0000-000000000000")) {
                                NoteDatabaseUtils.markModified(db, lastId, false);
                            }

                            refreshTrashIds(db);
                            fileCount=NoteDatabaseUtils.countFilesRecursive(db, note.noteId);
                        }
                    }
                }
                NoteDatabaseUtils.updateAncestorCounts(db, lastId, false, fileCount);
                NoteDatabaseUtils.updateAncestorCounts(db, parentId, true, fileCount);
                db.setTransactionSuccessful();
            }
        } catch (SQLiteException e) {
            isRestoreSuccess = false;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return isRestoreSuccess;
    }

    /**
     * Walks breadth first from the trash root, querying the folder children (ft = 0) of one folder
     * per queue step. The contains check skips duplicates. The root is appended last; for example,
     * a trash holding folder A with subfolder B yields [A, B, root].
     */
    public static List<String> refreshTrashIds(SQLiteDatabase db) {
        List<String> ids = new LinkedList<String>();
        LinkedList<Note> q = new LinkedList<Note>();
        Note root = new Note();
        root.noteId = "00000002-0000-0000-0000-000000000000";
        q.add(root);
        String foldersSelection = "pid = ? and ft =  0";
        String[] args = {
            "00000002-0000-0000-0000-000000000000"
        };
        // Breadth-first walk over all folders below the trash root
        while (!q.isEmpty()) {
            Note current = q.removeFirst();
            args[0] = current.noteId;
            List<Note> folders = NoteDatabaseUtils.queryNotes(db, foldersSelection, args, null, null);
            for (Note n : folders) {
                q.add(n);
                if (!ids.contains(n.noteId)) {
                    ids.add(n.noteId);
                }
            }
        }
        ids.add("00000002-0000-0000-0000-000000000000");
        // isInTrash reads the field without taking this lock and relies on it being volatile.
        synchronized (TrashDbHelper.class) {
            trashIds = ids;
        }
        return trashIds;
    }

    /**
     * Answers only from the cached list, which holds folder ids and the root. A non-folder note
     * therefore returns false even when it sits in the trash.
     */
    public static boolean isInTrash(String id) {
        return trashIds.contains(id);
    }

    /**
     * Returns the recursive file count under the trash root.
     */
    public static int getTrashCount(SQLiteDatabase db) {
        return NoteDatabaseUtils.countFilesRecursive(db, "00000002-0000-0000-0000-000000000000");
    }

    /**
     * Returns the number of subfolders that countSubFolders reports for the trash root.
     */
    public static int getTrashSize(SQLiteDatabase db) {
        return NoteDatabaseUtils.countSubFolders(db, "00000002-0000-0000-0000-000000000000");
    }

    /**
     * Callers return at once, so isInTrash answers from the previous list until the task finishes.
     */
    public static void refreshTrashIdsAsync(final SQLiteDatabase db) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                TrashDbHelper.refreshTrashIds(db);
            }
        });
    }
}
