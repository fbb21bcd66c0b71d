/*
 * Checks how NoteSharedActivity turns another app's SEND intent into a note for the signed-in
 * user. share() makes the intent explicit, builds the activity, waits for the share dialog, and
 * presses its Save button. It then polls the active notes until one has the expected title prefix.
 * body() waits until the note's body file exists and then reads its text. dialog() finds the
 * CollectShareFragment once its dialog has been created. The tests cover plain text, text with a
 * link, a picture stream, and a picture share with no stream.
 */
package com.mx.garralia.note.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.utils.NoteCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Text shared from another app (SEND text/plain to NoteSharedActivity) is saved as a note of the signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteSharedActivityTest {

    /** Another app's SEND to NoteSharedActivity, saved with the share dialog's Save button; answers the note whose title starts so. */
    private static Note share(Intent send, String title) throws Exception {
        // setClass keeps the action, type and extras and routes the intent to the activity under
        // test.
        send.setClass(RuntimeEnvironment.getApplication(), NoteSharedActivity.class);
        NoteSharedActivity activity = Robolectric.buildActivity(NoteSharedActivity.class, send).setup().get();
        // The dialog is not there straight after setup(), so it is polled for before its button is
        // used.
        SignedInUser.waitFor("the share dialog", () -> dialog(activity) != null);
        dialog(activity).getDialog().findViewById(R.id.toolbar_right_btn).performClick();

        // A list is used because the lambda cannot assign a local variable; it can only add to
        // this effectively final one.
        final List<Note> found = new ArrayList<>();
        SignedInUser.waitFor("the shared note", () -> {
            // The poll stops on the first pass that finds any match, and found.get(0) is the first
            // matching note in getActiveNotes order.
            for (Note note : NoteDbHelper.getActiveNotes(BrowserDatabase.getInstance().getCurrentDatabase(), 10))
                if (note.title.startsWith(title))
                    found.add(note);
            return !found.isEmpty();
        });
        // With an empty prefix, as in the picture test, startsWith("") is true for every title, so
        // the first active note is answered.
        return found.get(0);
    }

    private static String body(Note note) throws Exception {
        String userId = AccountManager.getInstance().getUserId();
        // The body file can appear later than the note's row, so its existence is awaited before
        // reading.
        SignedInUser.waitFor("the body", () -> NoteCacheManager.getInstance().noteFileExists(userId, note.noteId));
        return NoteCacheManager.getInstance().getContentText(userId, note.noteId);
    }

    @Test
    public void sharedTextBecomesANote() throws Exception {
        SignedInUser.signIn();
        Note note = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Remember the milk and the eggs"), "Remember the milk");
        // The title is the shared text's first 20 characters: "Remember the milk an" is
        // 8+1+3+1+4+1+2 = 20.
        assertEquals("Remember the milk an", note.title);
        assertTrue(body(note).contains("Remember the milk and the eggs"));
    }

    @Test
    public void aSharedLinkBecomesABookmark() throws Exception {
        SignedInUser.signIn();
        Note note = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Park opens http://news.example/a"), "Park opens");
        // The note's entryType is 1 and its summary holds only the URL taken from the text.
        assertEquals(1, note.entryType);
        assertEquals("http://news.example/a", note.summary);
    }

    @Test
    public void aSharedPictureIsKeptInANote() throws Exception {
        SignedInUser.signIn();
        File picture = File.createTempFile("shared", ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Note note = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)), "");
        String body = body(note);
        // The body is passed as the failure message, so a failing run shows what was stored.
        assertTrue(body, body.contains("<img") && body.contains("MXRES_"));
    }

    @Test
    public void aLinkInsideTheTextLeavesTheWordsBeforeItAsTitle() throws Exception {
        SignedInUser.signIn();
        Note note = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Park opens http://news.example/a at noon"), "Park opens");
        // Only "Park opens", without the trailing space, becomes the title; the link and the words
        // after it are left out of it.
        assertEquals("Park opens", note.title);
    }

    @Test
    public void aPictureShareWithoutAStreamEndsQuietly() throws Exception {
        SignedInUser.signIn();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        send.setClass(RuntimeEnvironment.getApplication(), NoteSharedActivity.class);
        NoteSharedActivity activity = Robolectric.buildActivity(NoteSharedActivity.class, send).setup().get();
        // Without an EXTRA_STREAM, setup() already leaves the activity finishing, and no share
        // dialog was ever created.
        assertTrue(activity.isFinishing());
        assertEquals(null, dialog(activity));
    }

    /**
     * Answers null until a CollectShareFragment has a created dialog, which lets share() use it as
     * a poll condition.
     */
    private static DialogFragment dialog(NoteSharedActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof CollectShareFragment && ((DialogFragment) fragment).getDialog() != null)
                return (DialogFragment) fragment;
        return null;
    }
}
