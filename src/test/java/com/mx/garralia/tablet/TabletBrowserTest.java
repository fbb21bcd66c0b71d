package com.mx.garralia.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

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
            TabletBrowserFragment fragment = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof TabletBrowserFragment) {
                    fragment = (TabletBrowserFragment) f;
                }
            }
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
}
