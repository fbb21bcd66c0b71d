/*
 * Checks how MxBrowserActivity turns incoming intents into OpenUrlEvents on the shared Otto bus,
 * and how back moves between the "webview" and "mainview" fragments. A subscriber is registered
 * before each test and collects events into opened. The after method unregisters it and destroys
 * every activity made through start, so no screen stays on the bus for later tests. Activities
 * must be built through start for that cleanup to reach them.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.main.MainFragment;
import com.mx.brisarex.bus.BusProvider;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MxBrowserActivityTest {
    private final List<OpenUrlEvent> opened = new ArrayList<>();
    /**
     * Otto finds handlers by the Subscribe annotation, so an anonymous object is enough to carry
     * the handler method.
     */
    private final Object subscriber = new Object() {
        @Subscribe
        public void onOpenUrl(OpenUrlEvent event) {
            opened.add(event);
        }
    };

    @Before
    public void listen() {
        BusProvider.getInstance().register(subscriber);
    }

    private final List<ActivityController<MxBrowserActivity>> started = new ArrayList<>();

    @After
    public void stopListening() {
        BusProvider.getInstance().unregister(subscriber);
        // the screens leave the shared bus, so later tests don't reach them
        for (ActivityController<MxBrowserActivity> controller : started) {
            controller.destroy();
        }
    }

    private ActivityController<MxBrowserActivity> start(Intent intent) {
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent);
        // The controller is listed before setup, so the after method still destroys it if setup
        // throws.
        started.add(controller);
        return controller.setup();
    }

    @Test
    public void aForeignViewIntentOpensItsPageOverTheHome() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/today"));
        // Setting the class gives the VIEW intent an explicit component, so it reaches this
        // activity directly.
        view.setClass(RuntimeEnvironment.getApplication(), MxBrowserActivity.class);
        MxBrowserActivity activity = start(view).get();
        shadowOf(Looper.getMainLooper()).idle();

        // Even when a URL arrives, the content container keeps the main fragment. The page opens
        // over it in a separate fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment);
        assertEquals(1, opened.size());
        assertEquals("http://news.example/today", opened.get(0).mUrl);
        // A VIEW intent from outside is flagged as outside and not as a share.
        assertTrue(opened.get(0).mIsOutside);
        assertFalse(opened.get(0).mIsShare);
        // the web view fragment asked to be shown: the activity switched to it
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("webview").isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("mainview").isHidden());
    }

    @Test
    public void aSharedUrlArrivingLaterIsMarkedShared() {
        // A start with no intent must post no URL event.
        ActivityController<MxBrowserActivity> controller = start(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opened.isEmpty());

        Intent share = new Intent(RuntimeEnvironment.getApplication(), MxBrowserActivity.class);
        // The share appid in this extra is what marks the URL as shared.
        share.putExtra("appid", "com.mx.garralia.share");
        share.putExtra("url", "http://shop.example/item");
        // Pausing, delivering the new intent and resuming follows the way a running activity
        // receives an intent.
        controller.pause().newIntent(share).resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, opened.size());
        assertEquals("http://shop.example/item", opened.get(0).mUrl);
        assertTrue(opened.get(0).mIsShare);
        assertFalse(opened.get(0).mIsOutside);
    }

    @Test
    public void backLeavesThePageForTheHomeAndThenAsksToExit() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/today"));
        MxBrowserActivity activity = start(view).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("webview").isHidden());

        // The first back hides the page and shows the home again.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("webview").isHidden());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("mainview").isHidden());

        // A second back on the home shows the exit dialog with its clear-history box, and the
        // activity keeps running.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertNotNull(exit.findViewById(R.id.clear_history_cb));
        assertFalse(activity.isFinishing());
    }
}
