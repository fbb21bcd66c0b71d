/*
 * Checks that setting a note as a favourite adds it to the quick-access links and unsetting it
 * removes it again. A note is saved into the default folder and read back from the database.
 * toggle() then calls updateLinkAsync and polls NoteUtils.hasFileId until it matches the wanted
 * state. After each toggle, LinkDbHelper's list must hold exactly that note, or nothing.
 */
package com.mx.garralia.note.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Quick access: a note set as favourite shows in the shortcut list, and leaves it when unset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteUtilsTest {

    /** The result reaches the callback only through an activity, so the note itself is watched. */
    private static void toggle(Note note, boolean on) throws Exception {
        // The callback argument is null; the outcome is read through hasFileId instead.
        NoteUtils.updateLinkAsync(note, on, null);
        // toggle() returns only once hasFileId answers the wanted state, so the checks that follow
        // see the finished change.
        SignedInUser.waitFor("link change", () -> NoteUtils.hasFileId(note) == on);
    }

    @Test
    public void aFavouriteNoteIsListedAsShortcut() throws Exception {
        SignedInUser.signIn();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Note folder = NoteUtils.getNoteOrDefaultFolder(db, null, true);
        Note note = Note.createNote(folder.noteId, "Timetable", 0);
        assertTrue(NoteDbHelper.saveNote(db, note));
        // The note is re-read from the database so that it carries its stored fields before it is
        // linked.
        note = NoteDatabaseUtils.queryNoteById(db, note.noteId);

        toggle(note, true);
        assertTrue(NoteUtils.hasFileId(note));
        List<Note> links = LinkDbHelper.getLinks(db);
        // Exactly one link exists, and it is the note that was just set.
        assertEquals(1, links.size());
        assertEquals(note.noteId, links.get(0).noteId);

        toggle(note, false);
        assertFalse(NoteUtils.hasFileId(note));
        assertTrue(LinkDbHelper.getLinks(db).isEmpty());
    }
}
