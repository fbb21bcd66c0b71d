package com.mx.garralia.adblock.setting;

import android.content.Context;

import com.mx.brisarex.log.LogUtils;

import org.adblockplus.libadblockplus.android.AdblockEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Holds the one ad block engine of the process. {@link #init} records where and for whom the
 * engine runs, {@link #preloadSubscriptions} reads the bundled filter lists, and the engine is
 * built on the first {@link #getEngine()} with the preloaded lists subscribed.
 */
public class AdBlockEngineProvider {
    private static final String TAG = "AdBlockEngineProvider";
    private static AdBlockEngineProvider instance;

    private Context context;
    private String basePath;
    private boolean developmentBuild;
    private String preferenceName;
    private String packageName;
    private String version;
    private String preloadPreferenceName;
    private final Map<String, String> preloadedLists = new HashMap<>();
    private boolean enabled = false;
    private AdblockEngine engine;

    private AdBlockEngineProvider() {
    }

    public static synchronized AdBlockEngineProvider getInstance() {
        if (instance == null) {
            instance = new AdBlockEngineProvider();
        }
        return instance;
    }

    public AdBlockEngineProvider init(Context context, String basePath, boolean developmentBuild,
                                      String preferenceName, String packageName, String version) {
        this.context = context.getApplicationContext();
        this.basePath = basePath;
        this.developmentBuild = developmentBuild;
        this.preferenceName = preferenceName;
        this.packageName = packageName;
        this.version = version;
        return this;
    }

    /**
     * Reads each raw resource as the text of the subscription at its URL, so those lists are not
     * downloaded.
     */
    public AdBlockEngineProvider preloadSubscriptions(String preferenceName, Map<String, Integer> urlToResourceId) {
        this.preloadPreferenceName = preferenceName;
        for (Map.Entry<String, Integer> entry : urlToResourceId.entrySet()) {
            try {
                preloadedLists.put(entry.getKey(), readRaw(entry.getValue()));
            } catch (Exception e) {
                LogUtils.warn(TAG, "preload failed: " + entry.getKey());
            }
        }
        return this;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (engine != null) {
            engine.setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Null until init has run; built on the first call after it. */
    public synchronized AdblockEngine getEngine() {
        if (engine == null && context != null) {
            engine = new AdblockEngine(preloadedLists, new LinkedHashSet<>(preloadedLists.keySet()));
            engine.setEnabled(enabled);
        }
        return engine;
    }

    private String readRaw(int resId) throws Exception {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
