/*
 * Runs the China build's feed in a zh-CN configuration against the stub servers. The first test
 * opens the top story of the visible list and builds NewsDetailActivity from the intent that
 * started. It waits until the story's NewsWebView has loaded the local rss_read.html template,
 * plays the page finishing, and reads the article through the rssRead JavaScript bridge. The
 * second test swaps in its own handler for the stories' list to record whether each request
 * arrived over HTTPS, then re-registers the stub server's routes in finally. FreshFeed runs both
 * before and after each test.
 */
package com.mx.garralia.homepage.news.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.homepage.news.details.JsObjRssReader;
import com.mx.garralia.note.SignedInUser;
import com.sun.net.httpserver.HttpsExchange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.BrowsingServer;
import stubs.server.Server;

/** The China build's feed: a story opens its detail, the article and its related stories handed to the page's template. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w320dp-h900dp")
public class InlandNewsDetailTest {

    /**
     * A depth-first search for a RecyclerView with id list_view. isShown passes over any such list
     * that is not visible on screen, so the one returned is the list the user sees.
     */
    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView && view.getId() == R.id.list_view && view.isShown())
            return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Before
    @After  // the next test's feed is chosen from its own locale
    public void freshFeed() throws Exception {
        FreshFeed.start();
    }

    @Test
    public void anInlandStoryShowsItsArticleAndRelatedStoriesInTheTemplate() throws Exception {
        BrowsingServer.register();
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity activity = controller.get();
        // findViewHolderForAdapterPosition returns null until row 0 is laid out, so the test waits
        // for both the list and its first row.
        SignedInUser.waitFor("the first stories", () -> list(activity.getWindow().getDecorView()) != null
                && list(activity.getWindow().getDecorView()).findViewHolderForAdapterPosition(0) != null);
        list(activity.getWindow().getDecorView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The story's click starts the detail activity, and its intent builds NewsDetailActivity
        // as the system would.
        Intent open = shadowOf(activity).getNextStartedActivity();
        ActivityController<NewsDetailActivity> detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup();
        NewsWebView page = (NewsWebView) detail.get().findViewById(R.id.news_web_view);
        // The detail loads the local asset template instead of the article's own address; the
        // article then reaches the page through the bridge.
        SignedInUser.waitFor("the article in the template", () -> "file:///android_asset/rss/rss_read.html".equals(shadowOf(page).getLastLoadedUrl()));

        // the page engine finishes the template; its script reads the article through the bridge
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        // Once the page has finished, the web view is visible.
        assertEquals(View.VISIBLE, page.getVisibility());
        // The object registered under rssRead is a JsObjRssReader, and its getters return what the
        // template's script reads.
        JsObjRssReader reader = (JsObjRssReader) shadowOf(page).getJavascriptInterface("rssRead");
        assertEquals("城市公园今日开放", reader.getTitle());
        // On failure, the message shows the whole content.
        assertTrue(reader.getContent(), reader.getContent().contains("新的城市公园今天向市民开放"));
        assertTrue(reader.getRelatedNewsData(), reader.getRelatedNewsData().contains("地铁新线路试运行"));
        // The web view's shadow is run.DeviceWebView, which records the scripts the app ran;
        // javascript:addData() among them means the page was told to fill itself in.
        assertTrue(((run.DeviceWebView) org.robolectric.shadow.api.Shadow.extract(page)).getScripts().contains("javascript:addData()"));
        detail.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void theInlandStoriesAreAskedForOverHttps() throws Exception {
        // The handler runs on the server's thread while the test thread reads the list, so it uses
        // a thread-safe copy-on-write list.
        List<Boolean> secure = new CopyOnWriteArrayList<>();
        Server.route("api.newsfeed.example", "/news/list", exchange -> {
            // The exchange is an HttpsExchange only for a request that came in over TLS.
            secure.add(exchange instanceof HttpsExchange);
            // Code 0 with an empty data array is enough of a reply to end the request.
            Server.send(exchange, 200, "application/json", "{\"code\":0,\"data\":[]}");
        });
        try {
            ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
            SignedInUser.waitFor("the stories asked for", () -> !secure.isEmpty());
            // Every recorded request must have been HTTPS; on failure the message prints the
            // recorded list.
            assertTrue(secure.toString(), !secure.contains(false));
            controller.pause().stop().destroy();
        } finally {
            // register sets the stub server's routes again after this test's own handler, even
            // when the test fails.
            BrowsingServer.register();
        }
    }
}
