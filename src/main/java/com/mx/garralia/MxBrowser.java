/*
 * Application start-up and process-wide state. onCreate installs the foreground tracker first and
 * runs the component init calls in a fixed sequence. It then registers a receiver that turns
 * connectivity broadcasts into NetworkEvent posts on the bus.
 */
package com.mx.garralia;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.mx.garralia.clipboard.ClipboardSupport;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.AppsFlyerManager;
import com.mx.garralia.config.UserGuideHelper;
import com.mx.garralia.crash.CrashHandler;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.note.sync.NoteAutoSync;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.pwdmaster.autofill.MxAutoFillManager;
import com.mx.garralia.sync.SyncManager;
import com.mx.garralia.update.UpdateManager;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.utils.LeakWatcher;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.startup.AppBootstrap;
import com.mx.melvirex.PushManager;

/**
 * The browser's Application: makes the start-up calls in order and counts the activities in the
 * foreground.
 */
public class MxBrowser extends Application {
    /**
     * Action strings that the NetworkReceiver below puts into each NetworkEvent it posts.
     */
    public static final String ACTION_NETWORK_ENABLED = "com.mx.action.network.enabled";
    public static final String ACTION_NETWORK_DISABLED = "com.mx.action.network.disabled";
    public static final String ACTION_MOBILE_ENABLED = "com.mx.action.mobile.enabled";
    public static final String ACTION_WIFI_ENABLED = "com.mx.action.wifi.enabled";

    @Override
    public void onCreate() {
        super.onCreate();
        // isInForeground answers false until this assignment has run, because current is still
        // null.
        ActivityForegroundTracker.current = new ActivityForegroundTracker();
        registerActivityLifecycleCallbacks(ActivityForegroundTracker.current);

        AppBootstrap.init(this);
        AppEnvironment.getInstance().init(this);
        BrowserSettings.getInstance().init(this);
        WebSettings2.getInstance().syncSharedPreferences(SharedPrefUtils.getPreferences(this));
        BrowserDatabase.getInstance().initialize(this);
        SkinLoader.getInstance().init(this);
        SnackbarManager.init(this);
        LeakWatcher.getInstance().init(this);
        UserGuideHelper.getInstance().init(this);
        // CrashHandler here and PushManager below read AppEnvironment values (bugCollectUrl,
        // getCloudDeviceId), and both are placed after AppEnvironment.init.
        CrashHandler.install(this, AppEnvironment.bugCollectUrl);
        FlurryAnalytics.init(this);
        AppsFlyerManager.getInstance().init(this);
        PushManager.getInstance().init(this, AppEnvironment.getCloudDeviceId(), null);
        UpdateManager.getInstance().init(this);
        SyncManager.getInstance().registerDefaultSyncers();
        NoteAutoSync.getInstance().startAutoSync();
        MxAutoFillManager.getInstance().initSignatures();
        ClipboardSupport.startMonitor(this);

        // Registered on the application context and never unregistered, so the receiver lives as
        // long as the process.
        registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Posts a NetworkEvent for every connectivity change: enabled or disabled, and with a
     * connection also whether it is Wi-Fi or mobile.
     */
    static class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NetworkUtils.resolveNetwork runs first on every broadcast, whatever the network
            // state turns out to be.
            NetworkUtils.resolveNetwork(context);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // No active network, or one that is not connected, yields only the disabled event.
            if (info == null || !info.isConnected()) {
                BusProvider.getInstance().post(new NetworkEvent(ACTION_NETWORK_DISABLED));
                return;
            }
            BusProvider.getInstance().post(new NetworkEvent(ACTION_NETWORK_ENABLED));
            // A connected network always posts the enabled event first, then at most one type
            // event. A Wi-Fi connection gives ENABLED then WIFI_ENABLED, while a type that is
            // neither Wi-Fi nor mobile gives ENABLED alone.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                BusProvider.getInstance().post(new NetworkEvent(ACTION_WIFI_ENABLED));
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                BusProvider.getInstance().post(new NetworkEvent(ACTION_MOBILE_ENABLED));
            }
        }
    }

    /**
     * Counts the started activities of the running application; the app is in the foreground
     * while at least one is started.
     */
    public static class ActivityForegroundTracker implements ActivityLifecycleCallbacks {
        /**
         * The one instance set by MxBrowser.onCreate; being static, it lets isInForeground be
         * asked from anywhere without a reference to the application.
         */
        private static ActivityForegroundTracker current;
        private int startedCount = 0;

        public static boolean isInForeground() {
            return current != null && current.startedCount > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: A starts (1), B starts over it (2), A stops (1, still foreground), B stops
            // (0, background).
            startedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The floor at zero keeps an unmatched stop from driving the count negative, which
            // would make the next start still read as background (-1 then 0).
            if (startedCount > 0) {
                startedCount--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
