/*
 * Checks that the auto-sync task set up at launch uploads a new note when it runs. Before each
 * test the process start runs with this test's application, after which NoteAutoSync holds a
 * syncTask. The test signs in, reports an active Wi-Fi connection, saves a note through the cache
 * into the database, runs the task once on the test thread, and waits for the note's status to
 * become 0.
 */
package com.mx.garralia.note.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteUtils;

import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The browser's launch (MxBrowser) starts the notes' auto sync; each tick syncs the signed-in user's notes. */
@RunWith(RobolectricTestRunner.class)
public class NoteAutoSyncTest {

    @Before
    public void setUp() throws Exception {
        // Runs the process start with this test's application, so launch-time setup, including the
        // task checked below, has already happened.
        run.ProcessStart.useThisTestsApplication();
    }

    @Test
    public void theTickStartedAtLaunchSyncsANewNote() throws Exception {
        // Reads the task straight from the field, so the test can run a single tick without
        // waiting for a timer.
        TimerTask tick = NoteAutoSync.getInstance().syncTask;
        assertNotNull(tick);
        SignedInUser.signIn();
        // on Wi-Fi: the default setting syncs on Wi-Fi only
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The note is saved only after sign-in and the network setting, so the tick sees both a
        // user and Wi-Fi.
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String userId = AccountManager.getInstance().getUserId();
        Note note = Note.createNote(NoteUtils.getNoteOrDefaultFolder(db, null, true).noteId, "Shopping", 0);
        NoteCacheManager.getInstance().saveCurrentNote(userId, note);
        NoteCacheManager.getInstance().saveTempContentBody(userId, "<p>bread</p>", note.noteId);
        assertTrue(NoteCacheManager.getInstance().syncTempFiles(db, userId));

        // Runs one tick directly on the test thread.
        tick.run();
        // Status 0 is read as "uploaded"; the wait ends once the tick's sync has stored that
        // status.
        SignedInUser.waitFor("the note uploaded", () -> NoteDatabaseUtils.queryNoteById(db, note.noteId).status == 0);
    }
}
