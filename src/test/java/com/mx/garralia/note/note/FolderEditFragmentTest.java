/*
 * Opens NoteActivity with the folder-editing fragment for a new folder under the root, types a
 * title, flips the quick-access switch and taps toolbar item 1. The save does not finish at once,
 * so the test polls LinkDbHelper's links until one titled Recipes appears and checks that its
 * filterType is 0. The link helper returns the first link with a matching title, or null.
 */
package com.mx.garralia.note.note;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.LinkDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new folder (NoteActivity type 96, as NoteLauncher.openNoteFolder opens it) made with the quick-access switch on. */
@RunWith(RobolectricTestRunner.class)
public class FolderEditFragmentTest {

    @Before
    public void setUp() throws Exception {
        run.ProcessStart.useThisTestsApplication();
    }

    @Test
    public void aFolderMadeWithQuickAccessOnIsListedAsShortcut() throws Exception {
        // The root id as parent_note_id places the new folder at the top level.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class).putExtra("open_fragment_type", 96)
                .putExtra("edit_mode", 16).putExtra("parent_note_id", "00000001-0000-0000-0000-000000000000");
        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        // The fragment may not be on top when setup returns, so the page is fetched only once the
        // wait sees it on NoteActivity's stack.
        SignedInUser.waitFor("the folder page", () -> activity.getStackTopFragment() instanceof FolderEditFragment);
        FolderEditFragment page = (FolderEditFragment) activity.getStackTopFragment();
        ((EditText) activity.findViewById(R.id.folder_title_edittext_id)).setText("Recipes");
        // Clicking the switch before the save is what turns quick access on for this folder.
        activity.findViewById(R.id.link_switch_id).performClick();
        // Toolbar item 1 starts the save that the test then waits on.
        page.onToolbarItemClick(1, null);

        SignedInUser.waitFor("the shortcut", () -> link("Recipes") != null);
        assertEquals(0, link("Recipes").filterType);
    }

    /** The shortcut to the note of that title (the database stays open across tests in this JVM). */
    private static Note link(String title) {
        // Because the database outlives each test, a Recipes link left by an earlier test in the
        // same JVM would also match; the first match is returned.
        for (Note note : LinkDbHelper.getLinks(BrowserDatabase.getInstance().getCurrentDatabase()))
            if (title.equals(note.title))
                return note;
        return null;
    }
}
