package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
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
@Config(application = MxBrowser.class)
public class InternalUrlTest {

    @Test
    public void telMailtoAndIntentUrlsGoToOtherAppsWithoutOpeningATab() {
        BrowsingServer.register();
        Intent start = new Intent().putExtra("url", "http://a.example/one");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, start).setup();
        MxBrowserActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();
            WebViewFragment fragment = Fragments.find(activity, WebViewFragment.class);
            while (shadowOf(activity).getNextStartedActivity() != null) {
                // activities the start itself opened
            }

            BusProvider.getInstance().post(new OpenUrlEvent("tel:5550100", true));
            Intent tel = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tel.getAction());
            assertEquals("tel:5550100", tel.getDataString());

            BusProvider.getInstance().post(new OpenUrlEvent("mailto:someone@mail.example", true));
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:someone@mail.example", mail.getDataString());

            BusProvider.getInstance().post(new OpenUrlEvent("intent://scan/#Intent;scheme=zxing;package=com.other.app;end", true));
            Intent other = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.other.app", other.getPackage());
            assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));

            ShadowLooper.idleMainLooper();
            assertEquals(1, fragment.getClientViewManager().getGroupCount());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
