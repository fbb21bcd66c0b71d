/*
 * Checks that MxWebView's client blocks ad requests using EasyList and its exception rules loaded
 * from bundled raw files. Setup initialises the engine, turns blocking on in both the engine
 * provider and AdBlockManager, and starts a page. A blocked request gets a non-null response and
 * raises the view's blocked count, which a new page resets. Main-frame requests, requests made
 * with blocking off, exception-rule matches and same-site requests under third-party rules all
 * pass with null.
 */
package com.mx.garralia.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.mx.garralia.R;
import com.mx.garralia.adblock.setting.AdBlockEngineProvider;
import com.mx.garralia.web.MxWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdBlockWebViewTest {
    private MxWebView view;
    private WebViewClient client;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Each subscription URL is mapped to a bundled raw resource, and preloadSubscriptions
        // loads the lists from those resources under the given key.
        Map<String, Integer> lists = new HashMap<>();
        lists.put("https://easylist-downloads.adblockplus.org/easylist.txt", R.raw.easylist);
        lists.put("https://easylist-downloads.adblockplus.org/exceptionrules.txt", R.raw.exceptionrules);
        AdBlockEngineProvider.getInstance().init(app, app.getFilesDir().getPath(), true, "ADBLOCK",
                app.getPackageName(), "1").preloadSubscriptions("ADBLOCK_PRELOAD", lists);
        AdBlockEngineProvider.getInstance().setEnabled(true);
        AdBlockManager.getInstance().setEnabled(true);
        view = new MxWebView(app);
        view.setWebViewClient(new WebViewClient());
        // The client is read back through the shadow, so the tests call whatever client the view
        // holds after setWebViewClient.
        client = shadowOf(view).getWebViewClient();
        // Starting a page gives the blocked counter and the third-party rules a current page.
        client.onPageStarted(view, "http://news.example/today", null);
    }

    @After
    public void tearDown() {
        // AdBlockManager is reached through getInstance, so blocking is switched off again to keep
        // it out of other tests.
        AdBlockManager.getInstance().setEnabled(false);
    }

    /**
     * Builds a GET request with no headers, no redirect and no gesture; only the URL and the
     * main-frame flag vary.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void aMatchedRequestIsAnsweredEmptyAndCountedForThePage() {
        WebResourceResponse blocked = client.shouldInterceptRequest(view, request("http://ads.example/banner.js", false));
        assertNotNull(blocked);
        assertNull(client.shouldInterceptRequest(view, request("http://news.example/app.js", false)));
        // Only the ads script counted; the page's own-site script passed.
        assertEquals(1, view.getBlockedCount());

        client.onPageStarted(view, "http://news.example/tomorrow", null);
        assertEquals(0, view.getBlockedCount());
    }

    @Test
    public void nothingIsBlockedWithAdBlockOffNorThePageItself() {
        assertNull(client.shouldInterceptRequest(view, request("http://ads.example/", true)));
        AdBlockManager.getInstance().setEnabled(false);
        assertNull(client.shouldInterceptRequest(view, request("http://ads.example/banner.js", false)));
        assertEquals(0, view.getBlockedCount());
    }

    @Test
    public void anExceptionRuleLetsARequestThroughAndThirdPartyRulesSpareTheSameSite() {
        // "@@||ads.example/allowed/*" in EasyList, "||tracker.example^$third-party"
        assertNull(client.shouldInterceptRequest(view, request("http://ads.example/allowed/x.js", false)));
        // On a tracker.example page its own pixel is same-site, so the $third-party rule does not
        // apply. Seen from news.example, the same pixel is blocked.
        client.onPageStarted(view, "http://tracker.example/", null);
        assertNull(client.shouldInterceptRequest(view, request("http://tracker.example/pixel.gif", false)));
        client.onPageStarted(view, "http://news.example/", null);
        assertNotNull(client.shouldInterceptRequest(view, request("http://tracker.example/pixel.gif", false)));
    }
}
