/*
 * Holds browser-wide web settings as public fields and pushes them to WebViews through
 * java.util.Observable. syncSharedPreferences fills the fields from preferences and then notifies
 * observers; reloadSettings does the same using the app's default preferences. SettingsProvider
 * registers one Observer per WebSettings, which copies the fields in through apply; unbindSettings
 * removes that Observer. WebStorageSizeManager answers WebView storage quota requests and grows
 * quotas only within fixed totals.
 */
package com.mx.garralia.web.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;

import com.mx.garralia.R;
import com.mx.garralia.settings.SmartDisplayImageController;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Process-wide web settings read from shared preferences and pushed to every WebView bound
 * through {@link #getSettingsProvider()}. Observers are notified after every sync.
 */
public class WebSettings2 extends Observable {
    /**
     * Created lazily on first getInstance and shared for the rest of the process.
     */
    private static WebSettings2 instance = null;

    /** Ghost (incognito) mode, stored under "traceless". */
    public boolean traceless = false;
    /** Desktop user agent on, stored as the UA string under "ua_type". */
    public boolean pcMode = false;
    public boolean showSecurityWarnings = true;
    /**
     * The custom user agent string. It is null when none is stored and is used only while pcMode
     * is true.
     */
    public String userAgent = null;
    /**
     * Text zoom as a percentage, where 100 is normal size.
     */
    public int textZoom = 100;
    public boolean loadImages = true;
    public boolean acceptCookie = true;
    public boolean gestureEnabled = false;

    private final SettingsProvider settingsProvider = new SettingsProvider();
    private final WebStorageSizeManager webStorageSizeManager = new WebStorageSizeManager();

    private WebSettings2() {
    }

    public static WebSettings2 getInstance() {
        if (instance == null) {
            instance = new WebSettings2();
        }
        return instance;
    }

    /**
     * Rereads the application's preferences and pushes them to the bound WebViews.
     */
    public void reloadSettings() {
        syncSharedPreferences(SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()));
    }

    /**
     * Rereads every field from the given preferences, then notifies the bound WebViews.
     */
    public void syncSharedPreferences(SharedPreferences sp) {
        Context context = ApplicationHolder.getApplicationContext();
        traceless = sp.getBoolean("traceless", false);
        userAgent = sp.getString("ua_type", null);
        // Any non-empty stored UA turns desktop mode on; null or "" turns it off.
        pcMode = !TextUtils.isEmpty(userAgent);
        String zoom = sp.getString(context.getString(R.string.pref_key_text_size), null);
        // The zoom is reset on every sync, so a missing or non-numeric value falls back to 100.
        // For example, "-10" fails isDigitsOnly because of the minus sign. The isEmpty check comes
        // first because isDigitsOnly("") is true.
        textZoom = 100;
        if (!TextUtils.isEmpty(zoom) && TextUtils.isDigitsOnly(zoom)) {
            textZoom = Integer.parseInt(zoom);
        }
        acceptCookie = sp.getBoolean(context.getString(R.string.pref_key_accept_cookie), true);
        gestureEnabled = sp.getBoolean(context.getString(R.string.pref_key_gesture), false);
        // Image loading is not a stored key; SmartDisplayImageController decides it.
        loadImages = SmartDisplayImageController.getInstance().shouldLoadImages();
        // Observers are notified on every sync, even when no value changed.
        notifyChanged();
    }

    /**
     * Re-evaluates the image policy and pushes it to the bound WebViews.
     */
    public void applyNoImage() {
        loadImages = SmartDisplayImageController.getInstance().shouldLoadImages();
        notifyChanged();
    }

    public boolean isGestureEnabled() {
        return gestureEnabled;
    }

    /**
     * The label at the position of value in the values array; the first label when value is not
     * one of the values.
     */
    public CharSequence getChoiceLabel(int choicesRes, int valuesRes, String value) {
        Context context = ApplicationHolder.getApplicationContext();
        CharSequence[] choices = context.getResources().getTextArray(choicesRes);
        CharSequence[] values = context.getResources().getTextArray(valuesRes);
        // The loop is bounded by both arrays. With values {"90","100","120"} and choices
        // {"Small","Normal","Large"}, "120" gives "Large" and "130" gives "Small". With no choices
        // at all, the value itself is returned.
        for (int i = 0; i < values.length && i < choices.length; i++) {
            if (TextUtils.equals(values[i], value)) {
                return choices[i];
            }
        }
        return choices.length > 0 ? choices[0] : value;
    }

    public WebStorageSizeManager getWebStorageSizeManager() {
        return webStorageSizeManager;
    }

    public SettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    void notifyChanged() {
        // notifyObservers does nothing unless setChanged was called first, and it clears the
        // changed flag afterwards.
        setChanged();
        notifyObservers();
    }

    /**
     * Copies the fields of a WebSettings2 into one WebView's settings on every change.
     */
    public static class SettingsProvider {
        /**
         * The map is keyed by WebSettings instance, so each settings object has at most one
         * observer.
         */
        private final Map<WebSettings, Observer> bound = new HashMap<>();

        public Observer bindSettings(final WebSettings settings, WebSettings2 settings2) {
            // Binding the same settings again returns the existing observer and does not register
            // a second one.
            Observer observer = bound.get(settings);
            if (observer == null) {
                observer = new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        apply(settings, (WebSettings2) observable);
                    }
                };
                bound.put(settings, observer);
                settings2.addObserver(observer);
            }
            // Binding does not apply any values. Callers call update on the returned observer to
            // push the current values at once.
            return observer;
        }

        public void unbindSettings(WebSettings settings, WebSettings2 settings2) {
            // Unbinding settings that were never bound does nothing.
            Observer observer = bound.remove(settings);
            if (observer != null) {
                settings2.deleteObserver(observer);
            }
        }

        /**
         * This field is shared by every WebView bound to this provider. It is captured from the
         * first settings applied, before any override, and is restored whenever desktop mode is
         * off.
         */
        private String defaultUserAgent;

        void apply(WebSettings settings, WebSettings2 s) {
            if (defaultUserAgent == null) {
                defaultUserAgent = settings.getUserAgentString();
            }
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setTextZoom(s.textZoom);
            settings.setLoadsImagesAutomatically(s.loadImages);
            settings.setBlockNetworkImage(!s.loadImages);
            // Desktop mode uses the stored UA string; otherwise the captured default UA is
            // restored.
            settings.setUserAgentString(s.pcMode ? s.userAgent : defaultUserAgent);
            // ghost mode keeps nothing: no cache, no form data
            settings.setCacheMode(s.traceless ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
            settings.setSaveFormData(!s.traceless);
            // CookieManager is process-wide, so each apply sets cookie acceptance for every
            // WebView. Ghost mode refuses cookies even when the cookie setting is on.
            CookieManager.getInstance().setAcceptCookie(s.acceptCookie && !s.traceless);
        }
    }

    /**
     * Grants web databases and the app cache room up to a fixed share of the storage.
     */
    public static class WebStorageSizeManager {
        /**
         * The quota step is 1 MiB, the total database quota is 50 MiB, and the app cache limit is
         * 20 MiB.
         */
        static final long QUOTA_INCREASE_STEP = 1024 * 1024;
        static final long MAX_TOTAL_QUOTA = 50 * 1024 * 1024;
        static final long MAX_APPCACHE_SIZE = 20 * 1024 * 1024;

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // The room still free under the total database quota.
            long left = MAX_TOTAL_QUOTA - totalUsedQuota;
            long newQuota = currentQuota;
            if (currentQuota == 0) {
                // a new database asks for its estimated size
                if (estimatedSize <= left) {
                    // If the estimate does not fit, the new quota stays at 0, which refuses the
                    // database.
                    newQuota = estimatedSize;
                }
            } else {
                // Each growth step is at least one step, or the estimated size if larger. For
                // example, a 2 MiB database estimating 0.5 MiB with 10 MiB already used grows to 3
                // MiB. With 49.5 MiB used, 1 MiB does not fit, so it stays at 2 MiB.
                long increase = Math.max(QUOTA_INCREASE_STEP, estimatedSize);
                if (increase <= left) {
                    newQuota = currentQuota + increase;
                }
            }
            // The updater is called on every path, so the WebView is never left waiting for an
            // answer.
            quotaUpdater.updateQuota(newQuota);
        }

        public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
                                             WebStorage.QuotaUpdater quotaUpdater) {
            long newQuota = quota + requiredStorage;
            // The cache grows only if the sum fits the limit. For example, 18 MiB plus 3 MiB
            // exceeds 20 MiB, so the quota stays at 18 MiB.
            quotaUpdater.updateQuota(newQuota <= MAX_APPCACHE_SIZE ? newQuota : quota);
        }
    }
}
