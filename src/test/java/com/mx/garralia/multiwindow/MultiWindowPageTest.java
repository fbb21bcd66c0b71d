/*
 * Runs the full browser activity with the stub browsing server registered, opens a second tab
 * through a bus event, and checks the tab overview: one card per tab plus the home card, and
 * closing a card closes its tab. A second test closes the first of three tabs through
 * WebViewFragment.closeTab and checks which tab stays in front.
 */
package com.mx.garralia.multiwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.multiwindow.core.DeckChildView;
import com.mx.garralia.web.PageInTab;
import com.mx.garralia.web.WebViewFragment;
import com.mx.brisarex.bus.BusProvider;

import org.junit.Test;
import stubs.server.BrowsingServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class MultiWindowPageTest {

    @Test
    public void theOverviewShowsATabCardPerTabAndClosingACardClosesTheTab() {
        // the servers (and their certificate) before the app opens any connection
        BrowsingServer.register();
        // The first tab's URL comes from the launch intent's "url" extra.
        Intent intent = new Intent().putExtra("url", "http://a.example/one");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        MxBrowserActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();
            // Posting OpenUrlEvent on the shared bus opens the second tab, and idling lets the
            // open finish.
            BusProvider.getInstance().post(new OpenUrlEvent("http://b.example/two", true));
            ShadowLooper.idleMainLooper();
            WebViewFragment fragment = Fragments.find(activity, WebViewFragment.class);
            assertEquals(2, fragment.getClientViewManager().getGroupCount());

            MultiWindowPage page = MultiWindowPage.getInstance();
            page.show(MultiWindowPage.SOURCE_FROM_WEB);
            // Runs the overview's show on the looper clock for up to two seconds, so its delayed
            // steps finish before it is checked.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertTrue(page.isShowing());
            // two tabs and the home card
            assertEquals(3, page.deckView.getChildCount());

            DeckChildView<?> first = null;
            // Finds the card whose attached key contains the first tab's URL. If no card matches,
            // first stays null and the lookup of the close button fails.
            for (int i = 0; i < page.deckView.getChildCount(); i++) {
                DeckChildView<?> card = (DeckChildView<?>) page.deckView.getChildAt(i);
                if (card.getAttachedKey().toString().contains("url:http://a.example/one")) {
                    first = card;
                }
            }
            // the card's close button: the last view of its title row
            ViewGroup titleRow = (ViewGroup) ((ViewGroup) first.getChildAt(0)).getChildAt(0);
            titleRow.getChildAt(titleRow.getChildCount() - 1).performClick();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // Only the second tab's group is left.
            assertEquals(1, fragment.getClientViewManager().getGroupCount());
        } finally {
            // Hides the overview and ends the activity through pause, stop and destroy, even when
            // an assertion has failed.
            MultiWindowPage.getInstance().hideMultiWindow();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void closingTheFirstTabKeepsTheTabInFront() {
        // try-with-resources closes the PageInTab when the test ends.
        try (PageInTab page = PageInTab.open("http://a.example/one")) {
            BusProvider.getInstance().post(new OpenUrlEvent("http://b.example/two", true));
            BusProvider.getInstance().post(new OpenUrlEvent("http://c.example/three", true));
            ShadowLooper.idleMainLooper();
            ((WebViewFragment) page.fragment).closeTab(0);
            ShadowLooper.idleMainLooper();
            assertEquals(2, page.fragment.getClientViewManager().getGroupCount());
            // After index 0 closes, the tab in front is the last one opened, c.example, not the
            // one that took index 0.
            assertEquals("http://c.example/three", page.activeView().getUrl());
        }
    }
}
