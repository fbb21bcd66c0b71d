/*
 * Checks that a signed-in user's note can be found by a keyword search once it has reached the
 * server, and that the keyword is kept as search history. The note is saved through the cache into
 * the database, a sync is started, and the test waits until data has loaded and the note's status
 * is 0. It then builds NoteSearchActivity, types the keyword and fires the keyboard's search
 * action. Finally it polls the fragments until an added result fragment's adapter holds an item.
 */
package com.mx.garralia.note.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A signed-in user's synced note is found by a server search from NoteSearchActivity; the keyword goes into the history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteSearchActivityTest {

    @Test
    public void aSyncedNoteIsFoundAndTheKeywordKept() throws Exception {
        SignedInUser.signIn();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String userId = AccountManager.getInstance().getUserId();
        Note note = Note.createNote(NoteUtils.getNoteOrDefaultFolder(db, null, true).noteId, "Camping", 0);
        NoteCacheManager.getInstance().saveCurrentNote(userId, note);
        NoteCacheManager.getInstance().saveTempContentBody(userId, "<p>pack the tent</p>", note.noteId);
        assertTrue(NoteCacheManager.getInstance().syncTempFiles(db, userId));
        // the sync button's call; the search page needs one finished sync
        NoteSync.startSync(0L, true);
        // Status 0 is read as "uploaded"; the search does not start until the note has that status
        // and NoteUtils reports data loaded.
        SignedInUser.waitFor("the note uploaded", () -> NoteUtils.isDataLoaded()
                && NoteDatabaseUtils.queryNoteById(db, note.noteId).status == 0);

        NoteSearchActivity activity = Robolectric.buildActivity(NoteSearchActivity.class).setup().get();
        EditText field = (EditText) activity.findViewById(R.id.address_input_et);
        field.setText("tent");
        // Calling onEditorAction with IME_ACTION_SEARCH follows the same path as pressing search
        // on the soft keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        SignedInUser.waitFor("a search result", () -> {
            // Only an added NoteSearchResultFragment counts; the poll answers false until one
            // exists and has at least one item.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (fragment instanceof NoteSearchResultFragment && fragment.isAdded())
                    return ((NoteSearchResultFragment) fragment).getListAdapter().getItemCount() > 0;
            return false;
        });
        // Only one search was made, so the history's first entry must be that keyword.
        assertEquals("tent", NoteSearchHelper.getSearchHistory(activity).get(0));
    }
}
