/*
 * Drives the search page of the browser home under Robolectric, with the browsing stub server
 * registered. Typing a prefix shows the server's suggestions, submitting it stores the word
 * through SearchKeywordDao, and the reopened page lists it under the history header. The second
 * test saves four words before the browser starts, puts text on the clipboard, and deletes one
 * history row, checking that only that word leaves the list. Both tests poll with
 * SignedInUser.waitFor and advance the main looper for delayed UI work.
 */
package com.mx.garralia.address;

import static com.mx.garralia.Fragments.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.address.contoller.MxSearchPageDialog;
import com.mx.garralia.address.search.SearchKeywordDao;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.note.SignedInUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.BrowsingServer;

/** The home's search bar: the server's suggestions while typing, and the search history kept and listed. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {

    /**
     * Taps the home search box and waits until the dialog fragment exists and has its view,
     * because its rows are read from that view. The fragment is looked up again on each poll since
     * it is added later.
     */
    private static MxSearchPageDialog openSearch(MxBrowserActivity activity) throws Exception {
        activity.findViewById(R.id.home_left_search_layout).performClick();
        SignedInUser.waitFor("the search page", () -> Fragments.find(activity, MxSearchPageDialog.class) != null
                && Fragments.find(activity, MxSearchPageDialog.class).getView() != null);
        return Fragments.find(activity, MxSearchPageDialog.class);
    }

    @Test
    public void typingShowsTheServersSuggestionsAndASubmittedWordIsKeptInTheHistory() throws Exception {
        BrowsingServer.register();
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity activity = controller.get();

        MxSearchPageDialog search = openSearch(activity);
        View page = search.getView();
        ((EditText) page.findViewById(R.id.address_input_et)).setText("weath");
        SignedInUser.waitFor("the server's suggestions", () -> texts(page).contains("weather tomorrow"));

        page.findViewById(R.id.address_url_copy_btn).performClick();  // "Go"
        // The keyword is saved later, so the recent keywords are polled for the exact typed word.
        SignedInUser.waitFor("the kept keyword", () -> {
            for (Suggestion s : SearchKeywordDao.getInstance().getRecentKeywords())
                if ("weath".equals(s.word))
                    return true;
            return false;
        });
        // the page closes once the keyboard is down, a moment after the search starts
        for (int i = 0; i < 100 && Fragments.find(activity, MxSearchPageDialog.class) != null; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNull(Fragments.find(activity, MxSearchPageDialog.class));

        // the page opened again lists the word under the history, with the launcher shortcut row below
        View again = openSearch(activity).getView();
        SignedInUser.waitFor("the history", () -> texts(again).contains("weath"));
        List<String> shown = texts(again);
        assertEquals(shown.indexOf("Search history") + 2, shown.indexOf("weath"));  // after the label and its "Clear"
        assertNotNull(again.findViewById(R.id.push_btn));
        // The activity goes through pause and stop before destroy, as a real close would take it.
        controller.pause().stop().destroy();
    }

    @Test
    public void aHistoryWordDeletedWhileACopiedTextIsOfferedLeavesTheListAndNoOtherRow() throws Exception {
        run.ProcessStart.useThisTestsApplication();  // the words are saved before the browser starts
        // Fresh databases make the four words below the only history, so rows left by earlier
        // tests do not disturb the row checks.
        run.ProcessStart.freshDatabases();
        BrowsingServer.register();
        for (String word : new String[] {"alpha", "beta", "gamma", "delta"}) {
            Suggestion s = new Suggestion();
            s.word = word;
            SearchKeywordDao.getInstance().saveKeyword(s);
        }
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity activity = controller.get();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText("copied words");

        View page = openSearch(activity).getView();
        SignedInUser.waitFor("the history under the copied text", () -> texts(page).contains("copied words")
                && texts(page).containsAll(Arrays.asList("alpha", "beta", "gamma", "delta")));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.search_recyclerview);
        List<String> before = texts(list);
        List<View> rows = new ArrayList<>();
        // Only history rows hold a delete icon, so the copied-text row and the headers are left
        // out.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.history_delete_iv) != null)
                rows.add(list.getChildAt(i));
        String deleted = texts(rows.get(1)).get(0);  // the second entry: the row above it is a history row too
        rows.get(1).findViewById(R.id.history_delete_iv).performClick();
        // Twenty 50 ms steps give the delete and the list's update one second of looper time.
        for (int i = 0; i < 20; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        // kept is the earlier list minus the first occurrence of the deleted word; every other
        // text, the copied text included, must still be shown.
        List<String> kept = new ArrayList<>(before);
        kept.remove(deleted);
        List<String> shown = texts(list);
        assertFalse(shown.contains(deleted));
        assertTrue(shown.containsAll(kept));
        controller.pause().stop().destroy();
    }
}
