/*
 * Checks that the watcher turns close-system-dialogs broadcasts into listener calls. A "homekey"
 * reason becomes onHomePressed and "recentapps" becomes onHomeLongPressed, while "globalactions"
 * adds nothing. Nothing is reported once stopWatch has run. Each call appends a word to the shared
 * builder, so the final string shows both which calls were made and their order.
 */
package com.mx.brisarex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeWatcherTest {

    private final StringBuilder calls = new StringBuilder();

    @Test
    public void reportsHomeAndRecentsOnlyWhileWatching() {
        Application app = RuntimeEnvironment.getApplication();
        HomeWatcher watcher = new HomeWatcher(app);
        watcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                calls.append("home ");
            }

            @Override
            public void onHomeLongPressed() {
                calls.append("recents ");
            }
        });
        watcher.startWatch();
        send(app, "homekey");
        send(app, "recentapps");
        send(app, "globalactions");
        watcher.stopWatch();
        // Sent after stopWatch, so this home press must leave the recorded string unchanged.
        send(app, "homekey");

        assertEquals("home recents ", calls.toString());
    }

    private static void send(Application app, String reason) {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        // Runs the queued receiver work before the next broadcast, so each reason is handled in
        // the order it was sent.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
