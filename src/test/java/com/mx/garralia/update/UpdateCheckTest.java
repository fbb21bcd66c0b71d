/*
 * Runs the update check against the local update server through UpdateManager and
 * MxVersionHandler. A first-launch background check stores the quickdial resource and the offered
 * version, and a manual check shows the changelog. A Wi-Fi check downloads the APK, and a later
 * check offers it until it is ignored. The requests for the update file and for the ad-block
 * library go over HTTPS. Each test first starts the server and initialises the bootstrap,
 * environment and update manager, since the checks run through them; the checks work on background
 * threads, so waitFor polls a condition while moving the main looper's clock, letting results
 * posted back to the main thread arrive.
 */
package com.mx.garralia.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.settings.SettingPage;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.startup.AppBootstrap;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.Server;
import stubs.server.SettingsServer;

/** The update check (the browser's Application started) against the local update server, which offers version 1000 and a quickdial resource. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Server.start();
        SettingsServer.register();
        app = RuntimeEnvironment.getApplication();
        // A fixed Android ID is set before the bootstrap and environment are initialised, so code
        // that reads it at start-up finds a value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        AppBootstrap.init(app);
        AppEnvironment.getInstance().init(app);
        UpdateManager.getInstance().init(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Each round advances the main looper by 100 ms of its clock, then sleeps 20 ms of real time
     * for the background threads; the deadline is 20 s of wall-clock time. A condition met on the
     * third round costs about 60 ms of real time and 300 ms of looper time.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The settings screen in front, its task on top as on a device (the dialogs show only then). */
    private SettingPage showSettings() {
        SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        // A single running task whose top activity is the settings page makes that page the front
        // task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = page.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        return page;
    }

    @Test
    public void backgroundCheckAtFirstLaunchDownloadsTheListedResources() throws Exception {
        // as AccountActivity does on a fresh start
        UpdateManager.getInstance().checkServerConf(AppEnvironment.updateUrl, true,
                AppEnvironment.getInstance().getLanguage(), false);

        // The stored version under this key turns positive once the resource is in place.
        waitFor("the quickdial resource", () -> prefs.getInt("res.quickdial.en.ver", 0) > 0);
        String path = UpdateManager.getInstance().getResPath("quickdial");
        // The stored file must match the server's resource byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/update/resources/quickdial.xml")),
                Files.readAllBytes(Paths.get(path)));
        // The version the server offers, 1000, is recorded as the new version.
        assertEquals(1000, prefs.getInt("new_version", 0));
    }

    @Test
    public void manualCheckFromAboutOffersTheNewerVersion() throws Exception {
        SettingPage page = showSettings();
        NetworkUtils.resolveNetwork(app);

        MxVersionHandler.getInstance().checkUpdate(page);  // the About page's "Check for updates" row

        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView changelog = (TextView) dialog.findViewById(R.id.changelog_tv);
        assertNotNull(changelog);
        // Both sides are trimmed, so only leading or trailing whitespace may differ.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/update/changelog.txt")), "UTF-8").trim(),
                changelog.getText().toString().trim());
    }

    @Test
    public void aDownloadedUpdateIsOfferedAndIgnoreIsKept() throws Exception {
        showSettings();
        // A connected Wi-Fi network, which the background APK download below relies on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkUtils.resolveNetwork(app);
        File downloads = new File(app.getFilesDir(), "downloads");
        downloads.mkdirs();
        AppEnvironment.getInstance().setDownloadPath(app, downloads.getPath());  // as the download folder setting does
        String language = AppEnvironment.getInstance().getLanguage();

        // on Wi-Fi the background check downloads the newer APK
        UpdateManager.getInstance().checkServerConf(AppEnvironment.updateUrl, true, language, true);
        // The downloaded APK's path is stored under "update_" plus the version, here update_1000.
        waitFor("the APK download", () -> prefs.getString("update_1000", null) != null);
        assertTrue(new File(prefs.getString("update_1000", null)).exists());

        // the next check offers it; "ignore" (cancel) is kept
        UpdateManager.getInstance().checkServerConf(AppEnvironment.updateUrl, true, language, true);
        waitFor("the downloaded-update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The negative button is the ignore choice; clicking it stores the ignore flag for version
        // 1000.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative_btn).performClick();
        assertTrue(prefs.getBoolean(MxVersionHandler.UPDATE_IGNORE_PREFIX + 1000, false));

        // Forgetting earlier dialogs keeps the dialog just dismissed from counting in the last
        // check.
        ShadowDialog.reset();
        UpdateManager.getInstance().checkServerConf(AppEnvironment.updateUrl, true, language, true);
        // There is no event to wait for when nothing should show, so the check gets 2 s of real
        // time and then 5 s of looper time before the assertion that no dialog shows.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theUpdateCheckAsksTheServerOverHttps() throws Exception {
        // A copy-on-write list, because the handler adds from a server thread while the test
        // thread reads.
        List<Boolean> secure = new CopyOnWriteArrayList<>();
        // Both hosts are routed, so the request is recorded whichever of them the check asks; each
        // answers with an empty update element.
        for (String host : new String[] {"mm.acmebrowser-cn.example", "mm.acmebrowser-com.example"})
            Server.route(host, "/mxbrowser/update.jsp", exchange -> {
                secure.add(exchange instanceof HttpsExchange);
                Server.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n</update>\n");
            });
        try {
            UpdateManager.getInstance().checkServerConf(AppEnvironment.updateUrl, true,
                    AppEnvironment.getInstance().getLanguage(), true);

            waitFor("the update request", () -> !secure.isEmpty());
            // Exactly one request arrived, and it was an HTTPS exchange.
            assertEquals(Collections.singletonList(true), secure);
        } finally {
            // Registering the settings routes again puts them back over the override, for the
            // tests after this one.
            SettingsServer.register();
        }
    }

    @Test
    public void onWifiTheAdBlockLibraryIsAskedForOverHttps() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkUtils.resolveNetwork(app);
        List<Boolean> secure = new CopyOnWriteArrayList<>();
        Server.route("downloads.example", "/so/", exchange -> {
            secure.add(exchange instanceof HttpsExchange);
            Server.send(exchange, 404, "text/plain", "not found");
        });
        try {
            // No wait follows, so the request must have been made by the time downloadAll returns;
            // the 404 answer ends it.
            UpdateManager.getInstance().resourceDownloader.downloadAll();

            assertEquals(Collections.singletonList(true), secure);
        } finally {
            SettingsServer.register();
        }
    }
}
