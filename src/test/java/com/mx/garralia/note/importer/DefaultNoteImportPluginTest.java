/*
 * Checks DefaultNoteImportPlugin for a freshly signed-in user. The first test imports directly and
 * then looks up three fixed ids: a folder with filterType 0, a welcome note under it whose body
 * mentions Welcome, and a note with entryType 1. A second import on the same database then returns
 * false. The second test instead starts a note sync and polls until the welcome note's id appears,
 * covering the route where the import follows the first sync.
 */
package com.mx.garralia.note.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.utils.NoteCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The default notes come from the assets into a new account's notes, once; the first sync brings them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultNoteImportPluginTest {

    @Test
    public void defaultNotesAreImportedOnce() throws Exception {
        AccountInfo2 user = SignedInUser.signIn();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

        // The second call also uses a fresh instance, so its false result reflects an import
        // already recorded outside that object.
        assertTrue(new DefaultNoteImportPlugin(user).importDefaultNotes(db));
        Note folder = NoteDatabaseUtils.queryNoteById(db, "00000011-0000-0000-0000-000000000000");
        assertNotNull(folder);
        assertEquals(0, folder.filterType);
        Note welcome = NoteDatabaseUtils.queryNoteById(db, "00000012-0000-0000-0000-000000000000");
        assertEquals(folder.noteId, welcome.parentId);
        // Bodies are read from NoteCacheManager by user id and note id, not from the row returned
        // by queryNoteById.
        assertTrue(NoteCacheManager.getInstance().getContentText(user.uid, welcome.noteId).contains("Welcome"));
        Note bookmark = NoteDatabaseUtils.queryNoteById(db, "00000013-0000-0000-0000-000000000000");
        assertEquals(1, bookmark.entryType);

        assertFalse(new DefaultNoteImportPlugin(user).importDefaultNotes(db));
    }

    @Test
    public void theFirstSyncOfANewAccountBringsThemIn() throws Exception {
        SignedInUser.signIn();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // the sync button's call: the pull reaches the account's version 3 (its fixed folders), then the defaults come in
        com.mx.garralia.note.sync.NoteSync.startSync(0L, true);
        // Passes as soon as the welcome note's fixed id is in the database; nothing else is
        // checked after the sync.
        SignedInUser.waitFor("the default notes", () -> NoteDatabaseUtils.queryNoteById(db, "00000012-0000-0000-0000-000000000000") != null);
    }
}
