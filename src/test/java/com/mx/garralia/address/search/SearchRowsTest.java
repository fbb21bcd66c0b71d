package com.mx.garralia.address.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.address.contoller.MxSearchPageDialog.SearchState;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.history.HistoryDb;
import com.mx.garralia.note.SignedInUser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BrowsingServer;

/** The rows of the search page while typing: the engine's words under one header, the visited pages under another. */
@RunWith(RobolectricTestRunner.class)
public class SearchRowsTest {

    @Before
    public void setUp() throws Exception {
        run.ProcessStart.useThisTestsApplication();  // the code reaches the Application through ApplicationHolder
        BrowsingServer.register();
    }

    @After
    public void tearDown() {
        // the apps catalogue this test's lookup chose (the local store, outside any start) is not the next test's
        org.robolectric.util.ReflectionHelpers.setStaticField(com.mx.garralia.quickdial.applications.repo.AppRepoDelegate.class, "instance", null);
    }

    @Test
    public void theEngineWordsHeaderComesFirstThenTheVisitedPagesUnderTheirOwnHeader() throws Exception {
        HistoryDb.recordVisit("http://weather.example/forecast/today", "Weather today");
        SearchDataProvider data = new SearchDataProvider();
        List<Suggestion> visited = data.queryVisitHistory("weath");
        SignedInUser.waitFor("the engine's words", () -> data.hasSuggestions("weath"));

        assertEquals(1, visited.size());
        assertFalse(data.hasApplications("weath"));
        // row 0: the engine's words (one row holding them all); row 1: the visited pages' header; row 2: the page
        assertEquals(3, data.getItemCount(SearchState.SEARCH, "weath"));
        assertEquals(1, data.getItemViewType(SearchState.SEARCH, 0, "weath"));
        assertEquals(2, data.getItemViewType(SearchState.SEARCH, 1, "weath"));
        assertNull(data.getItem(SearchState.SEARCH, 1, "weath"));
        assertEquals(visited.get(0), data.getItem(SearchState.SEARCH, 2, "weath"));
        assertTrue(data.isLastItem(SearchState.SEARCH, 2, "weath"));
    }
}
