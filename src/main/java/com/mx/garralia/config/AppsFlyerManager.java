/*
 * Wraps the AppsFlyer SDK for device and user attribution and click events. init gives the SDK the
 * device ids and the current user id, then starts tracking. trackFirstClickEvent keeps one
 * shared-preferences flag per user and tag, so each pair is reported only until it has been marked
 * on this device.
 */
package com.mx.garralia.config;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerManager {
    private static final String LOG_CAT = "MxAppsFlyer";
    private static final String BROWSER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    private static AppsFlyerManager instance;

    private AppsFlyerManager() {

    }

    public static AppsFlyerManager getInstance() {
        if (instance == null) {
            instance = new AppsFlyerManager();
        }
        return instance;
    }

    public void init(Application application) {
        AppsFlyerLib.getInstance().setImeiData(AppEnvironment.imei);
        AppsFlyerLib.getInstance().setAndroidIdData(AppEnvironment.androidId);
        AppsFlyerLib.getInstance().setCustomerUserId(AccountManager.getInstance().getUserId());
        LogUtils.info(LOG_CAT , "init MxAppsFlyer, appId=" + AppsFlyerLib.getInstance().getAppsFlyerUID(application));
        // Identifiers and the user id are set above, before tracking starts.
        AppsFlyerLib.getInstance().startTracking(application, BROWSER_DEV_KEY);
    }

    public void trackClickEvent(String tag) {
        LogUtils.info(LOG_CAT, "appsflyer click event tag :"+ tag);
        Map<String, Object> eventValue = new HashMap<>();
        // The tag is both the event name and the single value key, e.g. tag "buy" sends event
        // "buy" with {buy=1}.
        eventValue.put(tag, 1);
        AppsFlyerLib.getInstance().trackEvent(ApplicationHolder.getApplicationContext(), tag, eventValue);
    }

    public void trackFirstClickEvent(String tag) {
        String mid = AccountManager.getInstance().getUserId();
        if (shouldTrack(mid, tag)) {
            LogUtils.info(LOG_CAT, "appsflyer first click event tag :"+ tag);
            trackClickEvent(tag);
            // The pair is marked only after the event is sent; if trackClickEvent throws, the flag
            // stays true and a later call tries again.
            markTracked(mid, tag);
        }
    }

    // The preference key combines the user id and the event tag
    public boolean shouldTrack(String mid, String tag) {
        // A missing key reads as true, so a pair never seen before is tracked; e.g. mid "u1" and
        // tag "buy" read key "u1buy".
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(mid + tag, true);
    }

    public void markTracked(String mid, String tag) {
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), mid + tag, false);
    }

}
