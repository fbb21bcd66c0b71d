package com.mx.garralia.note.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.utils.NoteCacheManager;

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

    @Test
    public void sharedTextBecomesANote() throws Exception {
        SignedInUser.signIn();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(RuntimeEnvironment.getApplication(), NoteSharedActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "Remember the milk and the eggs");
        NoteSharedActivity activity = Robolectric.buildActivity(NoteSharedActivity.class, send).setup().get();
        SignedInUser.waitFor("the share dialog", () -> dialog(activity) != null);
        dialog(activity).getDialog().findViewById(R.id.toolbar_right_btn).performClick();

        final List<Note> found = new ArrayList<>();
        SignedInUser.waitFor("the shared note", () -> {
            for (Note note : NoteDbHelper.getActiveNotes(BrowserDatabase.getInstance().getCurrentDatabase(), 10))
                if (note.title.startsWith("Remember the milk"))
                    found.add(note);
            return !found.isEmpty();
        });
        assertEquals("Remember the milk an", found.get(0).title);
        String userId = AccountManager.getInstance().getUserId();
        SignedInUser.waitFor("the body", () -> NoteCacheManager.getInstance().noteFileExists(userId, found.get(0).noteId));
        assertTrue(NoteCacheManager.getInstance().getContentText(userId, found.get(0).noteId).contains("Remember the milk and the eggs"));
    }

    private static DialogFragment dialog(NoteSharedActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof CollectShareFragment && ((DialogFragment) fragment).getDialog() != null)
                return (DialogFragment) fragment;
        return null;
    }
}
