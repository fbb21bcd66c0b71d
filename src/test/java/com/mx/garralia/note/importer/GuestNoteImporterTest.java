/*
 * Checks GuestNoteImporter end to end. After logging out to a guest, the test writes a note with a
 * body through NoteCacheManager's temp files and syncs them into the guest database. Signing in
 * switches BrowserDatabase to a different database. importGuestNotes then copies the note under
 * the same id, with its title, status 1, and its body readable under the new user's id.
 */
package com.mx.garralia.note.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A note written as a guest is imported into the account the guest then signs in to, body included. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuestNoteImporterTest {

    @Test
    public void aGuestNoteMovesIntoTheAccount() throws Exception {
        SignedInUser.startApp();
        AccountManager.getInstance().logout();
        // Idling the main looper lets anything the logout queued run before the guest database and
        // user id are read.
        shadowOf(Looper.getMainLooper()).idle();
        SQLiteDatabase guestDb = BrowserDatabase.getInstance().getCurrentDatabase();
        String guest = AccountManager.getInstance().getUserId();
        // The note is placed in the folder getNoteOrDefaultFolder returns for a null id.
        Note note = Note.createNote(NoteUtils.getNoteOrDefaultFolder(guestDb, null, true).noteId, "Guest list", 0);
        // The note and its body go to temp storage first; syncTempFiles then writes them into
        // guestDb, and its true result is asserted before signing in.
        NoteCacheManager.getInstance().saveCurrentNote(guest, note);
        NoteCacheManager.getInstance().saveTempContentBody(guest, "<p>Ann, Bob</p>", note.noteId);
        assertTrue(NoteCacheManager.getInstance().syncTempFiles(guestDb, guest));

        SignedInUser.signIn();
        SQLiteDatabase userDb = BrowserDatabase.getInstance().getCurrentDatabase();
        // Reference inequality confirms the sign-in switched the current database, so the import
        // reads from one database and writes to another.
        assertTrue(userDb != guestDb);
        assertTrue(new GuestNoteImporter().importGuestNotes());

        Note imported = NoteDatabaseUtils.queryNoteById(userDb, note.noteId);
        assertNotNull(imported);
        assertEquals("Guest list", imported.title);
        assertEquals(1, imported.status);  // new in the account: goes up on the next sync
        // The body is looked up under the now signed-in user's id, so passing shows the body file
        // moved with the note, not just the row.
        assertEquals("<p>Ann, Bob</p>", NoteCacheManager.getInstance().getContentText(AccountManager.getInstance().getUserId(), note.noteId));
    }
}
