/*
 * Checks the round trip of a signed-in user's notes through the notes server, using a NoteSync
 * built and started fresh before each test. saveAsEditor pushes a note through the cache into the
 * database the way the editor does. The tests push with pushNewDataToServer and then imitate
 * another device by clearing local rows, body files or the local version. They pull with
 * pullServerData and fetch bodies separately with NotePullData.downloadNote. The cases are a plain
 * round trip, a body spanning several blocks, an edit made on a stale copy that yields a conflict
 * pair, and a truncated bookmark file that must leave local bookmarks untouched.
 */
package com.mx.garralia.note.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.importer.BookmarkSync;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Notes of a signed-in user go up to the notes server and come back on another device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteSyncTest {
    private SQLiteDatabase db;
    private NoteSync sync;
    private String userId;

    @Before
    public void signInAndStartSync() throws Exception {
        AccountInfo2 user = SignedInUser.signIn();
        db = BrowserDatabase.getInstance().getCurrentDatabase();
        sync = new NoteSync(db, user);
        // The user id is read from the sync after startSync, so every test uses the id that the
        // sync itself works with.
        sync.startSync();
        userId = sync.getUserId();
    }

    /** Saves a note as the editor does: the current note and its body go to the cache, then into the database. */
    private static Note saveAsEditor(SQLiteDatabase db, String userId, Note note, String body) {
        NoteCacheManager.getInstance().saveCurrentNote(userId, note);
        NoteCacheManager.getInstance().saveTempContentBody(userId, body, note.noteId);
        assertTrue(NoteCacheManager.getInstance().syncTempFiles(db, userId));
        // Answers the stored row rather than the argument, so fields set while saving, such as
        // filterType, can be checked.
        return NoteDatabaseUtils.queryNoteById(db, note.noteId);
    }

    @Test
    public void aNoteGoesUpAndComesBackOnAnotherDevice() throws Exception {
        Note folder = NoteUtils.getNoteOrDefaultFolder(db, null, true);
        // The default folder has filterType 0 and a saved note has filterType 1.
        assertEquals(0, folder.filterType);
        Note note = saveAsEditor(db, userId, Note.createNote(folder.noteId, "Trip plan", 0), "<p>pack the tent</p>");
        assertNotNull(note);
        assertEquals(1, note.filterType);

        assertTrue(sync.pushNewDataToServer());

        // another device: nothing local, nothing pulled yet
        NoteDatabaseUtils.deleteAllNotes(db);
        NoteCacheManager.getInstance().deleteNoteFile(userId, note.noteId);
        sync.setLocalVersion(0);
        assertNull(NoteDatabaseUtils.queryNoteById(db, note.noteId));

        // The pull restores the note's row only; its body is fetched separately with downloadNote
        // below.
        sync.pullServerData();
        Note back = NoteDatabaseUtils.queryNoteById(db, note.noteId);
        assertNotNull(back);
        assertEquals("Trip plan", back.title);
        assertEquals(folder.noteId, back.parentId);
        SyncBlock body = new NotePullData(sync, db, userId).downloadNote(back, true);
        // The block's result is passed as the failure message.
        assertTrue(String.valueOf(body.getResult()), body.isSuccess());
        assertEquals("<p>pack the tent</p>", NoteCacheManager.getInstance().getContentText(userId, note.noteId));
    }

    @Test
    public void aBodyLargerThanOneBlockGoesUpAndComesBackWhole() throws Exception {
        StringBuilder text = new StringBuilder();
        // The loop stops once the text reaches 150 * 1024 = 153600 ASCII characters, which is the
        // same number of UTF-8 bytes: two full 65536-byte blocks and one partial block.
        for (int i = 0; text.length() < 150 * 1024; i++)  // the server takes 64 KB blocks: three of them
            text.append("<p>line ").append(i).append("</p>");
        String body = text.toString();
        Note note = saveAsEditor(db, userId, Note.createNote(NoteUtils.getNoteOrDefaultFolder(db, null, true).noteId, "Long list", 0), body);
        assertTrue(sync.pushNewDataToServer());

        // Only the body file is removed; the row stays, so downloadNote can fetch the body by it.
        NoteCacheManager.getInstance().deleteNoteFile(userId, note.noteId);
        SyncBlock back = new NotePullData(sync, db, userId).downloadNote(NoteDatabaseUtils.queryNoteById(db, note.noteId), true);
        assertTrue(String.valueOf(back.getResult()), back.isSuccess());
        assertEquals(body, NoteCacheManager.getInstance().getContentText(userId, note.noteId));
    }

    @Test
    public void aNoteEditedOnTwoDevicesKeepsAConflictCopy() throws Exception {
        Note folder = NoteUtils.getNoteOrDefaultFolder(db, null, true);
        Note note = saveAsEditor(db, userId, Note.createNote(folder.noteId, "Trip plan", 0), "<p>pack the tent</p>");
        assertTrue(sync.pushNewDataToServer());
        // The row and the local version as they stand after the first push, which is the state
        // this device last saw.
        Note seen = NoteDatabaseUtils.queryNoteById(db, note.noteId);
        int seenVersion = sync.getLocalVersion();

        // another device changes the body on the server
        saveAsEditor(db, userId, NoteDatabaseUtils.queryNoteById(db, note.noteId), "<p>pack the stove</p>");
        assertTrue(sync.pushNewDataToServer());
        // this device had not seen that change when it edited the note
        NoteDatabaseUtils.replaceNote(db, seen);
        sync.setLocalVersion(seenVersion);
        saveAsEditor(db, userId, seen, "<p>pack the tarp</p>");

        // The pull meets a server change to a note that also has an unsynced local edit.
        sync.pullServerData();
        Note source = NoteDatabaseUtils.queryNoteById(db, note.noteId);
        // The source note gets conflictType 3 and points through conflictSrcId to a copy with
        // conflictType 4; the copy keeps the local "tarp" body.
        assertEquals(3, source.conflictType);
        Note copy = NoteDatabaseUtils.queryNoteById(db, source.conflictSrcId);
        assertEquals(4, copy.conflictType);
        assertEquals("<p>pack the tarp</p>", NoteCacheManager.getInstance().getContentText(userId, copy.noteId));
        // Downloading the source's body brings back the server's "stove" version.
        assertTrue(new NotePullData(sync, db, userId).downloadNote(source, true).isSuccess());
        assertEquals("<p>pack the stove</p>", NoteCacheManager.getInstance().getContentText(userId, note.noteId));
    }

    @Test
    public void aBookmarkDownloadCutOffPartwayKeepsTheBookmarksThere() throws Exception {
        // One local bookmark ensures there is a non-zero count that must survive the failed
        // import.
        ContentValues old = new ContentValues();
        old.put("title", "Weather");
        old.put("url", "http://weather.example/");
        db.insert("bookmark", null, old);
        long bookmarks = DatabaseUtils.queryNumEntries(db, "bookmark");
        // the server's bookmark file ends in the middle of an entry
        File store = new File(System.getProperty("server.dir", "target/server"), "notes/" + userId);
        store.mkdirs();
        Files.write(new File(store, "bookmarks.xml").toPath(),
                "<favorites><e t=\"Lake guide\" u=\"http://lake.example/\"/><e t=\"Tra".getBytes(StandardCharsets.UTF_8));

        assertFalse(new BookmarkSync(sync.getCurrentUser(), db).downloadAndImport());
        // The count is unchanged, so not even the complete first entry was imported.
        assertEquals(bookmarks, DatabaseUtils.queryNumEntries(db, "bookmark"));
    }
}
