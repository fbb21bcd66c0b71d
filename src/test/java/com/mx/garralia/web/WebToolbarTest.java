/*
 * Robolectric tests that drive a browser tab's toolbar and title bar through PageInTab, which
 * opens a page in a tab for the length of a try-with-resources block. Each test clicks toolbar
 * views by resource id and idles the main looper so posted work runs. It then checks the WebView
 * shadow's invocation counters, the fragment's visibility or the tab count from
 * getClientViewManager(). The last test also posts OpenUrlEvent on the shared bus until the tab
 * limit is reached.
 */
package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.R;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class WebToolbarTest {

    @Test
    public void backForwardRefreshAndHomeFromTheToolbarReachThePage() {
        // try-with-resources closes the page at the end of the block, whether or not an assertion
        // fails.
        try (PageInTab page = PageInTab.open("http://a.example/one")) {
            WebViewFragment fragment = (WebViewFragment) page.fragment;
            WebView webView = page.webView();
            // a link followed in the page (run.DeviceWebView keeps the pages shown in its history)
            webView.loadUrl("http://a.example/two");
            // Each toolbar click is checked through the shadow's invocation counter, so one click
            // must give exactly one goBack, goForward or reload call.
            fragment.getView().findViewById(R.id.max_home_back).performClick();
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            fragment.getView().findViewById(R.id.max_home_pre).performClick();
            assertEquals(1, shadowOf(webView).getGoForwardInvocations());
            fragment.getView().findViewById(R.id.mx_title_refresh_iv).performClick();
            assertEquals(1, shadowOf(webView).getReloadInvocations());

            fragment.getView().findViewById(R.id.max_home).performClick();
            // Runs the work the home click posted before isHidden is read; without it the fragment
            // state would be read too early.
            ShadowLooper.idleMainLooper();
            assertTrue(fragment.isHidden());
            // the tab stays open behind the home page
            assertEquals(1, fragment.getClientViewManager().getGroupCount());
        }
    }

    @Test
    public void aHomePageSetInSettingsOpensFromTheToolbarsHome() {
        try (PageInTab page = PageInTab.open("http://a.example/one")) {
            SharedPreferences prefs = SharedPrefUtils.getPreferences(page.activity);
            // commit() writes synchronously, so the value is already in the preferences when
            // syncSharedPreferences reads them.
            prefs.edit().putString(page.activity.getString(R.string.pref_key_set_homepage), "http://start.example/").commit();
            BrowserSettings.getInstance().syncSharedPreferences(prefs);  // as Settings does on a change

            page.fragment.getView().findViewById(R.id.max_home).performClick();
            ShadowLooper.idleMainLooper();
            // With a home page set, the home button opens it in a new tab instead of hiding the
            // fragment: the tab for a.example/one plus the home page's tab gives the count of 2.
            assertFalse(page.fragment.isHidden());
            assertEquals("http://start.example/", page.activeView().getUrl());
            assertEquals(2, page.fragment.getClientViewManager().getGroupCount());
        }
    }

    @Test
    public void theToolbarStaysAtTheBottomWhileThePageMenuShowsAndAfter() {
        try (PageInTab page = PageInTab.open("http://a.example/one")) {
            View root = page.fragment.getView();
            View toolbar = root.findViewById(R.id.main_toolbar);
            // Runs pending main-thread work, including any posted layout, before the toolbar's
            // bottom edge is compared with the root's height.
            ShadowLooper.idleMainLooper();
            assertEquals(root.getHeight(), toolbar.getBottom());
            // the menu brings the page container to the front
            toolbar.findViewById(R.id.max_home_menu).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(root.getHeight(), toolbar.getBottom());
        }
    }

    @Test
    public void theTitleBarShowsThePageAddressAcrossTheBarAndTheProgressAlongIt() {
        try (PageInTab page = PageInTab.open("http://a.example/one")) {
            View root = page.fragment.getView();
            ShadowLooper.idleMainLooper();
            TextView title = (TextView) root.findViewById(R.id.wt_title);
            assertEquals("http://a.example/one", title.getText().toString());
            // the title takes the bar's width beside its icons, the progress strip all of it
            assertTrue(title.getWidth() > root.getWidth() / 2);
            assertEquals(root.getWidth(), root.findViewById(R.id.progress_panel).getWidth());
        }
    }

    @Test
    public void aWordIsSearchedAHostGetsHttpAndTheTwentiethTabIsRefusedWithADialog() {
        try (PageInTab page = PageInTab.open("http://a.example/one")) {
            WebViewFragment fragment = (WebViewFragment) page.fragment;
            // A single word with no dot becomes a search address; the checks only require it to
            // start with "http" and end with the word, so the search engine's URL is not pinned.
            assertTrue(fragment.resolveInputUrl("robolectric").endsWith("robolectric"));
            assertTrue(fragment.resolveInputUrl("robolectric").startsWith("http"));
            assertEquals("http://b.example/x", fragment.resolveInputUrl("b.example/x"));

            // One tab is already open, so posting URLs 2 to 19 brings the count to 19, the last
            // number at which no dialog has appeared.
            for (int i = 2; i <= 19; i++) {
                BusProvider.getInstance().post(new OpenUrlEvent("http://a.example/" + i, true));
            }
            ShadowLooper.idleMainLooper();
            assertEquals(19, fragment.getClientViewManager().getGroupCount());
            assertEquals(null, ShadowDialog.getLatestDialog());
            // The twentieth request is refused: the count stays at 19 and a dialog shows instead.
            BusProvider.getInstance().post(new OpenUrlEvent("http://a.example/20", true));
            ShadowLooper.idleMainLooper();
            assertEquals(19, fragment.getClientViewManager().getGroupCount());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
