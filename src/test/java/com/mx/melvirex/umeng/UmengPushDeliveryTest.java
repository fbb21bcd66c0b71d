/*
 * Drives the Umeng delivery path with no browser screen, only its running-task state. setUp inits
 * PushManager with no channel or account, disables the client, reopens it and registers a catcher
 * for PopupEvent on the shared bus. deliver sends the SDK broadcast, requires the next started
 * service to be MxPushIntentService and calls onMessage on it directly. Background messages are
 * checked in the NotificationManager shadow and foreground ones as caught pop-ups; tearDown
 * unregisters the catcher.
 */
package com.mx.melvirex.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mx.brisarex.bus.BusProvider;
import com.mx.melvirex.PopupEvent;
import com.mx.melvirex.PushHandler;
import com.mx.melvirex.PushManager;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UmengPushDeliveryTest {

    private Application app;
    /**
     * An instance field, so each test starts with an empty list; filled by the catcher while
     * events are posted.
     */
    private final List<PopupEvent> popups = new ArrayList<>();

    public class PopupCatcher {
        @Subscribe
        public void onPopup(PopupEvent event) {
            popups.add(event);
        }
    }

    private final PopupCatcher catcher = new PopupCatcher();

    @Before
    public void setUp() {
        // With the English locale, messages for domain "com" go through and those for "cn" are
        // dropped, as the tests below expect.
        Locale.setDefault(Locale.ENGLISH);
        app = RuntimeEnvironment.getApplication();
        PushManager.getInstance().init(app, null, null);
        // The client outlives each test's application; a new process starts it unregistered.
        PushManager.getInstance().getClient().setEnabled(false);
        PushManager.getInstance().onAppOpen(app);
        shadowOf(Looper.getMainLooper()).idle();
        BusProvider.getInstance().register(catcher);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(catcher);
    }

    /** The push channel's broadcast reaches MxPushIntentService through the SDK receiver. */
    private void deliver(String msgId, String custom) throws Exception {
        String body = "{\"msg_id\":\"" + msgId + "\",\"task_id\":\"t1\",\"display_type\":\"custom\","
                + "\"body\":{\"custom\":" + org.json.JSONObject.quote(custom) + "}}";
        app.sendBroadcast(new Intent("org.agoo.android.intent.action.RECEIVE")
                .setPackage(app.getPackageName()).putExtra("body", body));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the next started service is read, so the first service started after the broadcast
        // must be MxPushIntentService.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("message not handed to the push intent service", started);
        assertEquals(MxPushIntentService.class.getName(), started.getComponent().getClassName());
        MxPushIntentService service = Robolectric.buildService(MxPushIntentService.class, started).create().get();
        service.onMessage(service, started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void browserInFront() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Putting the browser on top of the task list sends delivery down the foreground path.
        task.topActivity = new ComponentName(app.getPackageName(), "com.mx.garralia.MxBrowserActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @Test
    public void backgroundMessageNotifiesAndOpeningItTracksTheClick() throws Exception {
        deliver("m-1", "{\"type\":1,\"title\":\"Hello\",\"summary\":\"News\",\"url\":\"http://news.example/a\",\"domain\":\"com\"}");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's PendingIntent is unwrapped: the "url" and "pushMID" extras must carry
        // the message's url and msg_id.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("com.mx.garralia.MxBrowserActivity", open.getComponent().getClassName());
        assertEquals("http://news.example/a", open.getStringExtra("url"));
        assertEquals("m-1", open.getStringExtra("pushMID"));

        // Handing the opening intent to trackPushAction must record "click" under the message id
        // "m-1" in the named preferences file.
        PushHandler.trackPushAction(app, open);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("click", app.getSharedPreferences("umeng_track_standin", Context.MODE_PRIVATE)
                .getString("m-1", null));
    }

    @Test
    public void backgroundMessageOfAnotherDomainIsNotNotified() throws Exception {
        // A background message for domain "cn" must produce no notification at all.
        deliver("m-5", "{\"type\":1,\"title\":\"Chinese\",\"url\":\"http://news.example/e\",\"domain\":\"cn\"}");

        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void foregroundShowsOnlyType1MessagesOfTheUsersDomain() throws Exception {
        browserInFront();
        // Type 2 and domain "cn" are both dropped in the foreground, so no pop-up is caught before
        // m-4.
        deliver("m-2", "{\"type\":2,\"title\":\"Other\",\"url\":\"http://news.example/b\",\"domain\":\"com\"}");
        deliver("m-3", "{\"type\":1,\"title\":\"Chinese\",\"url\":\"http://news.example/c\",\"domain\":\"cn\"}");
        assertTrue(popups.isEmpty());

        // A type 1 message for "com" in the foreground gives one top pop-up carrying its url and
        // push id, and no notification.
        deliver("m-4", "{\"type\":1,\"title\":\"Top\",\"url\":\"http://news.example/d\",\"domain\":\"com\"}");
        assertEquals(1, popups.size());
        assertEquals(PopupEvent.POP_LOC_TOP, popups.get(0).popLocation);
        assertEquals("http://news.example/d", popups.get(0).message.url);
        assertEquals("m-4", popups.get(0).message.getPushId());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }
}
