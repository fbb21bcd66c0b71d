/*
 * Checks that the search page's push button asks the launcher for exactly one "Search" shortcut,
 * and that the shortcut opens the search page. The test builds the browser and taps the home
 * search box, and openSearch polls until the search dialog's button exists. It taps that button
 * twice, then counts the add-shortcut broadcasts through installs(). Finally it builds a second
 * browser from the shortcut's intent and looks for the search dialog fragment in it.
 */
package com.mx.garralia.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.address.contoller.MxSearchPageDialog;
import com.mx.garralia.note.SignedInUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The search page's "Add Search to home screen": the launcher is asked once for a shortcut that opens the search page. */
@RunWith(RobolectricTestRunner.class)
public class SearchShortcutTest {

    /**
     * Runs before each test, so the application binding is in place before any activity is built.
     */
    @Before
    public void setUp() throws Exception {
        run.ProcessStart.useThisTestsApplication();  // the code reaches the Application through ApplicationHolder
    }

    /**
     * Keeps, in send order, only the recorded broadcasts whose action is the add-shortcut action,
     * so other broadcasts the app sends do not change the count.
     */
    private static List<Intent> installs() {
        List<Intent> result = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (ShortcutUtils.ACTION_ADD_SHORTCUT.equals(sent.getAction()))
                result.add(sent);
        return result;
    }

    /**
     * Polling is needed because the dialog, its view and its push button appear after the click.
     * The fragment is looked up afresh each time because it may not exist yet when polling starts.
     */
    private static MxSearchPageDialog openSearch(MxBrowserActivity activity) throws Exception {
        activity.findViewById(R.id.home_left_search_layout).performClick();
        SignedInUser.waitFor("the search page", () -> Fragments.find(activity, MxSearchPageDialog.class) != null
                && Fragments.find(activity, MxSearchPageDialog.class).getView() != null
                && Fragments.find(activity, MxSearchPageDialog.class).getView().findViewById(R.id.push_btn) != null);
        return Fragments.find(activity, MxSearchPageDialog.class);
    }

    @Test
    public void theSearchShortcutIsAddedOnceAndOpensTheSearchPage() throws Exception {
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxSearchPageDialog search = openSearch(controller.get());
        search.getView().findViewById(R.id.push_btn).performClick();
        search.getView().findViewById(R.id.push_btn).performClick();  // already there: only a message

        // One install in total: the second tap must not send another broadcast.
        assertEquals(1, installs().size());
        Intent install = installs().get(0);
        assertEquals("Search", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The intent the launcher would fire when the shortcut is tapped.
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The first browser is torn down before the launcher-style start, so only the launched
        // activity is live.
        controller.pause().stop().destroy();

        // the launcher starts the browser with the shortcut's intent: the search page opens
        ActivityController<MxBrowserActivity> launched = Robolectric.buildActivity(MxBrowserActivity.class, shortcut).setup();
        // Runs tasks posted during setup, so the search page has had its chance to open before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MxBrowserActivity.class.getName(), shortcut.getComponent().getClassName());
        assertNotNull(Fragments.find(launched.get(), MxSearchPageDialog.class));
        launched.pause().stop().destroy();
    }
}
