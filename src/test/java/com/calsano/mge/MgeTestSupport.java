package com.calsano.mge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.calsano.mge.json.GameItem;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import stubs.server.GameCentreServer;
import stubs.server.Server;

/** Shared by the game-centre tests: the local server, its games, and waiting for replies from other threads. */
final class MgeTestSupport {
    private MgeTestSupport() {
    }

    /** Starts the local server and forgets the game centre's state kept in statics by an earlier test. */
    static void startServer() throws Exception {
        Server.start();
        GameCentreServer.register();
        for (String field : new String[] {"sInstance", "sRequestQueue", "sImageLoader", "sGameList", "sBannerList"}) {
            run.ProcessStart.forget(GameSettingsManager.class, field);
        }
        run.ProcessStart.forget(MgeAccountManager.class, "sInstance");
        run.ProcessStart.forget(MgeApkManager.class, "sInstance");
    }

    /** A game as the server's detail URL gives it (the reply an mge:// link launch parses). */
    static GameItem game(String packageId) throws Exception {
        try (InputStream in = new URL("http://gc.mge.example/api/game?package_id=" + packageId).openStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), GameItem.class);
        }
    }

    /** Runs the main looper until the condition holds (replies come from Volley's and the loaders' threads). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // generous: the tests share few CPUs with other builds
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // the clock moves on too, so frames (a list's layout) and delayed messages run
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static String text(View view) {
        return String.join("\n", com.mx.garralia.Fragments.texts(view));
    }
}
