/*
 * Runs StatisticTask directly against a stub HTTP server. The first test polls until today's date,
 * formatted as yyyyMMdd, is saved under SEND_STATISTICS_ONLINE_DATE. The second test replaces the
 * online-ping route on two hosts with a handler that records whether each request came over HTTPS.
 * Each test initialises AppBootstrap, then AppEnvironment, then the network state before building
 * the task.
 */
package com.mx.garralia.statistics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.startup.AppBootstrap;
import com.mx.brisarex.text.DateUtils;

import com.mx.brisarex.network.NetworkUtils;

import com.mx.garralia.note.SignedInUser;

import com.sun.net.httpserver.HttpsExchange;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.Server;
import stubs.server.SettingsServer;

/** The daily online ping: signed with vrf, and the day is recorded once the server accepts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatisticTaskTest {

    @Before
    public void setUp() throws Exception {
        run.ProcessStart.useThisTestsApplication();
    }

    @Test
    public void anAcceptedPingRecordsTheDay() throws Exception {
        Server.start();
        SettingsServer.register();
        Application app = RuntimeEnvironment.getApplication();
        AppBootstrap.init(app);
        AppEnvironment.getInstance().init(app);
        NetworkUtils.resolveNetwork(app);

        // run() is called on the test thread, and the test then polls only for the date write.
        new StatisticTask(app, null, 8388611).run();

        // the day is written in the background
        SignedInUser.waitFor("the day recorded", () -> DateUtils.formatNow("yyyyMMdd").equals(
                SharedPrefUtils.getPreferences(app).getString(StatisticTask.SEND_STATISTICS_ONLINE_DATE, "")));
    }

    @Test
    public void theOnlinePingIsSentOverHttps() throws Exception {
        // The handler runs on the server's threads, so the list must accept concurrent additions.
        List<Boolean> secure = new CopyOnWriteArrayList<>();
        // Both hosts get the route, so the ping is caught whichever host the environment picks.
        for (String host : new String[] {"stats-cn.example", "stats-global.example"})
            Server.route(host, "/phone-1/online", exchange -> {
                secure.add(exchange instanceof HttpsExchange);
                Server.send(exchange, 200, "text/plain", "ok");
            });
        try {
            Application app = RuntimeEnvironment.getApplication();
            AppBootstrap.init(app);
            AppEnvironment.getInstance().init(app);
            NetworkUtils.resolveNetwork(app);

            new StatisticTask(app, null, 8388611).run();

            // A single-element list holding true means exactly one ping arrived, and it came over
            // HTTPS.
            assertEquals(Collections.singletonList(true), secure);
        } finally {
            // In finally, so the settings server's routes are registered again even when the
            // assertion fails.
            SettingsServer.register();
        }
    }
}
