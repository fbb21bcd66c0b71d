/*
 * Maintains link entries in the note table: rows built by createLinkNote with entryType 9 under
 * one fixed parent id, each paired with a target note through lid. insertNote inserts an entry,
 * marks the parent modified and writes the entry id into the target's lid. attachNote removes an
 * entry through updateLinkedNote and then clears the target's lid. queryLinks, deleteUnlinkedNotes
 * and clearStaleLinks read this pairing with raw SQL to list targets, drop broken entries and
 * blank lid values that name no entry.
 */
package com.mx.garralia.note.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.brisarex.text.IdGenerator;

import java.util.List;
import java.util.Locale;

public class LinkDbHelper {

	private static final String LOG_TAG = "LinkDbHelper";

	public static List<Note> getLinks(SQLiteDatabase db) {
		return getLinks(db, Integer.MAX_VALUE);
	}

    /**
     * Hands the cursor from queryLinks to cursorToNotesLimited, which caps the list at pageSize.
     */
    public static List<Note> getLinks(SQLiteDatabase db, int pageSize) {
        Cursor c = queryLinks(db);
        return NoteDatabaseUtils.cursorToNotesLimited(c, pageSize);
    }

	// Link entries under the link root, joined to the notes they point to
	public static Cursor queryLinks(SQLiteDatabase db) {
		// A null db falls back to the database BrowserDatabase currently has open.
		if (db == null) {
			db = BrowserDatabase.getInstance().getCurrentDatabase();
		}

		// The inner select takes entries under the fixed parent whose status is not 3. The join
		// then returns the full rows of notes b whose lid equals an entry id, so each result is a
		// note carrying a link, not the entry itself.
		String sql = String.format(Locale.ENGLISH, "select b.* from (select * from %s where %s = '%s' and %s != %s" +
						" order by %s, %s ) as a, %s as b where b.%s = a.%s",
				"note", "pid", "00000003-0000-0000-0000-000000000000"
				, "status", 3
				, "pos", "ct"
				, "note", "lid", "id");
		Cursor c = db.rawQuery(sql, null);
		return c;
	}

	public static Cursor queryRootNotes(SQLiteDatabase db) {
		String selection = "pid = ? and status != ?";
		String[] selectionArgs = {"00000003-0000-0000-0000-000000000000", "3"};
		return NoteDatabaseUtils.queryCursor(db, selection,selectionArgs, null, "ct");
	}

	/**
	 * Returns the new entry id, or null when the insert fails, in which case neither the parent
	 * mark nor the target's lid is written.
	 */
	public static synchronized String insertNote(SQLiteDatabase db,
			Note linkedNote, boolean isTopLevel) {
		Note note = createLinkNote(db, linkedNote);
		if (isTopLevel)
			note.level = 1;

		boolean success = NoteDatabaseUtils.insertNote(db, note);

		if (success) {
			NoteDatabaseUtils.markModified(db, "00000003-0000-0000-0000-000000000000", false);

			// Writes the entry id into the target's lid so the pair points both ways, which
			// queryLinks and deleteUnlinkedNotes match on.
			updateLinkId(db, true, linkedNote, note.noteId);

			return note.noteId;
		}

		return null;
	}

    /**
     * Removes the row whose id is linkedNote.linkId; only when that succeeds is the parent marked
     * and the target's lid cleared.
     */
    public static synchronized boolean attachNote(SQLiteDatabase db, Note linkedNote, String userId) {
        boolean success = updateLinkedNote(db, userId, linkedNote.linkId);
        if (success) {
            NoteDatabaseUtils.markModified(db, "00000003-0000-0000-0000-000000000000", false);
            updateLinkId(db, false, linkedNote, linkedNote.linkId);
        }
        return success;
    }

	private static void updateLinkId(SQLiteDatabase database, boolean isLink, Note linkedNote, String linkId) {
		ContentValues values = new ContentValues();
		if (isLink) {
			values.put("lid", linkId);
		} else {
			values.put("lid", "");
		}
		values.put("ut", System.currentTimeMillis());
		values.put("up", 1);
        // A target with status 1 keeps it; any other status becomes 2, and bit 4 is set on the
        // passed Note's modifyCol.
        if(linkedNote.status != 1) {
            values.put("status", 2);
            linkedNote.modifyCol |= 4;
        }
		String[] selectionArgs = { linkedNote.noteId };
		String selection = "id = ? ";
		
		SQLiteDatabase db = database;
        if (db == null)
        	db = BrowserDatabase.getInstance().getCurrentDatabase();
		db.update("note", values, selection, selectionArgs);
	}

