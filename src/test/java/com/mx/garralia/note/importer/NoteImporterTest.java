/*
 * Checks that clearing the notes entry in the settings' clear-data list wipes a guest's notes. The
 * test becomes a guest, saves a note and its body into the default folder, then calls
 * SettingsHelper.clearSelectedData with the notes preference key. The clear runs off the main
 * thread, so the test polls until the note row is gone, a fixed row is back and the body file is
 * deleted. It then checks that the default folder used earlier is gone while the fixed root row
 * exists.
 */
package com.mx.garralia.note.importer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.settings.SettingsHelper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** "Clear notes" in the settings' clear-data list drops a guest's notes and bodies and puts the default folders back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteImporterTest {

    @Test
    public void clearingNotesDataFromSettingsLeavesOnlyTheDefaults() throws Exception {
        SignedInUser.startApp();
        AccountManager.getInstance().logout();  // a guest, whoever an earlier test signed in
        shadowOf(Looper.getMainLooper()).idle();
        // Fails early if logout did not leave an anonymous online user, since everything below
        // assumes the guest's database and user id.
        assertTrue(AccountManager.getInstance().isOnlineAnonymous());
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String userId = AccountManager.getInstance().getUserId();
        // Kept so the end can check that this folder is cleared as well.
        Note folder = NoteUtils.getNoteOrDefaultFolder(db, null, true);
        Note note = Note.createNote(folder.noteId, "Shopping", 0);
        NoteCacheManager.getInstance().saveCurrentNote(userId, note);
        NoteCacheManager.getInstance().saveTempContentBody(userId, "<p>milk</p>", note.noteId);
        // The body file must exist before the clear; otherwise its absence afterwards would prove
        // nothing.
        assertTrue(NoteCacheManager.getInstance().syncTempFiles(db, userId));
        assertTrue(NoteCacheManager.getInstance().noteFileExists(userId, note.noteId));

        // A one-item list selects just the notes entry, given by its string resource key as the
        // settings screen's value.
        SettingsHelper.getInstance().clearSelectedData(Collections.singletonList(
                RuntimeEnvironment.getApplication().getString(R.string.pref_key_clear_molebox)));

        // on a background thread the notes go, the fixed root rows come back, and then the bodies' folder goes
        SignedInUser.waitFor("the notes and their bodies cleared", () -> NoteDatabaseUtils.queryNoteById(db, note.noteId) == null
                && NoteDatabaseUtils.queryNoteById(db, "00000002-0000-0000-0000-000000000000") != null
                && !NoteCacheManager.getInstance().noteFileExists(userId, note.noteId));
        // The folder used earlier is gone too, while the fixed root row has been put back.
        assertNull(NoteDatabaseUtils.queryNoteById(db, folder.noteId));
        assertNotNull(NoteDatabaseUtils.queryNoteById(db, "00000001-0000-0000-0000-000000000000"));
    }
}
