/*
 * Checks how HistoryDb merges repeat visits into rows, using recordVisitAt with explicit
 * timestamps so the order and day of each visit are fixed. Each test reads the rows back with
 * getRecentHistory, which the assertions show is ordered by last visit, newest first. The first
 * test also trims the table through the static maxHistoryCount.
 */
package com.mx.garralia.history;

import static org.junit.Assert.assertEquals;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.history.HistoryDb.HistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryDbTest {

    @Test
    public void revisitTodayCountsOnOneRowAndTrimKeepsTheLatestVisits() {
        // the database stays open across tests in this JVM; start from an empty table
        BrowserDatabase.getInstance().getCurrentDatabase().delete("history", null, null);
        // The test reads the clock once and derives every timestamp from it, so the four visits
        // are one second apart: a at -3000 and -1000, b at -2000, c at now.
        long now = System.currentTimeMillis();
        HistoryDb.recordVisitAt("http://a.example/", "A", now - 3000);
        HistoryDb.recordVisitAt("http://b.example/", "B", now - 2000);
        HistoryDb.recordVisitAt("http://a.example/", "A", now - 1000);
        HistoryDb.recordVisitAt("http://c.example/", "C", now);

        List<HistoryItem> recent = HistoryDb.getRecentHistory();
        // Four visits to three addresses give three rows, because the second visit to a.example
        // counts on its existing row.
        assertEquals(3, recent.size());
        // Ordered by last visit, c (now) comes first, then a (now-1000), then b (now-2000), so a
        // sits at index 1 with two visits.
        assertEquals("http://a.example/", recent.get(1).url);
        assertEquals(2, recent.get(1).visits);

        int keep = HistoryDb.maxHistoryCount;
        // maxHistoryCount is static and shared by every test in the JVM, so the finally block
        // restores it even when trimming throws.
        HistoryDb.maxHistoryCount = 2;
        try {
            HistoryDb.trimOldRecords();
        } finally {
            HistoryDb.maxHistoryCount = keep;
        }
        recent = HistoryDb.getRecentHistory();
        // With a limit of 2, the trim drops b, whose last visit is the oldest, and leaves c then
        // a.
        assertEquals(2, recent.size());
        assertEquals("http://c.example/", recent.get(0).url);
        assertEquals("http://a.example/", recent.get(1).url);
    }

    @Test
    public void aVisitOnAnEarlierDayCountsOnThatDaysRowAndLeavesTodaysAlone() {
        BrowserDatabase.getInstance().getCurrentDatabase().delete("history", null, null);
        long now = System.currentTimeMillis();
        // 2 * 24 * 3600 is 172800, and the long factor makes the product 172,800,000 ms without
        // int overflow.
        long twoDaysAgo = now - 2 * 24 * 3600 * 1000L;
        HistoryDb.recordVisitAt("http://a.example/", "A", twoDaysAgo);
        HistoryDb.recordVisitAt("http://a.example/", "A", now);
        // This visit lands a second after the first one, two days back, so it must count on that
        // day's row even though today's row was written in between.
        HistoryDb.recordVisitAt("http://a.example/", "A", twoDaysAgo + 1000);

        List<HistoryItem> recent = HistoryDb.getRecentHistory();
        assertEquals(2, recent.size());
        // Today's row sorts first and still has one visit. The older row has two visits, and its
        // lastVisit moved to the later of its two timestamps.
        assertEquals(now, recent.get(0).lastVisit);
        assertEquals(1, recent.get(0).visits);
        assertEquals(twoDaysAgo + 1000, recent.get(1).lastVisit);
        assertEquals(2, recent.get(1).visits);
    }
}
