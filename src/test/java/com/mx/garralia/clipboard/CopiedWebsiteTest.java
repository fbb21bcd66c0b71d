/*
 * Checks the clipboard watcher from start to finish under Robolectric. The first test takes the
 * service the application started, replays it, copies a web address and expects one notification
 * whose content intent opens the browser activity with that address in its "url" extra. The second
 * creates, starts and destroys the watcher before copying, and expects no notification. After each
 * clipboard change the main looper is idled so that posted work runs before the counts are read.
 */
package com.mx.garralia.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mx.garralia.MxBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** "Open copied website": a copied address is offered (a notification without the overlay permission); the offer opens it. */
@RunWith(RobolectricTestRunner.class)
public class CopiedWebsiteTest {

    @Test
    public void aCopiedAddressIsOfferedAndTheOfferOpensItInTheBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        // the browser starts the watcher at its start (MxBrowser -> ClipboardSupport.startMonitor)
        Intent started = shadowOf(app).getNextStartedService();
        // The first queued start request must name the watcher service, or the test fails before
        // the clipboard is touched.
        assertEquals(ClipboardObserver.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the saved intent is replayed
        // through create and startCommand to bring the watcher up.
        Robolectric.buildService(ClipboardObserver.class, started).create().startCommand(0, 1);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "http://www.acmebrowser-com.example/mx/page.html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        Notification offer = shadowOf(notifications).getAllNotifications().get(0);
        // getSavedIntent recovers the Intent wrapped in the notification's PendingIntent, so the
        // test can start exactly what the offer would open.
        Intent open = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals(MxBrowserActivity.class.getName(), open.getComponent().getClassName());

        // setup drives the activity through create, start and resume; the fragment tagged
        // "webview" must then be shown, not hidden.
        ActivityController<MxBrowserActivity> browser = Robolectric.buildActivity(MxBrowserActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(browser.get().getSupportFragmentManager().findFragmentByTag("webview").isHidden());
        assertEquals("http://www.acmebrowser-com.example/mx/page.html", open.getStringExtra("url"));
        browser.pause().stop().destroy();
    }

    @Test
    public void aStoppedWatcherOffersNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Destroying the service right after its start command is the only difference from the
        // first test, so any notification here means the watcher still reacted after onDestroy.
        Robolectric.buildService(ClipboardObserver.class).create().startCommand(0, 1).destroy();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "http://www.acmebrowser-com.example/mx/page.html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }
}
