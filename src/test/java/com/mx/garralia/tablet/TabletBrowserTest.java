package com.mx.garralia.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.Fragments;
import com.mx.garralia.R;

import java.util.ArrayList;
import java.util.List;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.brisarex.bus.BusProvider;

import org.junit.Test;
import stubs.server.BrowsingServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class, qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletBrowserTest {

    @Test
    public void onATabletAUrlOpensInATabOfTheTabStripAndANewTabCanBeAdded() {
        // the servers (and their certificate) before the app opens any connection
        BrowsingServer.register();
        Intent intent = new Intent().putExtra("url", "http://a.example/page");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        MxBrowserActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();
            TabletBrowserFragment fragment = Fragments.find(activity, TabletBrowserFragment.class);
            assertTrue(fragment != null);
            MxWebClientView view = (MxWebClientView) fragment.getClientViewManager().getActiveView();
            assertEquals("http://a.example/page", shadowOf(view.getWebView()).getLastLoadedUrl());

            BusProvider.getInstance().post(new OpenUrlEvent("http://b.example/two", true));
            ShadowLooper.idleMainLooper();
            assertEquals(2, fragment.getClientViewManager().getGroupCount());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.getTag() instanceof View) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    @Test
    public void tappingATabOfTheStripSwitchesToItAndItsCloseButtonClosesIt() {
        BrowsingServer.register();
        Intent intent = new Intent().putExtra("url", "http://a.example/page");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        MxBrowserActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();
            TabletBrowserFragment fragment = Fragments.find(activity, TabletBrowserFragment.class);
            BusProvider.getInstance().post(new OpenUrlEvent("http://b.example/two", true));
            ShadowLooper.idleMainLooper();
            List<View> closes = new ArrayList<>();
            collect(fragment.getView(), R.id.tab_close_img, closes);
            assertEquals(2, closes.size());

            ((View) closes.get(0).getTag()).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(0, fragment.getClientViewManager().getActiveIndex());
            closes.get(0).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(1, fragment.getClientViewManager().getGroupCount());
            assertEquals("http://b.example/two", shadowOf(((MxWebClientView) fragment.getClientViewManager().getActiveView()).getWebView()).getLastLoadedUrl());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
