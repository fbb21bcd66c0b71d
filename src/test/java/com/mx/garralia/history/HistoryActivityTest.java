/*
 * Tests the history screen against the shared browser database. Each test clears the history
 * table, records visits and opens the activity, then polls with short sleeps and main-looper idles
 * until the adapter reaches the expected count. The first test taps a row through its ripple view
 * and expects the browser to start with that URL. The second types a search word, checks that the
 * match is highlighted, and checks that the row's delete button removes the entry from the
 * database.
 */
package com.mx.garralia.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SearchEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Test
    public void tappingARowOpensItsPageInTheBrowser() throws Exception {
        // the database stays open across tests in this JVM; start from an empty table
        BrowserDatabase.getInstance().getCurrentDatabase().delete("history", null, null);
        HistoryDb.recordVisit("http://news.example/a", "News");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.history_listview);
        // One visit yields two adapter items; the visit's row is read at position 1. The loop
        // waits up to 100 rounds of 20 ms.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getItemCount());
        // Another 100 ms of looper time lets the RecyclerView bind and lay out its view holders
        // before one is looked up by position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        RippleView row = (RippleView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.history_info_container);
        // The tap goes through the ripple view, and the page opens only after its animation; 2
        // seconds of looper time let it run out and fire the click.
        row.startRipple(1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://news.example/a", opened.getStringExtra("url"));
    }

    @Test
    public void aSearchWordShowsTheMatchingRowHighlightedAndItsDeleteRemovesIt() throws Exception {
        BrowserDatabase.getInstance().getCurrentDatabase().delete("history", null, null);
        HistoryDb.recordVisit("http://news.example/a", "News");
        HistoryDb.recordVisit("http://shop.example/", "Shop deals");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.history_listview);

        ((SearchEditText) activity.findViewById(R.id.search_hset)).getEditText().setText("shop");
        // Waits until exactly one item remains; of the two visits, only the second has "shop" in
        // its address and title.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        Spanned title = (Spanned) ((TextView) row.findViewById(R.id.history_title)).getText();
        // Exactly one background-color span must cover the match, and it covers "Shop" with a
        // capital S for the query "shop", so matching ignores case while the highlight keeps the
        // title's own text.
        BackgroundColorSpan[] marks = title.getSpans(0, title.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("Shop", title.subSequence(title.getSpanStart(marks[0]), title.getSpanEnd(marks[0])).toString());

        row.findViewById(R.id.del_history_btn).performClick();
        // Deletion does not take effect at once: the loop waits up to 2 seconds (100 × 20 ms)
        // until nothing matches "shop", and the news visit must remain.
        for (int i = 0; i < 100 && HistoryDb.searchHistory("shop").size() > 0; i++)
            Thread.sleep(20);
        assertEquals(0, HistoryDb.searchHistory("shop").size());
        assertEquals(1, HistoryDb.searchHistory("news").size());
    }
}
