/*
 * Sends the Play store's install-referrer broadcast to the app and checks what it leaves behind.
 * The campaign value from the referrer must be stored as channelId. One new line must be appended
 * to the stub server's install log, starting with the encrypted stats path. The log's line count
 * is taken before the broadcast, so lines from earlier runs are skipped.
 */
package com.mx.garralia.statistics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.startup.AppBootstrap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.Server;
import stubs.server.SettingsServer;

/** The install referrer broadcast of a first install: the channel is kept and the install report reaches the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayCampaignReceiverTest {

    @Test
    public void aFirstInstallKeepsTheChannelAndReportsTheInstall() throws Exception {
        Server.start();
        SettingsServer.register();
        Application app = RuntimeEnvironment.getApplication();
        AppBootstrap.init(app);
        AppEnvironment.getInstance().init(app);
        // The server directory comes from the server.dir system property, defaulting to
        // target/server.
        File log = new File(System.getProperty("server.dir", "target/server"), "stats/install.log");
        long before = log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).size() : 0;

        // the manifest registers the receiver for the Play store's INSTALL_REFERRER broadcast
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=play&utm_campaign=6200889001"));

        // Polls for up to 20000 ms until the log gains a line, idling the main looper on each pass
        // so the receiver's posted work runs, and sleeping 50 ms so the server can write.
        long end = System.currentTimeMillis() + 20000;
        while ((!log.exists() || Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).size() == before)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The utm_campaign value of the referrer, 6200889001, is what must be saved as channelId.
        assertEquals("6200889001", PreferenceManager.getDefaultSharedPreferences(app).getString("channelId", null));
        // Index before is the first line appended after the broadcast: with 3 earlier lines it
        // reads the fourth. After a timeout this throws instead.
        String last = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).get((int) before);
        assertTrue(last, last.startsWith("/stats/enc?keyid=default&data="));
    }
}
