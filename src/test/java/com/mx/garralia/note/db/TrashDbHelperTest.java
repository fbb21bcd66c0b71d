/*
 * Walks one folder and its note through the trash with TrashDbHelper against the signed-in user's
 * database. Moving the folder sets its parentId to TRASH; after refreshTrashIds the note, still
 * under the folder, counts as in the trash, and getTrashCount reports one. Restoring to ROOT and
 * refreshing again clears both. Finally the note alone is trashed and emptyTrash runs. After that
 * the row is either gone or left with status 3, and the trash count is zero.
 */
package com.mx.garralia.note.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The trash: a deleted folder takes its notes along, comes back when restored, and emptying deletes for good. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrashDbHelperTest {

    /**
     * Fixed ids of the root and trash folders: the restore passes ROOT as the target parent, and
     * the first check expects TRASH as the trashed folder's parent.
     */
    private static final String ROOT = "00000001-0000-0000-0000-000000000000";
    private static final String TRASH = "00000002-0000-0000-0000-000000000000";

    @Test
    public void aFolderGoesToTheTrashWithItsNotesAndComesBack() throws Exception {
        String uid = SignedInUser.signIn().userId;
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Note folder = Note.createFolderDefault(ROOT, "Recipes", 0);
        assertTrue(NoteDbHelper.saveNote(db, folder));
        Note note = Note.createNote(folder.noteId, "Pancakes", 0);
        assertTrue(NoteDbHelper.saveNote(db, note));

        // The folder is re-read from the database rather than reusing the in-memory object, so the
        // helper gets the stored row.
        assertTrue(TrashDbHelper.moveNoteToTrash(db, NoteDatabaseUtils.queryNoteById(db, folder.noteId), uid));
        assertEquals(TRASH, NoteDatabaseUtils.queryNoteById(db, folder.noteId).parentId);
        // isInTrash works from ids that refreshTrashIds loads, so each move is followed by a
        // refresh before the question is asked.
        TrashDbHelper.refreshTrashIds(db);
        // the note stays in its folder, which now sits in the trash
        assertTrue(TrashDbHelper.isInTrash(NoteDatabaseUtils.queryNoteById(db, note.noteId).parentId));
        assertEquals(1, TrashDbHelper.getTrashCount(db));

        // Restoring the folder alone is expected to bring its note back out of the trash as well,
        // since the note never left the folder.
        assertTrue(TrashDbHelper.restoreNote(db, NoteDatabaseUtils.queryNoteById(db, folder.noteId), ROOT));
        TrashDbHelper.refreshTrashIds(db);
        assertEquals(ROOT, NoteDatabaseUtils.queryNoteById(db, folder.noteId).parentId);
        assertFalse(TrashDbHelper.isInTrash(folder.noteId));
        assertEquals(0, TrashDbHelper.getTrashCount(db));

        assertTrue(TrashDbHelper.moveNoteToTrash(db, NoteDatabaseUtils.queryNoteById(db, note.noteId), uid));
        assertTrue(TrashDbHelper.emptyTrash(db, uid));
        Note gone = NoteDatabaseUtils.queryNoteById(db, note.noteId);
        // emptyTrash may either delete the row or keep it with status 3, so both outcomes pass.
        assertTrue(gone == null || gone.status == 3);
        assertEquals(0, TrashDbHelper.getTrashCount(db));
    }
}
