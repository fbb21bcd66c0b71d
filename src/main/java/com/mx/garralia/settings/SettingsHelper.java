/*
 * Groups actions used by the settings screens. It turns stored choice values into display labels
 * through WebSettings2; clears WebView caches, cookies, form data and saved credentials; resets
 * preferences; and reads brightness and molebox values. clearSelectedData runs the chosen clear
 * actions on a TaskManager background task, sends WebView cookie and cache work to the UI thread,
 * then shows a snackbar and calls the registered listener. getInstance creates one shared instance
 * lazily, and that instance holds the listener.
 */
package com.mx.garralia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.note.importer.NoteImporter;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import java.io.File;
import java.util.List;
import java.util.Set;

public class SettingsHelper {
    private static SettingsHelper instance = null;
    /**
     * Notified after clearSelectedData finishes; set by setListener and cleared by clearListener.
     */
    private MxFragment.SafetyFragment.SafetyClearListener listener;

    private final String tag = "MxSettingsHelper";

    public SettingsHelper() {
    }

    /**
     * Creates the shared instance on the first call, without locking.
     */
    public static SettingsHelper getInstance() {
        if (instance == null)
            instance = new SettingsHelper();
        return instance;
    }

    /**
     * Each label method passes a choices array, its matching values array and the stored value to
     * WebSettings2.getChoiceLabel.
     */
    protected CharSequence getTextSizeLabel(String value) {
        return WebSettings2.getInstance().getChoiceLabel(R.array.pref_text_size_choices, R.array.pref_text_size_values, value);
    }

    protected CharSequence getScreenRotationLabel(String value) {
        return WebSettings2.getInstance().getChoiceLabel(R.array.pref_screen_rotation_choices, R.array.pref_screen_rotation_values, value);
    }

    protected CharSequence getUaSelectionLabel(String value) {
        return WebSettings2.getInstance().getChoiceLabel(R.array.ua_selection_choices, R.array.pref_ua_values, value);
    }

    protected CharSequence getUaLabel(String value) {
        return WebSettings2.getInstance().getChoiceLabel(R.array.pref_ua_choices, R.array.pref_ua_values, value);
    }

    protected CharSequence getTemperatureUnitLabel(String value) {
        return WebSettings2.getInstance().getChoiceLabel(R.array.pref_temperature_unit_choices, R.array.pref_temperature_unit_values, value);
    }

    /**
     * Clears favicons, the WebView cache including disk files, and WebStorage data. It constructs
     * a WebView, which Android requires on the UI thread, so clearSelectedData posts it there. The
     * temporary WebView is destroyed once its cache is cleared, and before KitKat the Chromium
     * cache directory is deleted by path as well.
     */
    void clearWebCache(Context context) {
        WebIconDatabase.getInstance().removeAllIcons();

        WebView webView = new WebView(context);
        webView.clearCache(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            clearChromiumCache();
        }
        webView.destroy();

        clearWebStorage();
    }

    private void clearChromiumCache() {
        // Directory under the app cache path; used only before KitKat.
        String cacheDir = AppEnvironment.getInstance().getCacheDirPath() + "/webviewCacheChromium/";

        FileUtils.delete(new File(cacheDir));
        FileUtils.delete(cacheDir);
    }

