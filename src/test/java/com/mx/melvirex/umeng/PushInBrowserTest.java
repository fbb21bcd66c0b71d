/*
 * Delivers Umeng push messages to a running browser as a broadcast on the SDK's receive action and
 * follows them through MxPushIntentService. inFront sets the top task in the ActivityManager
 * shadow: with the browser on top a pop-up is expected, with the launcher on top a notification.
 * loadedUrl walks the decor view and returns the last URL loaded in the visible WebView, to check
 * where the pop-up or notification led. Before each test the push client is disabled,
 * AccountActivity is started and the looper is idled.
 */
package com.mx.melvirex.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/** Push messages as the Umeng channel hands them to the running browser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.mx.garralia.MxBrowser.class)
public class PushInBrowserTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startAtTheLauncher() {
        com.mx.melvirex.PushManager.getInstance().getClient().setEnabled(false);  // the client outlives each test's process
        Robolectric.buildActivity(com.mx.garralia.account.view.AccountActivity.class).setup();  // sets up push (onAppOpen)
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver(String msgId, String url) {
        // The custom payload is escaped with JSONObject.quote so it nests as a string value under
        // body.custom.
        String custom = "{\"type\":1,\"title\":\"Hello\",\"summary\":\"News\",\"url\":\"" + url + "\",\"domain\":\"com\"}";
        String body = "{\"msg_id\":\"" + msgId + "\",\"body\":{\"custom\":" + org.json.JSONObject.quote(custom) + "}}";
        app.sendBroadcast(new Intent("org.agoo.android.intent.action.RECEIVE").setPackage(app.getPackageName()).putExtra("body", body));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;  // the browser starts services of its own too
        // Drains every started service and keeps the last one aimed at MxPushIntentService,
        // skipping the services the browser starts for itself.
        for (Intent each; (each = shadowOf(app).getNextStartedService()) != null; )
            if (each.getComponent() != null && each.getComponent().getClassName().equals(MxPushIntentService.class.getName()))
                started = each;
        assertNotNull("message not handed to the push intent service", started);
        MxPushIntentService service = Robolectric.buildService(MxPushIntentService.class, started).create().get();
        // onMessage is called directly with the start intent, because buildService(...).create()
        // creates the service but delivers no intent to it.
        service.onMessage(service, started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void inFront(String packageName, String activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, activity);
        // Replaces the whole task list, so the given component is the only running task's top
        // activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static View shownPopup(Activity activity) {
        View popup = activity.findViewById(R.id.main_top_popview_container);
        assertNotNull("no pop-up", popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        return popup;
    }

    /**
     * Depth-first search in child order: the first WebView that is shown wins, hidden ones are
     * skipped, and null means no visible WebView was found.
     */
    private static String loadedUrl(View root) {
        if (root instanceof WebView && ((WebView) root).isShown())
            return shadowOf((WebView) root).getLastLoadedUrl();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                String url = loadedUrl(((ViewGroup) root).getChildAt(i));
                if (url != null)
                    return url;
            }
        return null;
    }

    @Test
    public void inFrontThePopupShowsOnHomeAndPageAndOpensItsUrl() {
        Activity browser = Robolectric.buildActivity(MxBrowserActivity.class).setup().get();
        inFront(app.getPackageName(), MxBrowserActivity.class.getName());
        // The first message arrives while the home page shows, and clicking its pop-up must load
        // its URL in the page.
        deliver("m-10", "http://news.example/a");
        shownPopup(browser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://news.example/a", loadedUrl(browser.getWindow().getDecorView()));

        deliver("m-11", "http://news.example/b");  // now on the web page
        // The second pop-up must show over the web page too; isShown also requires every ancestor
        // to be visible.
        View popup = shownPopup(browser);
        assertTrue(popup.isShown());
    }

    @Test
    public void inTheBackgroundTheNotificationOpensTheBrowserAtItsUrl() {
        // With the launcher on top, the message becomes a system notification instead of a pop-up.
        inFront("com.android.launcher", "com.android.launcher.Launcher");
        deliver("m-12", "http://news.example/c");
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's PendingIntent is unwrapped to its saved Intent, which starts the
        // browser as a tap would.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        Activity browser = Robolectric.buildActivity(MxBrowserActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://news.example/c", loadedUrl(browser.getWindow().getDecorView()));
    }
}
