/*
 * Drives the browser's long-press context menu on a page opened with PageInTab. Each test sets the
 * WebView's hit-test result to say what lies under the finger. longPressAndPick then opens the
 * menu and clicks the row whose command id matches. The link test covers opening in a foreground
 * tab, opening in a background tab and copying the link. The image test covers saving, which shows
 * the download confirmation, and viewing, which loads the image in the current tab. Each pick
 * idles the main looper so posted UI work runs before the assertions.
 */
package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.web.core.BrowserClientView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class ContextMenuTest {

    /** Long-presses the page and picks the menu row of this command. */
    private static void longPressAndPick(WebView webView, int command) {
        // Robolectric's WebView passes no long-press to its listener: hand it over as the WebView would
        ((MxWebClientView) webView.getParent()).onLongClick(webView);
        // The menu appears through posted work; idling the main looper lets its window exist
        // before the window views are scanned.
        ShadowLooper.idleMainLooper();
        // Every window root is searched, because the menu is shown in a window of its own, outside
        // the activity's view tree.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView list = (ListView) root.findViewById(R.id.context_menu_grid_view);
            // Roots that hold the grid but are not shown are skipped, so only the menu that is
            // open now is used.
            if (list != null && root.isShown()) {
                for (int i = 0; i < list.getCount(); i++) {
                    // Rows are matched by command id, not by position, so the test does not depend
                    // on row order or on which rows the hit type adds.
                    if (((MxMenuItem) list.getItemAtPosition(i)).getCommandId() == command) {
                        // performItemClick hands position and id to the list's item click
                        // listener; the row index i is passed as both.
                        list.performItemClick(null, i, i);
                        // Lets the chosen command's posted work (new tab, dialog, clipboard) run
                        // before the caller asserts.
                        ShadowLooper.idleMainLooper();
                        return;
                    }
                }
            }
        }
        // Reached when no shown menu offers the command, for example when the hit type set by the
        // test has no such row.
        throw new AssertionError("no menu row " + command);
    }

    @Test
    public void longPressingALinkOpensItInANewOrABackgroundTabAndCopiesIt() {
        // try-with-resources closes the PageInTab, which ends the activity even when an assertion
        // fails.
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            MxWebClientView first = (MxWebClientView) page.activeView();
            shadowOf(page.webView()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://b.example/linked"));

            // Open in new tab: the group count goes from 1 to 2, and the new tab is in front with
            // the link's URL.
            longPressAndPick(page.webView(), R.id.open_newtab_context_menu_id);
            assertEquals(2, page.fragment.getClientViewManager().getGroupCount());
            assertEquals("http://b.example/linked", page.activeView().getUrl());

            // Brings the first tab back to the front, so the next long-press lands on the original
            // WebView, whose hit-test result still names the link.
            page.fragment.getClientViewManager().activateGroup(0);
            ShadowLooper.idleMainLooper();
            longPressAndPick(page.webView(), R.id.open_newtab_background_context_menu_id);
            // Background tab: a third group exists, but the first tab is still in front, checked
            // by identity.
            assertEquals(3, page.fragment.getClientViewManager().getGroupCount());
            assertSame(first, page.activeView());

            // Copy link puts the URL into the first item of the primary clip.
            longPressAndPick(page.webView(), R.id.copy_link_context_menu_id);
            ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("http://b.example/linked", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test
    public void longPressingAnImageSavingItAsksToConfirmTheDownloadAndViewingItOpensIt() {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            MxBrowserActivity activity = page.activity;
            WebViewFragment fragment = (WebViewFragment) page.fragment;
            WebView webView = page.webView();
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://a.example/pic.png"));

            longPressAndPick(webView, R.id.download_image_context_menu_id);
            // Save image does not download at once; it shows the confirmation fragment found under
            // this tag.
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("downlaod_confirm"));

            longPressAndPick(webView, R.id.view_image_context_menu_id);
            // the image opens in the same tab
            assertEquals(1, fragment.getClientViewManager().getGroupCount());
            // Viewing loads the image's URL in the active view of the only group.
            assertEquals("http://a.example/pic.png", ((BrowserClientView) fragment.getClientViewManager().getActiveView()).getUrl());
        }
    }
}
