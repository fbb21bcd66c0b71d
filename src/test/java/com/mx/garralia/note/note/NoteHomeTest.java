/*
 * Checks that NoteActivity, opened with an "open_fragment_type" extra, lists a note saved the way
 * the editor saves it. open() starts the app and creates a note in the default folder. It writes
 * the note and its body to NoteCacheManager, moves them into the database with syncTempFiles, and
 * only then builds the activity and returns its decor view. Each test polls that view tree through
 * SignedInUser.waitFor until the expected texts or views appear. The swipe test then drives the
 * row's scroll animation by hand.
 */
package com.mx.garralia.note.note;

import static com.mx.garralia.Fragments.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.widget.masklayout.MaskLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The notes home (NoteActivity type 128) and the recent notes list (192) show a note just kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteHomeTest {

    /**
     * Builds the note before the activity, so the note is already in the database when setup()
     * runs the activity's lifecycle and its first list load can find it.
     */
    private static View open(int type) {
        SignedInUser.startApp();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String userId = AccountManager.getInstance().getUserId();
        // The folder answered by getNoteOrDefaultFolder only supplies the parent id for the new
        // note.
        Note note = Note.createNote(NoteUtils.getNoteOrDefaultFolder(db, null, true).noteId, "Packing list", 0);
        NoteCacheManager.getInstance().saveCurrentNote(userId, note);
        NoteCacheManager.getInstance().saveTempContentBody(userId, "<p>tent, stove</p>", note.noteId);
        // syncTempFiles answers true on success, so a failed move stops the test here rather than
        // as a confusing wait timeout later.
        assertTrue(NoteCacheManager.getInstance().syncTempFiles(db, userId));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("open_fragment_type", type);
        // setup() takes the activity through create, start and resume; the decor view is the root
        // that texts() and findViewById search.
        return Robolectric.buildActivity(NoteActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    @Test
    public void theHomeShowsTheLatestNoteAndTheFolderShortcutAndTrashEntries() throws Exception {
        // Type 128 is the home page, which must show the note's title beside the three fixed
        // entries.
        View home = open(128);
        SignedInUser.waitFor("the home's lists", () -> texts(home).containsAll(
                java.util.Arrays.asList("Packing list", "Folders", "Quick access", "Trash")));
    }

    @Test
    public void aSignedInUsersFolderNotYetUploadedShowsTheUploadFlag() throws Exception {
        // Signs in rather than only starting the app, because the upload flag is checked for a
        // signed-in user's folder.
        SignedInUser.signIn();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // The folder is written straight into the local database and no sync runs, so it has never
        // been uploaded.
        assertTrue(com.mx.garralia.note.db.NoteDatabaseUtils.insertNote(db, Note.createFolderDefault("00000001-0000-0000-0000-000000000000", "Travel", 0)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("open_fragment_type", 64);
        View folders = Robolectric.buildActivity(NoteActivity.class, intent).setup().get().getWindow().getDecorView();
        // Both conditions are checked in one poll, so the flag is only tested once the folder's
        // row exists.
        SignedInUser.waitFor("the folder with its flag", () -> texts(folders).contains("Travel")
                && folders.findViewById(com.mx.garralia.R.id.note_flag_iv).isShown());
    }

    @Test
    public void theRecentListShowsTheNote() throws Exception {
        View recent = open(192);
        SignedInUser.waitFor("the recent list", () -> texts(recent).contains("Packing list"));
    }

    @Test
    public void aNoteRowCoversItsSwipeActionsUntilItIsSwipedOpen() throws Exception {
        View recent = open(192);
        SignedInUser.waitFor("the recent list", () -> texts(recent).contains("Packing list"));
        // The row's visible surface, the delete button, and the delete button's parent, which
        // holds the swipe actions.
        View surface = recent.findViewById(com.mx.garralia.R.id.note_info_container);
        View delete = recent.findViewById(com.mx.garralia.R.id.note_del_btn);
        View actions = (View) delete.getParent();
        // closed: the opaque row lies over the actions
        assertEquals(PixelFormat.OPAQUE, surface.getBackground().getOpacity());
        // The surface spans the actions horizontally, so it covers them completely.
        assertTrue(surface.getLeft() <= actions.getLeft() && surface.getRight() >= actions.getRight());
        // A non-zero width shows the delete button is laid out and hidden by covering, not
        // collapsed.
        assertTrue(delete.getWidth() > 0);

        MaskLayout row = (MaskLayout) recent.findViewById(com.mx.garralia.R.id.swipe);
        // open() only starts the slide; the position changes as computeScroll advances it.
        row.open();
        // Twenty steps of 50 ms each give the row one second of main-looper time to finish
        // sliding.
        for (int frame = 0; frame < 20; frame++) {  // the row slides as frames are drawn (Robolectric draws none)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            row.computeScroll();
        }
        // The surface's right edge now lies at or left of the actions, so they are fully
        // uncovered.
        assertTrue(surface.getRight() <= actions.getLeft());
    }
}
