package com.calsano.mge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubs.server.GameCentreServer;
import stubs.server.Server;

/** Shared by the game-centre tests: the local server, and waiting for replies that arrive on other threads. */
final class MgeTestSupport {
    private MgeTestSupport() {
    }

    static void startServer() {
        Server.start();
        GameCentreServer.register();
    }

    /** Runs the main looper until the condition holds (replies come from Volley's and the loader's threads). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
