/*
 * Checks what MxBrowser's start-up leaves ready: the database, settings and skin singletons, a
 * toast through SnackbarManager, foreground tracking, and a network loss reported on the bus as a
 * NetworkEvent. Before each test, run.ProcessStart makes this test's Application the one the code
 * uses.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MxBrowserTest {

    @Before
    public void setUp() throws Exception {
        run.ProcessStart.useThisTestsApplication();
    }

    @Test
    public void startUpLeavesDatabaseSettingsToastsAndSkinReady() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MxBrowser);
        // AppEnvironment.init got past the device id on SDK 35 (none: the MAC stands in)
        assertEquals("com.mx.garralia", AppEnvironment.packageName);
        // An empty cloud device id would mean AppEnvironment.init stopped before it set one.
        assertFalse(AppEnvironment.getCloudDeviceId().isEmpty());
        assertNotNull(BrowserDatabase.getInstance().getCurrentDatabase());
        assertFalse(BrowserSettings.getInstance().isNightSkin());
        assertEquals("skin_default", SkinLoader.getInstance().getSkinName());

        // a toast shows its text while an activity of the app is in front
        Robolectric.buildActivity(Activity.class).setup();
        SnackbarManager.getInstance().showText("Saved to notes");
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        // The text is read from the message view inside the toast's own layout.
        TextView message = (TextView) toast.getView().findViewById(android.R.id.message);
        assertEquals("Saved to notes", message.getText().toString());
    }

    @Test
    public void foregroundTrackerFollowsStartedActivities() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(MxBrowser.ActivityForegroundTracker.isInForeground());
        // Once the activity is paused and stopped, the tracker must report background.
        controller.pause().stop();
        assertFalse(MxBrowser.ActivityForegroundTracker.isInForeground());
    }

    @Test
    public void lostConnectionIsPostedAsNetworkDisabled() {
        final List<String> actions = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void onNetwork(NetworkEvent event) {
                actions.add(event.getAction());
            }
        };
        // Registered before the broadcast, and unregistered in finally, so the subscriber leaves
        // the shared bus even if the broadcast step throws.
        BusProvider.getInstance().register(subscriber);
        try {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // With no active network info, the connectivity broadcast means the connection is
            // lost.
            shadowOf(cm).setActiveNetworkInfo(null);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BusProvider.getInstance().unregister(subscriber);
        }
        // Both checks are needed: the disabled action must be posted and the enabled one must not.
        assertTrue(actions.contains(MxBrowser.ACTION_NETWORK_DISABLED));
        assertFalse(actions.contains(MxBrowser.ACTION_NETWORK_ENABLED));
    }
}
