/*
 * Drives the overseas feed on the home page of an MxBrowser application against the stub
 * BrowsingServer. find walks the view tree depth-first for the first view of a given type, list
 * finds the feed's RecyclerView inside MxInfoFlowLayout, and titles reads story titles from the
 * adapter, leaving out its last row. The tests cover the first page and the next page loaded at
 * the end of the list, a pull-down refresh that fetches stories newer than the first one shown,
 * and OverseasNewsCache paging the stored stories. Each test resets the feed with FreshFeed and
 * destroys its activity in finally.
 */
package com.mx.garralia.homepage.news.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.note.SignedInUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.BrowsingServer;

/** The home page's news feed: the first page of the server's stream, the next page at the end of the list, a story's page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class NewsFeedTest {

    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is tested before its children, so a view of the requested type returns
        // itself.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RecyclerView list(MxBrowserActivity activity) {
        MxInfoFlowLayout feed = find(activity.getWindow().getDecorView(), MxInfoFlowLayout.class);
        // This stays null until the feed layout is in the window, which is why callers poll on it.
        return feed == null ? null : find(feed, RecyclerView.class);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        NewsRecyclerViewAdapter adapter = (NewsRecyclerViewAdapter) list.getAdapter();
        // getItemCount() - 1 leaves out the footer row, so 11 rows give 10 titles and a list
        // holding only the footer gives none.
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @Before
    public void setUp() throws Exception {
        FreshFeed.start();  // the feed reads the locale through ApplicationHolder
    }

    @Test
    public void theFeedShowsTheNewestStoriesLoadsTheNextPageAtTheEndAndOpensAStory() throws Exception {
        BrowsingServer.register();
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity activity = controller.get();
        try {
            // More than one row means at least one story besides the footer.
            SignedInUser.waitFor("the first page", () -> list(activity) != null && list(activity).getAdapter() != null
                    && list(activity).getAdapter().getItemCount() > 1);
            MxInfoFlowLayout feed = find(activity.getWindow().getDecorView(), MxInfoFlowLayout.class);
            ViewGroup tabs = (ViewGroup) feed.findViewById(R.id.news_channel_tabs);
            assertEquals("For You", ((TextView) tabs.getChildAt(0)).getText().toString());
            RecyclerView list = list(activity);
            List<String> first = titles(list);
            // a page of the server's stream holds 10 stories, newest first, and the footer row
            assertEquals(10, first.size());
            // The first title is the newest story in the server's stream.
            assertEquals("City park opens today", first.get(0));

            // scrolled to its end, the list asks for the stories older than its last one
            list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
            // The loop polls for up to 20 seconds. Each round advances the main looper 50 ms so
            // scroll and load callbacks run, then sleeps 20 ms of real time for work off the main
            // thread.
            long end = System.currentTimeMillis() + 20000;
            while (titles(list).size() <= 10 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            List<String> more = titles(list);
            assertTrue(more.toString(), more.size() > 10);
            // The next page is appended: the first ten titles stay in place and in order.
            assertEquals(first, more.subList(0, 10));
            assertEquals("Museum shows lost city maps", more.get(7));
            // Index 10 holds the first story of the second page, the one just older than the last
            // story of the first page.
            assertEquals("Snow expected at the weekend", more.get(10));

            // a story opens its page from the server
            list.scrollToPosition(0);
            // Scrolling back and idling lays out row 0 again, so it has a view holder to click.
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent detail = shadowOf(activity).getNextStartedActivity();
            assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
            NewsDetailActivity page = Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get();
            // The detail loads the story's own webUrl from the server, here the one for o1.
            SignedInUser.waitFor("the story's page", () -> "http://news.example/article/o1".equals(
                    shadowOf(find(page.getWindow().getDecorView(), NewsWebView.class)).getLastLoadedUrl()));
            assertNotNull(page);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    private static void touch(View view, int action, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // MotionEvent.obtain takes x 100 and the given y, with down and event times both set to
        // now and meta state 0.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    @Test
    public void pullingTheListDownFetchesTheStoriesNewerThanItsFirst() throws Exception {
        BrowsingServer.register();
        ActivityController<MxBrowserActivity> first = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        SignedInUser.waitFor("the first page", () -> list(first.get()) != null && list(first.get()).getAdapter() != null
                && list(first.get()).getAdapter().getItemCount() > 1);
        // The first activity loads and stores the full first page before it goes away.
        first.pause().stop().destroy();
        // the browser kept the page; it starts again holding only the stories older than the newest two
        com.mx.garralia.database.BrowserDatabase.getInstance().getCurrentDatabase()
                .delete("overseas_news_content", "news_id in (?, ?)", new String[] {"o1", "o2"});
        // The cache is cleared after the rows are deleted, so the second activity cannot show o1
        // and o2 from memory; its list then starts at the third story.
        com.mx.garralia.homepage.news.repository.NewsRepositoryManager.getInstance().clearCache(true, null);
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity activity = controller.get();
        try {
            SignedInUser.waitFor("the kept stories", () -> list(activity) != null && list(activity).getAdapter() != null
                    && list(activity).getAdapter().getItemCount() > 1);
            RecyclerView list = list(activity);
            // The newest story kept is the third of the stream.
            assertEquals("Lake festival draws record crowds", titles(list).get(0));

            // a finger pulls the list down past the arrow and lets go
            View pull = activity.findViewById(R.id.header_refresh_layout);
            // The finger goes down at y 10 and moves in steps of 20, 100 and 160 px as a drag
            // would report them, then lets go at 290, 280 px below where it started.
            touch(pull, android.view.MotionEvent.ACTION_DOWN, 10);
            touch(pull, android.view.MotionEvent.ACTION_MOVE, 30);
            touch(pull, android.view.MotionEvent.ACTION_MOVE, 130);
            touch(pull, android.view.MotionEvent.ACTION_MOVE, 290);
            touch(pull, android.view.MotionEvent.ACTION_UP, 290);
            // The refresh completes asynchronously, so the test waits for the newest title to
            // appear.
            SignedInUser.waitFor("the newer stories", () -> titles(list).contains("City park opens today"));
            // The newer stories go ahead of the kept ones in the server's order: o1, then o2, then
            // the previous first story.
            assertEquals("City park opens today", titles(list).get(0));
            assertEquals("New metro line on trial", titles(list).get(1));
            assertEquals("Lake festival draws record crowds", titles(list).get(2));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theStoredStoriesPageThroughToTheLastOneAndFromTheNewestAfterAReload() throws Exception {
        BrowsingServer.register();
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        try {
            SignedInUser.waitFor("the first page", () -> list(controller.get()) != null && list(controller.get()).getAdapter() != null
                    && list(controller.get()).getAdapter().getItemCount() > 1);
            com.mx.garralia.homepage.news.datamodel.ChannelItemModel forYou = new com.mx.garralia.homepage.news.datamodel.ChannelItemModel();
            // Only the name is set; it selects the channel whose stored rows are paged below.
            forYou.name = "For You";
            List<String> stored = new ArrayList<>();
            // The stored For You rows, ordered by news_seq descending, are the order the cache's
            // pages must reproduce.
            for (com.mx.garralia.homepage.news.overseas.NewsItem item : com.mx.garralia.homepage.news.db.OverseasNewsDBUtils
                    .queryNews("news_channel_name = 'For You'", null, "news_seq desc", null))
                stored.add(item.title);
            // More than 3 stored stories means paging in threes needs at least two pages.
            assertTrue(stored.toString(), stored.size() > 3);

            // pages of 3 stories, from the newest stored one to the last
            com.mx.garralia.homepage.news.repository.NewsLoadParams params =
                    new com.mx.garralia.homepage.news.repository.NewsLoadParams(3, 3, forYou, null);
            com.mx.garralia.homepage.news.cache.OverseasNewsCache cache = new com.mx.garralia.homepage.news.cache.OverseasNewsCache(params);
            // load must succeed before fetchPage is called.
            assertTrue(cache.load());
            List<String> paged = new ArrayList<>();
            // fetchPage returns null after the last page. The pages joined together must equal the
            // stored list exactly, with no story skipped or repeated.
            for (List<com.mx.garralia.homepage.news.overseas.NewsItem> page; (page = cache.fetchPage(params)) != null; )
                for (com.mx.garralia.homepage.news.overseas.NewsItem item : page)
                    paged.add(item.title);
            assertEquals(stored, paged);

            // loaded again, the cache pages from the newest story again
            assertTrue(cache.load());
            // A second load resets the paging position, so the first page after it starts at the
            // newest stored story again.
            assertEquals(stored.get(0), cache.fetchPage(params).get(0).title);
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
