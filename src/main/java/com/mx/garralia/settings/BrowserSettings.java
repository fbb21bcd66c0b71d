/*
 * Holds a process-wide snapshot of browser settings. Values are read from the default
 * SharedPreferences into public fields that other code reads directly. init must run first: it
 * keeps the application context, copies values from older preference keys once, then loads the
 * fields. Each later call to syncSharedPreferences reloads the fields and then notifies Observable
 * observers. Several defaults come from locale checks or the current screen brightness. Many
 * fields use their current in-memory value as the fallback, so a reload does not reset them to
 * their initializers.
 */
package com.mx.garralia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.homepage.news.NewsLocale;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import java.io.File;
import java.util.Observable;

public class BrowserSettings extends Observable {
    private final static String LOG_TAG = "BrowserSettings";
    
    /**
     * Set on the first getInstance call and then reused for the life of the process.
     */
    private static BrowserSettings instance = null;
    
    /**
     * Fallback homepage; readPreferences restores this value whenever the stored homepage is
     * missing or empty.
     */
    public String homepage = "mx://home";
    public boolean notifyPush = true;
    public boolean improveExperience = false;
    public boolean checkUpdate = true;
    public boolean clearHistoryExit = false;
    public boolean exitNotTips = false;
    /**
     * Stored as a string under PREF_HOMEPAGE_TEMPERATURE_UNIT and parsed with Integer.valueOf, so
     * the preference must hold digits.
     */
    public int temperatureUnit = 0;
    public boolean recommendRebsites = true;
    public boolean newsUpdatePolicy = false;
    public boolean hideNews = false;
    public boolean websiteScale = false;
    public boolean quickScrollByVolume = false;
    public boolean autoFullscreen = true;
    public boolean immersiveMode = false;
    public boolean backClose = false;
    public boolean startRedoPage = true;
    /**
     * No initializer, so it starts false; syncSharedPreferences uses the current value as its
     * default, so an absent key keeps whatever was loaded before.
     */
    public boolean defaultWakelock;
    /**
     * Percentage; when nothing is stored it falls back to the system screen brightness percent
     * from SettingsHelper.
     */
    public int brightness;
    public boolean nightModeDialog = false;

    public boolean marketDownload = true;
    
    /**
     * Marker key in SharedPrefUtils preferences; once it is true, migrateLegacyPreferences returns
     * immediately.
     */
    private String updateFlagKey = "has_update_from_mx4";

    /**
     * Application context kept by init. It is null until init or loadFromContext runs, and
     * readPreferences needs it to resolve resource keys.
     */
    private Context context;
    
    /**
     * Private, so instances come only from getInstance.
     */
    private BrowserSettings() {
        
    }
    
    /**
     * The context must be stored before migration and loading, because both read keys through it.
     * Migration runs first so that the load sees the copied values.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        migratePreferences(this.context);
        loadFromContext(this.context);
    }
    
    public Context getContext() {
        return context;
    }
    
    public final static String PREF_HOMEPAGE_NEWS_SHOW_POLICY = "pref_key_news_show_policy";

    public final static String PREF_HOMEPAGE_NEWS_UPDATE_POLICY = "pref_key_news_update_policy";
    
    public final static String PREF_DEFAULT_BROWSER_WAKELOCK = "browser_default_wakelock";
    //浏览器亮度
    public final static String PREF_BROWSER_BRIGHTNESS = "browser_brightness";
    
    // 昼夜模式引导弹窗
    public final static String PREF_BROWSER_NIGHT_DIALOG = "night_mode_dialog_not_prompt";
    public final static String PREF_QUICK_DIAL_NEW = "quick_dial_new";
    public final static String PREF_DIRTY_RUL_NEW = "dirty_url_new";
    
    public final static String PREF_AUTO_FILL_SIGNATURE_VERSION = "auto_fill_signature_local_version";

    public final static String PREF_SUPPORT_MARKET_DOWNLOAD = "support_market_download";
    //首页温度单位
    public final static String PREF_HOMEPAGE_TEMPERATURE_UNIT = "pref_key_temperature_unit";
    //是否启动展示热门网站列表
    public final static String PREF_HOMEPAGE_RECOMMEND_WEBSITE = "pref_key_homepage_recommend_websites";
    //自动填写类型
    public final static String PREF_KEY_AUTOFILL_TYPE = "key_autofill_type_id";
    
    /**
     * Creates the instance on first use without initializing it; callers still need init or
     * loadFromContext before reading any field.
     */
    public static BrowserSettings getInstance() {
        if (instance == null) {
            instance = new BrowserSettings();
        }
        return instance;
    }
    
