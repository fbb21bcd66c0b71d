/*
 * Keeps one shared ad-block state: whether blocking is on, whether the Adblock Plus engine is set
 * up, and a running count of blocked requests. start runs work on a background task in a fixed
 * order: initEngine loads bundled filter lists and marks the engine ready, loadUserData sets the
 * enabled flag and the acceptable-ads setting, and fetchRemoteEasyList sets the remote
 * subscriptions once. The first getEngine call that finds an engine also applies the stored
 * acceptable-ads preference. Blocked counts build up in memory and flushBlockedCount adds them to
 * the total kept in shared preferences.
 */
package com.mx.garralia.adblock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.adblock.setting.AdBlockEngineProvider;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.DebugUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.adblockplus.libadblockplus.android.AdblockEngine;

public class AdBlockManager {
    public static final String LOG_CAT = "BrowserAdBlocker";
    private static AdBlockManager instance;
    private static final String PREF_KEY_EASY_LIST_HAS_DOWNLOADED = "easy_list_has_downloaded";
    private static final String PREF_KEY_BLOCKED_REQUEST_COUNT = "blk_rqst_cnt";

    /**
     * Requests blocked since the last flush; the stored total is added to it whenever the count is
     * read.
     */
    private int blockedCount;

    /**
     * Volatile because the background task in start writes it and other threads read it;
     * loadUserData sets it true only when the switch is on and the CPU check passes.
     */
    private volatile boolean enabled = false;

    private volatile boolean engineReady = false;

    /**
     * Makes getEngine apply the acceptable-ads preference only once, on the first call that finds
     * an engine.
     */
    private boolean acceptableAdsApplied = false;

    private AdBlockManager() {
        // singleton
    }

    /**
     * Creates the instance lazily, taking the class lock only while it is still null.
     */
    public static AdBlockManager getInstance() {
        if (instance == null) {
            synchronized (AdBlockManager.class) {
                if (instance == null) {
                    instance = new AdBlockManager();
                }
            }
        }

        return instance;
    }

    public boolean isEngineReady() {
        return engineReady;
    }

    public boolean isSupported() {
        return DebugUtils.isEnabled();
    }

    private void loadUserData() {
        log("load user data");
        // Both checks must pass: with the switch on but an "armv6l" CPU this sets false.
        setEnabled(isAdBlockSwitchOn() && isArmSupported());
        applyAcceptableAdsSetting();
    }

