/*
 * Reads and writes rows of the note table for folders, files and conflict copies. Writes stamp ut
 * with the current time and set up to 1, and most pass the status through
 * NoteDatabaseUtils.combineStatus with 2, recording what changed as a bit in mc: 1 for a general
 * update, 8 for a rename, 2 for a move. saveNoteWithTransaction and moveNoteToFolder run the
 * insert or move, the parent modified marks and the ancestor count changes in one transaction. The
 * list readers build on queryNotes, then drop notes whose parent TrashDbHelper reports as in the
 * trash.
 */
package com.mx.garralia.note.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.garralia.note.Note;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NoteDbHelper {

	private static final String LOG_TAG = "NoteDbHelper";

	public static boolean saveNote(SQLiteDatabase db, Note note) {
		return saveNote(db, note, true);
	}

	public static boolean saveNote(SQLiteDatabase db, Note note,
			boolean updateAncestors) {
		// Always recomputes position.
		return saveNoteWithTransaction(db, note, updateAncestors, true);
	}

    public static boolean saveNoteWithTransaction(SQLiteDatabase db, Note note, boolean updateAncestors, boolean updatePos) {
		SQLiteDatabase database = db;
		if (database == null)
			database = BrowserDatabase.getInstance().getCurrentDatabase();
		// The transaction is marked successful right after the insert. markModified and
		// updateAncestorCounts still run before endTransaction, so they commit with it. A failed
		// insert rolls back with nothing else done.
		database.beginTransaction();

		// With updatePos the caller's position is replaced by nextPos for the parent and
		// filterType.
		if (updatePos)
			note.position = NoteDatabaseUtils.nextPos(database, note.parentId,
                    note.filterType);

        boolean success = NoteDatabaseUtils.insertNote(database, note);
        if (success) {
            database.setTransactionSuccessful();

            NoteDatabaseUtils.markModified(database, note.parentId, false);
            // Ancestor counts grow by one only for filterType 1 notes, matching moveNoteToFolder,
            // which counts such an item as one.
            if (updateAncestors && note.filterType == 1) {

                NoteDatabaseUtils.updateAncestorCounts(database,
                        note.parentId, true, 1);
            }
        }
        database.endTransaction();
        return success;
    }

	public static List<Note> getChildNotes(SQLiteDatabase db, String parentId) {
		Cursor c = queryChildren(db, parentId);
		return NoteDatabaseUtils.cursorToNotesLimited(c, Integer.MAX_VALUE);
	}

	/**
	 * Rows with status 3 are left out; siblings sort by pos, and an equal pos puts the newest ct
	 * first.
	 */
	public static Cursor queryChildren(SQLiteDatabase db, String parentId) {
		String selection = "pid = ? and status != ?";
		String[] selectionArgs = { parentId, "3" };
		String orderBy = "pos ASC, ct DESC ";
		return NoteDatabaseUtils.queryCursor(db, selection, selectionArgs, null,
				orderBy);
	}

	/**
	 * Same filter as queryChildren but grouped by ft first; queryChildrenSortedByTime drops pos
	 * and orders each ft group by ct, newest first.
	 */
	public static Cursor queryChildrenSortedByType(SQLiteDatabase db,
			String parentId) {
		String selection = "pid = ? and status != ?";
		String[] selectionArgs = { parentId, "3" };
		String orderBy = "ft ASC, pos ASC, ct DESC ";

		return NoteDatabaseUtils.queryCursor(db, selection, selectionArgs, null,
				orderBy);
	}

	public static Cursor queryChildrenSortedByTime(SQLiteDatabase db,
			String parentId) {
		String selection = "pid = ? and status != ?";
		String[] selectionArgs = { parentId, "3" };
		String orderBy = "ft ASC ,ct DESC ";

		return NoteDatabaseUtils.queryCursor(db, selection, selectionArgs, null,
				orderBy);
	}

	private static boolean moveNote(SQLiteDatabase db, String noteId,
			int position, String newParentId) {
		boolean success = true;

		SQLiteDatabase database = db;
		if (database == null)
			database = BrowserDatabase.getInstance().getCurrentDatabase();

		ContentValues values = new ContentValues();
		values.put("pid", newParentId);
		values.put("ut", System.currentTimeMillis());
		values.put("up", 1);
		values.put("pos", position);

		// The status is written only when the row is found. Any combined status other than 1 also
		// adds bit 2 to mc.
		Note note = NoteDatabaseUtils.queryNoteById(database, noteId);
		if (note != null) {
            int updatedStatus = NoteDatabaseUtils.combineStatus(note.status , 2);
            values.put("status", updatedStatus);

            if (updatedStatus != 1) {
                note.modifyCol |= 2;
                values.put("mc", note.modifyCol);
            }
		}

		String selection = "id = ?";
		String[] selectionArgs = { noteId };

		// success turns false only on a negative row count, so a noteId matching no row still
		// returns true.
		int rows = database.update("note", values, selection, selectionArgs);
		if (rows < 0)
			success = false;

		return success;
	}

    public static boolean renameNote(SQLiteDatabase db, String noteId, int status, String newTitle, int modify) {
		boolean success = true;

		SQLiteDatabase database = db;
		if (database == null)
			database = BrowserDatabase.getInstance().getCurrentDatabase();

		String selection = "id = ? ";
		String[] selectionArgs = { noteId };

		ContentValues values = new ContentValues();
		values.put("title", newTitle);
		values.put("ut", System.currentTimeMillis());
		values.put("up", 1);

        // The status comes from the caller, not the stored row. Bit 8 joins the caller's modify
        // value only when the combined status is 2.
        int combinedStatus = NoteDatabaseUtils.combineStatus(status, 2);
		values.put("status", combinedStatus);

        if (2 == combinedStatus) {
            modify |= 8;
            values.put("mc", modify);
        }

		int rows = database.update("note", values, selection, selectionArgs);
		if (rows < 0)
			success = false;

		return success;
	}

    /**
     * Unlike most writers here, there is no null fallback for db. values may be null and then
     * carries only the stamp, status and mc. Bit 1 is set on the caller's Note too.
     */
    public static boolean updateNote(SQLiteDatabase db, Note note, ContentValues values) {
        boolean success = true;

        String selection = "id = ? ";
        String[] selectionArgs = { note.noteId };

        if (values == null)
            values = new ContentValues();

        values.put("ut", System.currentTimeMillis());
        values.put("up", 1);

        int updateStatus = NoteDatabaseUtils.combineStatus(note.status, 2);
        values.put("status", updateStatus);

        if (2 == updateStatus) {
            note.modifyCol |= 1;
            values.put("mc", note.modifyCol);
        }

        int rows = db.update("note", values, selection, selectionArgs);
        if (rows < 0)
            success = false;

        return success;
    }

	public static synchronized boolean updateSyncInfo(SQLiteDatabase db,
			Note serverNote, int usn) {
		boolean success = true;

		// Sync fields are written only when the note exists locally; a missing note leaves rows at
		// 0 and still returns true.
		Note existNote = NoteDatabaseUtils.queryNoteById(db, serverNote.noteId);
		int rows = 0;
		if (existNote != null) {
			String selection = "id = ? ";
			String[] selectionArgs = { serverNote.noteId };

			ContentValues values = new ContentValues();
			values.put("usn", usn);
			values.put("fh", serverNote.digest);
			values.put("fs", serverNote.remindTime);
			values.put("ns", serverNote.syncTime);
            values.put("tu", serverNote.tags);

			// When the local ut equals the server's, mc and status reset to 0. Otherwise a status
			// 1 row becomes 2 and any other status stays.
			if (existNote.updateTime == serverNote.updateTime) {
				values.put("mc", 0);
				values.put("status", 0);
			} else if (existNote.status == 1) {
				values.put("status", 2);
			}

			rows = db.update("note", values, selection, selectionArgs);
		}
		if (rows < 0)
			success = false;

		return success;
	}

	public static synchronized boolean clearConflictFlag(SQLiteDatabase db,
            Note note) {
		String selection = "id = ? ";
		String[] selectionArgs = { note.noteId };

		ContentValues values = new ContentValues();
		values.put("ctt", 0);
		
		int rows = db.update("note", values, selection, selectionArgs);
		boolean success = rows > 0;
		return success;
	}

	public static synchronized boolean clearConflictPair(SQLiteDatabase db,
			Note note) {
        ContentValues values = new ContentValues();
        values.put("ctt", 0);
		values.put("ctsd", "");
		// Clears both conflict columns on the note first; if that fails, the source row is not
		// touched.
		boolean success = NoteDatabaseUtils.updateNote(db, note.noteId, values);

        if (!success) return success;

        Note src = NoteDatabaseUtils.queryNoteById(db, note.conflictSrcId);
        if (src != null) {
            values.clear();
            // The source keeps its own conflictSrcId with every "***" removed, e.g. "abc***"
            // becomes "abc".
            values.put("ctsd", src.conflictSrcId.replace("***", ""));
            success = NoteDatabaseUtils.updateNote(db, src.noteId, values);
        }

		return success;
	}

	public static synchronized boolean setConflictState(SQLiteDatabase db,
			Note conflictCopy, boolean hasConflict) {
        // Removing "***" yields the source row id. With hasConflict the copy's ctsd is set to it;
        // otherwise the copy's ctt and ctsd are both cleared.
        String contentSrcId = conflictCopy.conflictSrcId.replace("***", "");
        ContentValues values = new ContentValues();
		if (!hasConflict) {
			values.put("ctt", 0);
			values.put("ctsd", "");
		} else {
			values.put("ctsd", contentSrcId);
		}

		boolean success = NoteDatabaseUtils.updateNote(db, conflictCopy.noteId, values);
		if (success) {
			if (!hasConflict) {
				NoteDatabaseUtils.markModified(db, conflictCopy.parentId, true);
			}
			// In both cases the source row then has ctt and ctsd cleared, reusing the same
			// ContentValues after clear(). Only the no-conflict path marks the copy's parent
			// modified.
			Note src = NoteDatabaseUtils.queryNoteById(db, contentSrcId);
            if (src != null) {
				values.clear();
                values.put("ctsd", "");
                values.put("ctt", 0);
                success = NoteDatabaseUtils.updateNote(db, src.noteId, values);
            }
		}
		return success;
	}

	public static boolean moveNoteToFolder(SQLiteDatabase db, String noteId,
			String srcFolderId, String destFolderId, int fileType) {
		SQLiteDatabase database = db;
		if (database == null)
			database = BrowserDatabase.getInstance().getCurrentDatabase();
		database.beginTransaction();

        int position = 0;
        boolean success = false, markModifiedDestSuccess = false, markModifiedSourceSuccess = false;
		try {
			// The position is computed in the destination folder, filtered by fileType.
			position = NoteDatabaseUtils.nextPos(database, destFolderId,
					fileType);

			success = moveNote(database, noteId, position, destFolderId);
			if (success) {
				markModifiedSourceSuccess = NoteDatabaseUtils.markModified(database,
						srcFolderId, false);
				markModifiedDestSuccess = NoteDatabaseUtils.markModified(database,
						destFolderId, true);
			}
			// a single file counts as one, a folder counts all files below it
			if (fileType == 1) {
				fileType = 1;
			} else {
				// fileType now holds the count for both updateAncestorCounts calls. E.g. a non-1
				// fileType with 3 files found below noteId takes 3 from the source ancestors and
				// adds 3 to the destination ancestors.
				fileType = NoteDatabaseUtils.countFilesRecursive(database, noteId);
			}
			
			NoteDatabaseUtils.updateAncestorCounts(database, srcFolderId, false,
					fileType);
			NoteDatabaseUtils.updateAncestorCounts(database, destFolderId, true,
					fileType);

			// Committing needs all three steps. Otherwise endTransaction rolls back the move and
			// also the count updates above, which run inside the same transaction.
			if (success && markModifiedSourceSuccess && markModifiedDestSuccess) {
				database.setTransactionSuccessful();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			database.endTransaction();
		}

        return success;
	}

	private static Cursor queryActiveNotes(SQLiteDatabase db, boolean orderByType) {
        return queryNotes(db, orderByType, true);
	}

    /**
     * Always excludes et 9 and status 3 rows. excludeConflictCopy adds ctt != 4. orderByType false
     * adds ft = 1, so only callers passing true see other ft values. Results sort by ut, newest
     * first.
     */
    private static Cursor queryNotes(SQLiteDatabase db, boolean orderByType, boolean excludeConflictCopy) {
        SQLiteDatabase database = db;
        if (database == null)
            database = BrowserDatabase.getInstance().getCurrentDatabase();

        String selection = "et != ? and status != ?";

        List<String> args = new ArrayList<String>();
        args.add("9");
        args.add("3");

        if (excludeConflictCopy) {
            selection = selection + " and ctt != ? ";
            args.add("4");
        }

        if (!orderByType) {
            selection = selection + " and ft = ? ";
            args.add("1");
        }

        String[] sa = new String[args.size()];
        String[] arr = args.toArray(sa);
        String orderBy = "ut DESC";

        return database.query("note", DatabaseConstants.NOTE_COLUMNS, selection, arr,
                null, null, orderBy);
    }
	
	public static List<Note> getActiveNotes(SQLiteDatabase db, int maxCount) {
        Cursor c = queryActiveNotes(db, false);
		List<Note> recentNotes = new LinkedList<Note>();
		// Rows whose pid is in the trash are skipped without counting. Fewer than maxCount notes
		// come back when the cursor runs out, and maxCount 0 gives an empty list.
		while (c.moveToNext() && recentNotes.size() < maxCount) {
            String parentId = c.getString(c.getColumnIndex("pid"));
            if (!TrashDbHelper.isInTrash(parentId))
                recentNotes.add(NoteDatabaseUtils.cursorToNote(c));
        }
		c.close();
		return recentNotes;
	}

    public static List<Note> getAllNotesWithLinks(SQLiteDatabase db) {
        Cursor c = queryNotes(db, false, true);
        List<Note> recentNotes = new LinkedList<Note>();
        while (c.moveToNext()) {
            Note note = NoteDatabaseUtils.cursorToNote(c);
            String parentId = c.getString(c.getColumnIndex("pid"));
            if (!TrashDbHelper.isInTrash(parentId)) {
                recentNotes.add(note);
                // For a note with ctt 3 and a ctsd value, the row named by ctsd is added right
                // after it, if that row exists.
                if (!TextUtils.isEmpty(note.conflictSrcId) && note.conflictType == 3) {
                    Note n = NoteDatabaseUtils.queryNoteById(db, note.conflictSrcId);
                    if (n != null)
                        recentNotes.add(n);
                }
            }
        }
        c.close();
        return recentNotes;
    }

    public static List<Note> getRecentNotes(SQLiteDatabase db, int count) {
        Cursor c = queryActiveNotes(db, true);
        List<Note> activeNotes = new LinkedList<Note>();
        List<String> parentIds = new ArrayList<String>();
        // count limits distinct folder ids, not cursor rows.
        while (c.moveToNext() && parentIds.size() < count) {
            String id;
            int type = c.getInt(c.getColumnIndex("ft"));
            // An ft 1 row stands for its containing folder through pid; any other row stands for
            // itself. The list thus holds folders ordered by their most recently updated content,
            // e.g. a file in F1, another file in F1, then F2 itself gives [F1, F2].
            if (type == 1) {
                id = c.getString(c.getColumnIndex("pid"));
            } else {
                id = c.getString(c.getColumnIndex("id"));
            }
            if (TextUtils.isEmpty(id) || NoteDatabaseUtils.isRootId(id)) {
                continue;
            }
            if (TrashDbHelper.isInTrash(id)) {
                continue;
            }

            // parentIds removes repeats; an id whose row cannot be loaded is skipped and not
            // counted.
            if (!parentIds.contains(id)) {
                Note folder = NoteDatabaseUtils.queryNoteById(db, id);
                if (folder == null) {
                    continue;
                }
                parentIds.add(id);
                activeNotes.add(folder);
            }
        }

        c.close();
        return activeNotes;
    }

	public static int countChildren(SQLiteDatabase db, String parent) {
		int count = 0;
		// Counts rows with that pid and ft 0 regardless of status, so status 3 rows are included;
		// there is no null fallback for db.
		Cursor c = db.query("note", new String[] { "id" },
				"pid= ? and ft = ? ", new String[] { parent,
						"0" }, null, null, null);
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}

	public static boolean setOfFlag(SQLiteDatabase db, String id,
			boolean shouldNotSynced) {
		SQLiteDatabase database = db;
		if (database == null)
			database = BrowserDatabase.getInstance().getCurrentDatabase();

		ContentValues values = new ContentValues();
		values.put("of", shouldNotSynced ? 1 : 0);
		return NoteDatabaseUtils.updateNote(database, id, values);
	}
}