    /**
     * Calls init when no context is stored yet. init calls back here with the context already set,
     * so this branch is skipped and the recursion stops. The preferences are then synced once
     * more, so the first call reads them twice.
     */
    public void loadFromContext(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (this.context == null) {
            init(context);
        }
        syncSharedPreferences(sharedPreferences);
    }
    
    /**
     * Fills the general fields; called only from syncSharedPreferences, after init has stored the
     * context.
     */
    private void readPreferences(SharedPreferences sharedPreferences) {
        homepage = sharedPreferences.getString(getContext().getString(R.string.pref_key_set_homepage), null);
        if (TextUtils.isEmpty(homepage)) {
            homepage = "mx://home";
        }
        
        notifyPush = sharedPreferences.getBoolean(context.getString(R.string.pref_key_notify_push), true);
        
        checkUpdate = sharedPreferences.getBoolean(context.getString(R.string.pref_key_check_update), checkUpdate);

        // Seeds the key with true when it is absent, so later readers find an explicit value and
        // the switch in UeipFragment starts on.
        if( !sharedPreferences.contains(context.getString(R.string.pref_key_improve_experience)) ) {
            SharedPrefUtils.putBoolean(context, context.getString(R.string.pref_key_improve_experience), true);
        }
        improveExperience = sharedPreferences.getBoolean(context.getString(R.string.pref_key_improve_experience), true);
        
        clearHistoryExit = sharedPreferences.getBoolean(context.getString(R.string.pref_key_clear_history_exit), false);
        
        exitNotTips = sharedPreferences.getBoolean(context.getString(R.string.pref_key_exit_not_tips), false);

        // Integer.valueOf throws NumberFormatException for a non-numeric string. A stored "1"
        // gives 1, and a missing key gives 0.
        temperatureUnit = Integer.valueOf(sharedPreferences.getString(PREF_HOMEPAGE_TEMPERATURE_UNIT, "0"));

        boolean shouldHideNews = NewsLocale.shouldHideNews();

        //仅中文环境下支持首页推荐的热门网站
        boolean isSimTwChinese = AppUtils.isSimplifiedChinese();

        // When the locale check fails this is false whatever is stored. For example, a stored true
        // with isSimplifiedChinese false gives false.
        recommendRebsites = isSimTwChinese && sharedPreferences.getBoolean(PREF_HOMEPAGE_RECOMMEND_WEBSITE, true);

        // A locale that must hide news forces true; otherwise the stored choice applies, with a
        // default of false.
        hideNews = shouldHideNews ? true: sharedPreferences.getBoolean(PREF_HOMEPAGE_NEWS_SHOW_POLICY, false);
        LogUtils.warn(LOG_TAG, "isCnDomain: " + isSimTwChinese);
        LogUtils.warn(LOG_TAG, "mShouldHideNews: " + hideNews);

        newsUpdatePolicy = sharedPreferences.getBoolean(PREF_HOMEPAGE_NEWS_UPDATE_POLICY, false);
    }
    
