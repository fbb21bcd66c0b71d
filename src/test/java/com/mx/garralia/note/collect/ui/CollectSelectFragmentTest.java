/*
 * Drives CollectSelectFragment, the select dialog, as the browser's menus would, for two kinds of
 * collected content. The save helper adds the page URL and title to the caller's arguments and
 * shows the dialog through CollectDialogHelper. It then waits for the fragment under tag "176",
 * taps the toolbar's right button and polls up to ten active notes for one whose title matches and
 * whose body file exists. The body helper reads that stored body for the current user id. The
 * image test starts the stub servers first, so the image URL has something to answer it.
 */
package com.mx.garralia.note.collect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.collect.CollectDialogHelper;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.utils.NoteCacheManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.QuickDialServer;
import stubs.server.Server;

/** Selected text and an image of a page saved into notes, with the arguments the page's menus give the select dialog. */
@RunWith(RobolectricTestRunner.class)
public class CollectSelectFragmentTest {

    @Before
    public void setUp() throws Exception {
        run.ProcessStart.useThisTestsApplication();
    }

    /** Shows the dialog as the browser does, taps Save and answers the saved note. */
    private static Note save(Bundle args, String title) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // web_url and web_title are added here, so callers set only the collect type and its
        // content; the title is also what the note search below matches on.
        args.putString("web_url", "http://a.example/page");
        args.putString("web_title", title);
        CollectDialogHelper.showSelectDialog(activity, args);
        // The dialog is not attached at once, so the fragment is looked up by its tag only after
        // the wait has seen it.
        SignedInUser.waitFor("the select dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("176") != null);
        CollectSelectFragment dialog = (CollectSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("176");
        dialog.getDialog().findViewById(R.id.toolbar_right_btn).performClick();
        // Read once before polling; the same user id locates the note body file in the cache.
        String userId = AccountManager.getInstance().getUserId();
        final List<Note> found = new ArrayList<>();
        // Requiring the body file as well as the title lets the wait pass only once the content is
        // written, so body() then has a file to read.
        SignedInUser.waitFor("the saved note", () -> {
            for (Note note : NoteDbHelper.getActiveNotes(BrowserDatabase.getInstance().getCurrentDatabase(), 10))
                if (title.equals(note.title) && NoteCacheManager.getInstance().noteFileExists(userId, note.noteId))
                    found.add(note);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static String body(Note note) {
        return NoteCacheManager.getInstance().getContentText(AccountManager.getInstance().getUserId(), note.noteId);
    }

    @Test
    public void selectedTextIsSavedWithThePagesAddress() throws Exception {
        Bundle args = new Bundle();
        // Collect type 3 with key_collect_content is the selected-text case; the test expects that
        // text as the body and the page URL as the summary.
        args.putInt("key_collect_type", 3);
        args.putString("key_collect_content", "The park opens at nine.");
        Note note = save(args, "Park times");
        assertEquals("The park opens at nine.", body(note));
        assertEquals("http://a.example/page", note.summary);
    }

    @Test
    public void anImageIsDownloadedIntoTheNote() throws Exception {
        // The stub servers must be running before save(), because the note appears only once its
        // body file exists, and that body needs the image from key_image_url.
        Server.start();
        QuickDialServer.register();
        Bundle args = new Bundle();
        args.putInt("key_collect_type", 6);
        args.putString("key_image_url", "http://icons.example/png/trip.example.png");
        String body = body(save(args, "Trip picture"));
        // Expects both an img tag and an MXRES_ marker in the stored body; the body itself is the
        // failure message, so a mismatch shows what was stored.
        assertTrue(body, body.contains("<img") && body.contains("MXRES_"));
    }
}
