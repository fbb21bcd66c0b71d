/*
 * Tests CollectHelper against the browser's own database after SignedInUser.startApp has run the
 * app's start-up steps. Each test builds a Note in the default folder, runs a collector with a
 * main-looper Handler that records each message's arg1, and uses waitFor, which idles the looper,
 * until a result arrives. The tests then check the saved link, the cached read-mode body, or that
 * a save started from CollectEditFragment still completes after the screen is closed.
 */
package com.mx.garralia.note.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.collect.ui.CollectEditFragment;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The current page collected as a bookmark (as CollectEditFragment does with the quick-access switch on) and as read-mode content. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CollectHelperTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of startApp.
        run.ProcessStart.useThisTestsApplication();
    }

    @Test
    public void aBookmarkWithQuickAccessIsListedAsShortcut() throws Exception {
        SignedInUser.startApp();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // The note is created in the folder that getNoteOrDefaultFolder returns when no folder is
        // given.
        Note page = Note.createNote(NoteUtils.getNoteOrDefaultFolder(db, null, true).noteId, "Example page", 0);
        page.summary = "http://a.example/page";
        page.entryType = 1;
        final List<Integer> results = new ArrayList<>();
        // The handler runs on the main looper, so handleMessage fills results only when waitFor
        // idles that looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.arg1);
            }
        };
        // With the handler, database and auto-save set, execute() starts the save, and its result
        // comes back as a message to the handler.
        CollectHelper.createCollector(page).setHandler(handler).setDatabase(db).setAutoSave(true).execute();
        SignedInUser.waitFor("the collect result", () -> !results.isEmpty());
        // The first result's arg1 must be 256, and exactly one link must be stored, carrying the
        // page's URL.
        assertEquals(256, (int) results.get(0));
        List<Note> links = LinkDbHelper.getLinks(db);
        assertEquals(1, links.size());
        assertEquals("http://a.example/page", links.get(0).summary);
    }

    @Test
    public void thePagesReadModeContentIsKeptAsTheNotesBody() throws Exception {
        SignedInUser.startApp();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Note page = Note.createNote(NoteUtils.getNoteOrDefaultFolder(db, null, true).noteId, "A page", 0);
        page.summary = "http://a.example/page";
        page.entryType = 2;
        final List<Integer> results = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.arg1);
            }
        };
        // the page's read-mode script answered with its body (JsReadMode.getReadBodyHtml, as CollectChooseFragment hands it on)
        CollectHelper.createCollector(page).setHandler(handler).setDatabase(db).setAutoSave(true)
                .executeForContent("<h1>A page</h1><p>The body of the page</p>");
        SignedInUser.waitFor("the collect result", () -> !results.isEmpty());
        assertEquals(256, (int) results.get(0));
        // The body is looked up in NoteCacheManager by the current user's id and the note's id.
        String body = NoteCacheManager.getInstance().getContentText(AccountManager.getInstance().getUserId(), page.noteId);
        // The assertion message is the body itself, so a failure shows what was stored.
        assertTrue(body, body.contains("<p>The body of the page</p>"));
    }

    @Test
    public void aSaveEndingAfterTheEditScreenWasCancelledKeepsTheBookmark() throws Exception {
        SignedInUser.startApp();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Note page = Note.createNote(NoteUtils.getNoteOrDefaultFolder(db, null, true).noteId, "Example page", 0);
        page.summary = "http://a.example/page";
        page.entryType = 1;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CollectEditFragment edit = new CollectEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("note", page);
        edit.setArguments(args);
        // The note travels to the edit screen as the "note" argument.
        edit.show(activity.getSupportFragmentManager(), "160");
        shadowOf(Looper.getMainLooper()).idle();
        // Done starts the save; Cancel closes the screen before its result comes back
        edit.getToolbar().getRightMenu().performClick();
        edit.getToolbar().getNavigationView().performClick();
        // Runs the dismiss transaction now, so the screen is closed while the save is still
        // running.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The note's row appears once the save has written it.
        SignedInUser.waitFor("the bookmark saved", () -> NoteDatabaseUtils.queryNoteById(db, page.noteId) != null);
        // The 200 ms sleep gives the save time to post its result before the idle delivers that
        // result to the closed screen.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();  // the save's result reaches the closed screen
        // Delivering the result to the closed screen must not remove the saved note.
        assertNotNull(NoteDatabaseUtils.queryNoteById(db, page.noteId));
    }
}
