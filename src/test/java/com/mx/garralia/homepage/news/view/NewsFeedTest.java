package com.mx.garralia.homepage.news.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.BrowsingServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class NewsFeedTest {

    private static <T extends View> T find(View view, Class<T> type) {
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

    @Test
    public void theHomePageFeedShowsTheChannelTabsAndTheFirstChannelsStories() throws Exception {
        BrowsingServer.register();
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity activity = controller.get();
        try {
            View root = activity.getWindow().getDecorView();

            RecyclerView list = null;
            for (int i = 0; i < 200; i++) {
                ShadowLooper.idleMainLooper();
                MxInfoFlowLayout feed = find(root, MxInfoFlowLayout.class);
                if (feed != null) {
                    list = find(feed, RecyclerView.class);
                    if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 2) {
                        break;
                    }
                }
                Thread.sleep(50);
            }
            MxInfoFlowLayout feed = find(root, MxInfoFlowLayout.class);
            assertNotNull(feed);
            ViewGroup tabs = (ViewGroup) feed.findViewById(R.id.news_channel_tabs);
            assertTrue(tabs.getChildCount() >= 1);
            assertEquals("For You", ((TextView) tabs.getChildAt(0)).getText().toString());
            assertNotNull(list);
            // the "For You" stories of the server and the footer row
            assertEquals(3, list.getAdapter().getItemCount());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