    private boolean isAdBlockSwitchOn() {
        String switchKey = ApplicationHolder.getString(R.string.pref_key_ad_block_switch);
        SharedPreferences pref = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext());
        return pref.getBoolean(switchKey, false);
    }

    /**
     * When the ad block switch is on, inits the adblock engine, loads the user
     * data and fetches the remote easylist in the background.
     */
    public void start(final Context context) {
        // With the switch off nothing is scheduled, so engineReady stays false and enabled keeps
        // its prior value.
        if (isAdBlockSwitchOn()) {
            TaskManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // init engine and load user data
                    initEngine(context);
                    // Runs after initEngine so that applyAcceptableAdsSetting can reach the engine
                    // it set up.
                    loadUserData();

                    // fetch remote easylist
                    log("before fetch");
                    long start = System.currentTimeMillis();
                    fetchRemoteEasyList();
                    long cost = System.currentTimeMillis() - start;
                    log("after fetch, cost = " + cost + " ms");
                }
            });
        }
    }

    private void applyAcceptableAdsSetting() {
        String key = ApplicationHolder.getString(R.string.pref_key_adblock_enable_acceptable_ads);
        // An unset preference counts as true, so acceptable ads are on by default.
        setAcceptableAdsEnabled(SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(key, true));
    }

    private void initEngine(Context context) {
        // Makes repeat calls return at once; on an unsupported CPU the engine is never set up and
        // engineReady stays false.
        if (engineReady || !isArmSupported()) {
            return;
        }

        log("init adb engine");

        // Context.getDir creates this app-private directory if needed; the engine's data is kept
        // under it.
        String basePath = context.getDir("adblock", Context.MODE_PRIVATE).getAbsolutePath();
        log("path = " + basePath);
        // bundled filter lists, keyed by their subscription url
        Map<String, Integer> m = new HashMap<>();
        m.put("https://easylist-downloads.adblockplus.org/easylist.txt", R.raw.easylist);
        m.put("https://easylist-downloads.adblockplus.org/easylistchina+easylist.txt",
                R.raw.easylistchina_easylist);
        m.put("https://easylist-downloads.adblockplus.org/exceptionrules.txt",
                R.raw.exceptionrules);
        AdBlockEngineProvider.getInstance().init(context.getApplicationContext(), basePath,
                true, "ADBLOCK", context.getPackageName(),
                AppEnvironment.getInstance().getVersionName()
        ).preloadSubscriptions("ADBLOCK_PRELOAD", m);

        AdBlockEngineProvider.getInstance().setEnabled(true);

        // Set only after the provider's init and enable calls have returned.
        engineReady = true;
    }

    private void fetchRemoteEasyList() {
        // Runs only while the flag is still true, which is its default on first use. It is written
        // false once the subscriptions are set, so later starts do not reset them.
        if (SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(PREF_KEY_EASY_LIST_HAS_DOWNLOADED, true)) {
            log("fetchRemoteEasyListIfNeeded");

            Set<String> set = new HashSet<String>();
            set.add("https://easylist-downloads.adblockplus.org/easylist.txt");
            set.add("https://easylist-downloads.adblockplus.org/easylistchina+easylist.txt");
            set.add("https://easylist-downloads.adblockplus.org/exceptionrules.txt");
            AdblockEngine engine = getEngine();
            if (engine == null) {
                // Returns without clearing the flag, so a later start tries the fetch again.
                return;
            }
            engine.setSubscriptions(set);
            SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), PREF_KEY_EASY_LIST_HAS_DOWNLOADED, false);
        }
    }

    AdblockEngine getEngine() {
        // apply the acceptable ads setting once, as soon as the engine is available
        if (AdBlockEngineProvider.getInstance().getEngine() != null && !acceptableAdsApplied) {
            // The flag is set before applying so that the nested getEngine call from
            // setAcceptableAdsEnabled skips this block instead of recursing.
            acceptableAdsApplied = true;
            applyAcceptableAdsSetting();
        }
        return AdBlockEngineProvider.getInstance().getEngine();
    }

    /**
     * Synchronized with flushBlockedCount, so an increment cannot land between that method's read
     * and its reset.
     */
    synchronized void increaseBlockedCount() {
        ++blockedCount;
        log("increase global blocked count = " + blockedCount);
    }

    public long getBlockedRequestCount() {
        // Adds the in-memory count to the stored one: 3 in memory with 10 stored gives 13.
        return blockedCount + loadBlockedCount();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAcceptableAdsEnabled(boolean enabled) {
        // Goes through getEngine, which may first apply the stored setting once.
        if (getEngine() != null) {
            log("set acceptable ads " + enabled + " success");
            getEngine().setAcceptableAdsEnabled(enabled);
        } else {
            log("set acceptable ads " + enabled + " failed");
        }
    }

    public synchronized void flushBlockedCount() {
        if (blockedCount != 0) {
            // The stored value becomes the full total: 10 stored plus 3 in memory writes 13, then
            // memory resets to 0 and the reported count stays 13. With 0 in memory nothing is
            // written.
            long oldCount = getBlockedRequestCount();
            SharedPrefUtils.putLong(ApplicationHolder.getApplicationContext(), PREF_KEY_BLOCKED_REQUEST_COUNT, oldCount);
            blockedCount = 0;
        }
    }

    private long loadBlockedCount() {
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getLong(PREF_KEY_BLOCKED_REQUEST_COUNT, 0);
    }

    public void dispose(final Context context) {
        // Disposes only when the provider has an engine; with none this does nothing.
        if (getEngine() != null) {
            getEngine().dispose();
        }
    }

    public boolean isArmSupported() {
        boolean supported = false;
        // Needs API 21 or higher and an arch string containing "arm" but not "armv6": "armv7l"
        // passes, while "armv6l", "x86" or an empty string fail.
        if (AppEnvironment.SDK_VER >= Build.VERSION_CODES.LOLLIPOP) {
            String osArch = AppEnvironment.getInstance().getOsArch();
            if (!TextUtils.isEmpty(osArch) && osArch.contains("arm") && !osArch.contains("armv6")) {
                supported = true;
            }
        }
        return supported;
    }

    public static void log(String msg) {
        // Logs every message at warn level under LOG_CAT.
        LogUtils.warn(LOG_CAT, msg);
    }
}
