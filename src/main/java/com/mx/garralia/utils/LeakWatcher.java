/*
 * Singleton that installs LeakCanary in init and hands objects to its RefWatcher in watch, both
 * only while FeatureFlags.enabled is true.
 */
package com.mx.garralia.utils;

import android.app.Application;

import com.mx.garralia.config.FeatureFlags;
import com.mx.brisarex.log.LogUtils;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class LeakWatcher {
    private static final String LOGTAG = "MxLeakCanary_TAG";

    private static LeakWatcher INSTANCE = new LeakWatcher();

    private RefWatcher refWatcher;

    private LeakWatcher() {
    }

    public void init(Application app) {
        if (FeatureFlags.enabled) {
            // When the flag is on, init has to run before watch, because refWatcher is only
            // assigned here.
            refWatcher = LeakCanary.install(app);
        }
    }

    public void watch(Object obj) {
        // The log is written whether or not the flag is on.
        LogUtils.warn(LOGTAG, "watchLeaky obj=" + obj);
        if (FeatureFlags.enabled) {
            refWatcher.watch(obj);
        }
    }

    public static LeakWatcher getInstance() {
        return INSTANCE;
    }
}
