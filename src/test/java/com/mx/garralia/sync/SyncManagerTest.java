package com.mx.garralia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountManagerTest;
import com.mx.garralia.account.RegisterManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.homepage.news.channel.NewsChannelSyncer;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.settings.SettingPage;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.startup.AppBootstrap;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.AccountServer;
import stubs.server.PasswordServer;
import stubs.server.Server;
import stubs.server.SettingsServer;

/**
 * The sync engine for a signed-in user: a sync that cannot reach
 * its server reports failure, a sync dropped while offline runs when the network comes back and
 * reports success, with the server's new version recorded on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncManagerTest {

    public static class Events {
        final List<Integer> newsChannel = Collections.synchronizedList(new ArrayList<Integer>());
        final Set<Integer> succeeded = Collections.synchronizedSet(new HashSet<Integer>());

        @Subscribe
        public void onSync(SyncEvent event) {
            if (event.getSyncId() == new NewsChannelSyncer().getSyncType())
                newsChannel.add(event.getStatus());
            if (event.getStatus() == SyncEvent.SYNC_SUCCESS)
                succeeded.add(event.getSyncId());
        }
    }

    /** The device loses or regains its connection (the start driver's `network off|on` too). */
    public static void setNetwork(Application app, boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
        // what the system sends on every change; the browser's receiver hears it
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The browser's Application (MxBrowser.onCreate) registers its network receiver so. */
    private static void registerNetworkReceiver(Application app) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> receiver = Class.forName("com.mx.garralia.MxBrowser$NetworkReceiver").getDeclaredConstructor();
        receiver.setAccessible(true);
        app.registerReceiver((BroadcastReceiver) receiver.newInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void failureIsReportedAndADroppedSyncRunsWhenTheNetworkComesBack() throws Exception {
        Server.start();
        AccountServer.register();
        SettingsServer.register();
        PasswordServer.register();
        Application app = RuntimeEnvironment.getApplication();
        AppBootstrap.init(app);
        AppEnvironment.getInstance().init(app);
        SignedInUser.startApp();  // the rest of the browser's start-up: push client, databases, settings, the syncers
        String email = "sync" + System.nanoTime() + "@mail.example";
        AccountManagerTest.RegisterRecorder register = new AccountManagerTest.RegisterRecorder();
        RegisterManager.getInstance().setRegisterListener(register);
        RegisterManager.getInstance().registerAccount(email, "secret-123", "email");
        AccountManagerTest.waitFor("registration", () -> register.calls.contains("pair:" + email));
        AccountManagerTest.LoginRecorder login = new AccountManagerTest.LoginRecorder();
        AccountManager.getInstance().setAccountListener(login);
        AccountManager.getInstance().loginByAccount(email, "secret-123");
        AccountManagerTest.waitFor("login", () -> login.calls.contains("success:0"));
        AccountInfo2 user = AccountManager.getInstance().getOnlineUser();
        registerNetworkReceiver(app);
        Robolectric.buildActivity(SettingPage.class).setup();  // a screen in front hears the results
        Events events = new Events();
        BusProvider.getInstance().register(events);
        NewsChannelSyncer syncer = (NewsChannelSyncer) SyncManager.getInstance().getSyncer(SyncManager.NEWS_CHANNEL_SYNC);
        SyncUtils.setSyncFlag(true, "pref_news_channel_data_modified");  // a local change to upload
        int before = TotalSyncHelper.getServerVersion(syncer).getVersion();

        // the user's region server cannot be reached: failure
        String domain = user.domain;
        AccountManager.getInstance().getOnlineUser().domain = "unreachable";
        SyncManager.getInstance().startSync(SyncManager.NEWS_CHANNEL_SYNC);
        SignedInUser.waitFor("the failure", () -> events.newsChannel.contains(SyncEvent.SYNC_FAILED));
        AccountManager.getInstance().getOnlineUser().domain = domain;

        // offline: the sync is dropped
        setNetwork(app, false);
        assertTrue(!NetworkUtils.isNetworkAvailable());
        SyncManager.getInstance().startSync(SyncManager.NEWS_CHANNEL_SYNC);
        Thread.sleep(500);
        assertTrue(!events.newsChannel.contains(SyncEvent.SYNC_SUCCESS));

        // back online: every registered syncer starts again (the notes' waits for its own schedule), this one uploads
        events.succeeded.clear();
        setNetwork(app, true);
        SignedInUser.waitFor("the success", () -> events.newsChannel.contains(SyncEvent.SYNC_SUCCESS));
        for (String name : new String[] {SyncManager.AUTO_FILL_SYNCER, SyncManager.PRIVATE_INFO_SYNCER, SyncManager.ACCOUNT_INFO_SYNCER}) {
            int type = SyncManager.getInstance().getSyncer(name).getSyncType();
            SignedInUser.waitFor(name + "'s success", () -> events.succeeded.contains(type));
        }
        assertEquals(before + 1, TotalSyncHelper.getServerVersion(syncer).getVersion());
        assertEquals(before + 1, syncer.getLocalVersion());
    }
}