    /**
     * Public entry for reloading. It runs readPreferences, then reads the remaining fields, and
     * notifies observers last so they see a complete set.
     */
    public void syncSharedPreferences(SharedPreferences sharedPreferences) {
        LogUtils.warn(LOG_TAG, "syncSharedPreferences");
        readPreferences(sharedPreferences);
        // 是否弹出昼夜模式弹窗
        nightModeDialog = sharedPreferences.getBoolean(PREF_BROWSER_NIGHT_DIALOG, false);
        
        // The fallback brightness is computed on every sync, even when a value is stored.
        brightness = sharedPreferences.getInt(PREF_BROWSER_BRIGHTNESS,
                SettingsHelper.getInstance().getScreenBrightnessPercent(context));

        // Stored as a string. A missing key gives "true", and surrounding spaces are trimmed, but
        // the compare is case-sensitive, so "True" gives false.
        marketDownload = sharedPreferences.getString(PREF_SUPPORT_MARKET_DOWNLOAD, "true").trim().equals("true");

        defaultWakelock = sharedPreferences.getBoolean(PREF_DEFAULT_BROWSER_WAKELOCK, defaultWakelock);
        
        // These keys are resolved through ApplicationHolder rather than the stored context, and
        // each uses its own field's current value as the default.
        autoFullscreen = sharedPreferences.getBoolean(ApplicationHolder.getString(R.string.pref_key_auto_fullscreen), autoFullscreen);
        
        immersiveMode = sharedPreferences.getBoolean(ApplicationHolder.getString(R.string.pref_key_immersive_mode), immersiveMode);
        
        backClose = sharedPreferences.getBoolean(ApplicationHolder.getString(R.string.pref_key_back_close), backClose);
        
        startRedoPage = sharedPreferences.getBoolean(ApplicationHolder.getString(R.string.pref_key_start_redo_Page), startRedoPage);
        
        quickScrollByVolume = sharedPreferences.getBoolean(ApplicationHolder.getString(R.string.pref_key_quick_scroll_by_volume), quickScrollByVolume);

        websiteScale = sharedPreferences.getBoolean(ApplicationHolder.getString(R.string.pref_key_website_scale), websiteScale);
        
        notifyChanged();
    }
    
    /**
     * setChanged must come first, because Observable.notifyObservers does nothing unless the
     * changed flag is set; it clears the flag afterwards.
     */
    void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    public boolean isNightSkin() {
        //TODO:判断条件不严格，如果用户下载一个匹配的skin，也会被判定为夜间模式皮肤。需要采用extra内容判断是否为夜间皮肤
        return "nightskin.skin".equals(SkinLoader.getInstance().getSkinName());
    }
    
    // Copies settings stored under old keys to the current keys, only once
    private void migrateLegacyPreferences(Context context) {
        // The flag is written before any copying, so if a later step throws, the migration is
        // still not retried.
        if(SharedPrefUtils.getPreferences(context).getBoolean(updateFlagKey, false)) {
           return; 
        }
        SharedPrefUtils.putBoolean(context, updateFlagKey, true);
        // The key includes the current system language, so only a value saved under the same
        // language is carried over.
        String engerKey = "search_engine_type_2_" + AppEnvironment.getSystemLanguage();
        if(SharedPrefUtils.getPreferences(context).contains(engerKey)) {
            String engineType = SharedPrefUtils.getPreferences(context).getString(engerKey, null);
            // Position 1 is used when no old position was stored.
            int defaultPosition = 1;
            defaultPosition = SharedPrefUtils.getPreferences(context).getInt("search_engine_item_position", defaultPosition);
            SharedPrefUtils.putString(ApplicationHolder.getApplicationContext(), "pref_key_" + engerKey, engineType);
            SharedPrefUtils.putInt(ApplicationHolder.getApplicationContext(), "pref_search_engine_item_position", defaultPosition);
        }
        
        //image bandwith setting
        boolean oldPrefLoadImages = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).contains("load_images");
        boolean oldLoadImgs = SharedPrefUtils.getPreferences(context).getBoolean("load_images", false);
        
