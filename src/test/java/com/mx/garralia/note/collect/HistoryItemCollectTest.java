/*
 * Checks that tapping the collect button on a history row stores a note for the visited page. The
 * test clears the history table, records one visit, opens HistoryActivity and waits until the list
 * shows two items with row 1 bound, then clicks that row's collect button. The save does not
 * finish within the click, so a second poll scans up to ten active notes for the page title. It
 * then checks the note's entry type and that its summary holds the URL.
 */
package com.mx.garralia.note.collect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.history.HistoryActivity;
import com.mx.garralia.history.HistoryDb;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.note.db.NoteDbHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A history row's collect button saves the visited page as a bookmark note. */
@RunWith(RobolectricTestRunner.class)
public class HistoryItemCollectTest {

    @Before
    public void setUp() throws Exception {
        // Runs before the test body, ahead of any BrowserDatabase or activity use below.
        run.ProcessStart.useThisTestsApplication();
    }

    @Test
    public void aVisitedPageBecomesABookmarkNote() throws Exception {
        // Emptying the history table first makes the expected count exact: after one recorded
        // visit the test expects two adapter items, with the visit at position 1.
        BrowserDatabase.getInstance().getCurrentDatabase().delete("history", null, null);
        HistoryDb.recordVisit("http://news.example/a", "Lake festival");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.history_listview);
        // Waits for the bound view holder as well as the count, since
        // findViewHolderForAdapterPosition gives null until the RecyclerView has laid that row
        // out.
        SignedInUser.waitFor("the history row", () -> list.getAdapter().getItemCount() == 2
                && list.findViewHolderForAdapterPosition(1) != null);

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_collect_btn).performClick();
        final List<Note> found = new ArrayList<>();
        // The scan repeats on each poll; found only grows on a match, and the first non-empty
        // result ends the wait, so found.get(0) below is set.
        SignedInUser.waitFor("the bookmark note", () -> {
            for (Note note : NoteDbHelper.getActiveNotes(BrowserDatabase.getInstance().getCurrentDatabase(), 10))
                if ("Lake festival".equals(note.title))
                    found.add(note);
            return !found.isEmpty();
        });
        assertEquals(1, found.get(0).entryType);
        assertEquals("http://news.example/a", found.get(0).summary);
        // Drains whatever the click left queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