	private static Note createLinkNote(SQLiteDatabase database, Note linkedNote) {
		Note linkNote = new Note();
		linkNote.noteId = IdGenerator.generateId();
		linkNote.parentId = "00000003-0000-0000-0000-000000000000";
		linkNote.linkId = linkedNote.noteId;
        linkNote.filterType = 1;
		linkNote.entryType = 9;
		linkNote.completeFlag = 1;
		linkNote.mergeFlag = 1;
		linkNote.localTime = linkNote.updateTime = linkNote.createTime = System .currentTimeMillis();
		linkNote.visible = 1;

		// Places the entry after all children of the fixed parent, e.g. a max pos of 4 gives 5.
		linkNote.position = NoteDatabaseUtils.getMaxPos(database, "00000003-0000-0000-0000-000000000000") + 1;
		linkNote.status  = 1;
		return linkNote;
	}

	/**
	 * Status 1 means the row is deleted outright; any other status is rewritten to 3. The result
	 * is false when no row has that id.
	 */
	public static boolean updateLinkedNote(SQLiteDatabase database, String userId, String linkId) {
		boolean success = false;
		Note linkedNote = NoteDatabaseUtils.queryNoteById(database, linkId);
		if (linkedNote != null) {
			if (linkedNote.status  == 1) {
				success = NoteDatabaseUtils.deleteNote(database, linkedNote, userId);
                return success;
			}					
			String[] selectionArgs = { linkId };
			String selection = "id = ? ";

			ContentValues values = new ContentValues();
			values.put("ut", System.currentTimeMillis());
			values.put("up", 1);
			values.put("status", 3);

			SQLiteDatabase db = database;
			int rows = db.update("note", values, selection, selectionArgs);
			success = rows > 0;
		}
		return success;
	}

	public static boolean deleteUnlinkedNotes(SQLiteDatabase database, String userId) {
		// Selects entries under the fixed parent with no note b where b.lid equals the entry id
		// and b.id equals the entry's lid. Each is then deleted (status 1) or set to status 3, as
		// in updateLinkedNote; the result is always true.
		String sql = "select * from note where pid = '00000003-0000-0000-0000-000000000000' and id not in "
				+ "(select a.id from (select * from note"
				+ " where %s = '%s'"
				+ " order by %s ) as a, %s as b where b.%s = a.%s and b.%s = a.%s)";
		sql = String.format(Locale.ENGLISH, sql, "pid",
				"00000003-0000-0000-0000-000000000000", "pos",
				"note", "lid",
				"id", "id",
				"lid");
		Cursor c = database.rawQuery(sql, null);
		while (c.moveToNext()) {
			Note note = NoteDatabaseUtils.cursorToNote(c);
			if (note.status == 1) {
				NoteDatabaseUtils.deleteNote(database, note, userId);
			} else {
				ContentValues values = new ContentValues();
				values.put("status", 3);
				values.put("ut", System.currentTimeMillis());
				values.put("up", 1);

				NoteDatabaseUtils.updateNote(database, note.noteId, values);
			}
		}
		c.close();
		return true;
	}

	// Clears link ids that point to no existing link entry, skipping notes in the trash
	public static boolean clearStaleLinks(SQLiteDatabase database) {
		// Picks notes whose et is not 9, whose non-empty lid names no et 9 row, and whose pid is
		// not the second fixed id.
		String sql = "select * from %s where %s != %d and %s != '' and %s not in (select %s from %s where %s = %d) and %s != '%s'";
		sql = String.format(Locale.ENGLISH, sql, "note",
				"et", 9, "lid",
				"lid", "id", "note",
				"et", 9, "pid",
				"00000002-0000-0000-0000-000000000000");

		Cursor c = database.rawQuery(sql, null);
		while (c.moveToNext()) {
			String id = c.getString(c.getColumnIndex("id"));
			int status = c.getInt(c.getColumnIndex("status"));
			ContentValues values = new ContentValues();
			values.put("lid", "");
			values.put("ut", System.currentTimeMillis());
			values.put("up", 1);

			values.put("status", NoteDatabaseUtils.combineStatus(status, 2));

			NoteDatabaseUtils.updateNote(database, id, values);
		}
		c.close();
		return true;
	}

	/**
	 * Changes nothing: false for a null note or empty linkId, otherwise whether a row with that
	 * linkId exists.
	 */
	public static boolean removeLinkedNote(SQLiteDatabase database, Note note) {
		boolean success = false;
		if (note == null || TextUtils.isEmpty(note.linkId))
			return success;

		success = NoteDatabaseUtils.isNoteExist(database, note.linkId);
		return success;
	}
}