        //text size 
        if(SharedPrefUtils.getPreferences(context).contains("text_size"))
        {
            String textSizeArrayValues = SharedPrefUtils.getPreferences(context).getString("text_size", null);
            SharedPrefUtils.putString(context, context.getString(R.string.pref_key_text_size), textSizeArrayValues);
        }
        
        if(SharedPrefUtils.getPreferences(context).contains("gesture_setting")) {
           String oldPrefGesture = SharedPrefUtils.getPreferences(context).getString("gesture_setting", "close");
           // Only the exact old string "cancel_gesture_trace" maps to true; any other stored value
           // maps to false.
           boolean gestureEnable = oldPrefGesture.equals("cancel_gesture_trace");
           SharedPrefUtils.putBoolean(context, context.getString(R.string.pref_key_gesture), gestureEnable);
        }
        
        if(SharedPrefUtils.getPreferences(context).contains("page_up_down_volume")) {
           boolean oldPrefPageDown = SharedPrefUtils.getPreferences(context).getBoolean("page_up_down_volume", false);
           SharedPrefUtils.putBoolean(context, context.getString(R.string.pref_key_quick_scroll_by_volume), oldPrefPageDown);
        }
        boolean oldHasTraceless = SharedPrefUtils.getPreferences(context).contains("traceless");
        boolean oldTraceless = SharedPrefUtils.getPreferences(context).getBoolean("traceless", false);
        if(oldHasTraceless) {
            SharedPrefUtils.getPreferences(context).edit().putBoolean("traceless", oldTraceless).apply();
        }
        if(SharedPrefUtils.getPreferences(context).contains("pref_clear_history_when_exit")) {
            boolean clearHistory = SharedPrefUtils.getPreferences(context).getBoolean("pref_clear_history_when_exit", false);
            SharedPrefUtils.putBoolean(context, this.context.getString(R.string.pref_key_clear_history_exit), clearHistory);
         }
        if(SharedPrefUtils.getPreferences(context).contains("ad_block_switch")) {
            boolean adBlock = SharedPrefUtils.getPreferences(context).getBoolean("ad_block_switch", false);
            SharedPrefUtils.putBoolean(context, this.context.getString(R.string.pref_key_ad_block_switch), adBlock);
         }
        if(SharedPrefUtils.getPreferences(context).contains("default_homepage_setting"))  {
            String homepage = SharedPrefUtils.getPreferences(context).getString("default_homepage_setting", null);
            SharedPrefUtils.putString(context, this.context.getString(R.string.pref_default_home_page), homepage);
        }
        // The path is copied only if File.canWrite reports it writable now. A read-only or missing
        // directory leaves the current key unchanged. A stored null makes new File throw, which
        // ends the migration inside migratePreferences.
        if(SharedPrefUtils.getPreferences(context).contains("default_download_path")) {
            String path = SharedPrefUtils.getPreferences(context).getString("default_download_path", null);
            File file = new File(path);
            if(file != null && file.canWrite()) {
                SharedPrefUtils.putString(context, this.context.getString(R.string.pref_key_download_path), path);
            }
        }

        if(SharedPrefUtils.getPreferences(context).contains("enable_kitkat_immersive_mode")) {
            boolean enableImmersive = SharedPrefUtils.getPreferences(context).getBoolean("enable_kitkat_immersive_mode", false);
            SharedPrefUtils.putBoolean(context, this.context.getString(R.string.pref_key_immersive_mode), enableImmersive);
            LogUtils.info("MxBrowser",  enableImmersive+ "");
        }
    }
    
    /**
     * Catches and prints any exception from the migration, so init goes on to load settings. Since
     * the flag is already set, a failed migration does not run again.
     */
    public void migratePreferences(Context context) {
        try {
            migrateLegacyPreferences(context);
        } catch ( NullPointerException e ) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