    public void clearWebStorage() {
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * Removes every cookie; SQLite disk I/O or corruption errors from the cookie store are printed
     * and swallowed so the rest of the clear continues.
     */
    void clearCookies(Context context) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes saved form data, printing and ignoring SQLite I/O or corruption errors.
     */
    void clearFormData(Context context) {
        try {
            WebViewDatabase db = WebViewDatabase.getInstance(context);
            db.clearFormData();
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes saved site passwords and HTTP auth credentials from the WebView database, with the
     * same SQLite error handling.
     */
    void clearCredentials(Context context) {
        try {
            WebViewDatabase db = WebViewDatabase.getInstance(context);
            db.clearUsernamePassword();
            db.clearHttpAuthUsernamePassword();
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores default settings by deleting stored keys from the default SharedPreferences. It
     * then reloads the download path and re-syncs BrowserSettings from the same store.
     */
    void resetSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> mxSelected = prefs.getAll().keySet();
        // Remove all settings keys but keep the "feature_" tip flags
        for (String key : mxSelected) {
            // indexOf == 0 means the key starts with the prefix: "pref_key_text_size" is removed,
            // while "feature_pref_key_x" is kept although it contains pref_key.
            if (key.indexOf("pref_key") >= 0 && key.indexOf(FeatureManager.PREF_KEY_FEATURE_PREFIX) != 0) {
                editor.remove(key);
                LogUtils.info("SettingHelper", key);
            }
        }
        editor.remove(ApplicationHolder.getString(R.string.pref_key_auto_fullscreen));
        // apply updates the in-memory preferences at once and writes to disk later, so the reload
        // and sync below already see the removed keys.
        editor.apply();
        AppEnvironment.getInstance().loadDownloadPath(context);
        BrowserSettings.getInstance().syncSharedPreferences(PreferenceManager.getDefaultSharedPreferences(ApplicationHolder.getApplicationContext()));
    }

    /**
     * Returns the system brightness as a percent of 255, scaled by 0.68; the finally block scales
     * the fallback too. 255 gives 100 and then 68; 128 gives 50 by integer division and then 34;
     * an unreadable setting gives 68.
     */
    protected int getScreenBrightnessPercent(Context activity) {
        int defaultBrightPercent = 100;

        try {
            int brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            defaultBrightPercent = brightness * 100 / 255;

        } catch (Exception e) {
            // keep full brightness as the default
        } finally {
            // The compound assignment truncates back to int, so 100 * 0.68 becomes 68.
            defaultBrightPercent *= 0.68;
        }

        return defaultBrightPercent;
    }

    /**
     * Reads the stored value as a string defaulting to "1". An empty string also yields 1, and a
     * non-numeric string makes Integer.valueOf throw NumberFormatException.
     */
    public int getMoleboxSetting() {
        String moleboxSetting = ApplicationHolder.getApplicationContext().getString(R.string.pref_key_header_molebox);
        String result = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getString(moleboxSetting, "1");
        return TextUtils.isEmpty(result) ? 1 : Integer.valueOf(result);
    }

    /**
     * Defaults to true when the flag was never stored.
     */
    public boolean isMoleboxAutoSync() {
        String autoSync = ApplicationHolder.getApplicationContext().getString(R.string.pref_key_molebox_auto_sync);
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(autoSync, true);
    }

    /**
     * Runs each requested clear action in list order on a background task, matching entries
     * against the preference key strings; unknown entries are ignored. For an anonymous online
     * account, molebox notes are reset and re-imported; otherwise local notes are imported for the
     * current user. Cookie and cache clearing are posted to the current activity's UI thread.
     */
    public void clearSelectedData(List<String> list) {
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (String str : list) {
                    if (str.equals(ApplicationHolder.getApplicationContext().getString(R.string.pref_key_clear_molebox))) {
                        NoteImporter importer = new NoteImporter();
                        if (AccountManager.getInstance().isOnlineAnonymous()) {
                            importer.resetAndImport();
                        } else {
                            importer.importLocalNotes(AccountManager.getInstance().getUserId());
                        }
                    } else if (str.equals(ApplicationHolder.getApplicationContext().getString(R.string.pref_key_clear_form_data))) {
                        SettingsHelper.getInstance().clearFormData(ApplicationHolder.getApplicationContext());
                        SettingsHelper.getInstance().clearCredentials(ApplicationHolder.getApplicationContext());
                    } else if (str.equals(ApplicationHolder.getApplicationContext().getString(R.string.pref_key_clear_history))) {
                        HistoryManager.getInstance().clearHistory();
                    } else if (str.equals(ApplicationHolder.getApplicationContext().getString(R.string.pref_key_clear_cookies))) {
                        TaskManager.getInstance().runOnUiThread(AppUtils.getCurrentActivity(), new Runnable() {
                            @Override
                            public void run() {
                                SettingsHelper.getInstance().clearCookies(ApplicationHolder.getApplicationContext());
                            }
                        });
                    } else if (str.equals(ApplicationHolder.getApplicationContext().getString(R.string.pref_key_clear_cache))) {
                        TaskManager.getInstance().runOnUiThread(AppUtils.getCurrentActivity(), new Runnable() {
                            @Override
                            public void run() {
                                SettingsHelper.getInstance().clearWebCache(ApplicationHolder.getApplicationContext());
                            }
                        });
                    }
                }
                // Posted after any cookie or cache jobs queued in the loop; shows the success
                // message and notifies the listener when one is set.
                TaskManager.getInstance().runOnUiThread(AppUtils.getCurrentActivity(), new Runnable() {
                    @Override
                    public void run() {
                        SnackbarManager.getInstance().showTextResource(R.string.pref_clear_select_data_success);
                        if (listener != null) {
                            listener.onClearFinished();
                        }
                    }
                });
            }
        });
    }

    public void setListener(MxFragment.SafetyFragment.SafetyClearListener listener) {
        this.listener = listener;
    }

    public void clearListener(){
        this.listener = null;
    }
}
