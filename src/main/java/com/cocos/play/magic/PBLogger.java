/*
 * Thin static wrapper over android.util.Log that prefixes every message with an arrow marker and
 * drops all output while the shared enabled flag is false.
 */
package com.cocos.play.magic;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PBLogger {
    private static final String PREFIX = "==> ";
    private static boolean enabled = true;

    public static void setLoggingEnabled(boolean flag) {
        enabled = flag;
        // Runs after the flag changes, so this line is only logged when logging is being turned
        // on.
        info("PBLog", "enableLogging: " + flag);
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(tag, PREFIX + message);
        }
    }

    public static void error(String tag, String message) {
        if (enabled) {
            Log.e(tag, PREFIX + message);
        }
    }

    public static void logException(String tag, Exception e) {
        if (enabled) {
            StringWriter writer = new StringWriter();
            // The stack trace is rendered into a string first, so the whole trace goes out as one
            // error-level entry.
            e.printStackTrace(new PrintWriter(writer, true));
            error(tag, writer.toString());
        }
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(tag, PREFIX + message);
        }
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, PREFIX + message);
        }
    }

    public static void verbose(String tag, String message) {
        if (enabled) {
            Log.v(tag, PREFIX + message);
        }
    }
}
