package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.history.HistoryDb;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.clientview.MxLibraryClientView;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.brisarex.bus.BusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class OpenUrlTest {

    @Test
    public void aUrlGivenToTheBrowserOpensInAWebTabAndLoads() {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            assertTrue(page.fragment instanceof WebViewFragment);
            assertTrue(page.activeView() instanceof MxWebClientView);
            assertTrue(page.webView() instanceof MxWebView);
            // getLastLoadedUrl is what the shadow recorded from loadUrl, so this checks that the
            // URL from the intent reached the WebView unchanged.
            assertEquals("http://a.example/page", shadowOf(page.webView()).getLastLoadedUrl());
            // The start opens exactly one tab group.
            assertEquals(1, page.fragment.getClientViewManager().getGroupCount());
        }
    }

    @Test
    public void theLibraryPageOpensInATab() {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            BusProvider.getInstance().post(new OpenUrlEvent("mx://library", true));
            // Lets the event's posted work change the front view before it is checked.
            ShadowLooper.idleMainLooper();
            assertTrue(page.activeView() instanceof MxLibraryClientView);
        }
    }

    /**
     * Matches both URL and title, so a record that lacks the title does not count.
     */
    private static boolean inHistory(String url, String title) {
        for (HistoryDb.HistoryItem item : HistoryDb.getRecentHistory()) {
            if (item.url.equals(url) && item.title.equals(title)) {
                return true;
            }
        }
        return false;
    }

    /** What a WebView tells the clients the program registered on it as a page finishes loading. */
    private static void finishLoading(WebView webView, String url, String title) {
        // The callbacks follow the order of a real load: started, title, full progress, finished.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Runs the work those callbacks posted on the main looper.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPageThatFinishesLoadingIsRecordedInHistory() throws Exception {
        try (PageInTab page = PageInTab.open("http://a.example/visited")) {
            finishLoading(page.webView(), "http://a.example/visited", "Visited page");
            // The record may not exist right after the callbacks, so the condition is polled by
            // waitFor instead of asserted once.
            SignedInUser.waitFor("the visit in history", () -> inHistory("http://a.example/visited", "Visited page"));
        }
    }
}
