/*
 * Hosts every settings page as a preference fragment swapped into one container, and keeps a stack
 * of (tag, title) pairs in step with the fragment back stack so the toolbar always shows the
 * visible page's title. Each child fragment calls one of the configure methods with its
 * PreferenceManager. That method stores the manager, registers this activity as the click and
 * change listener, and fills two maps from preference key to analytics event name. Clicks and
 * value changes then come back through onPreferenceClick and onPreferenceChange, which log events,
 * open sub-pages through showFragment, or apply the new value at once. onPause copies the current
 * page's shared preferences into the browser and web settings singletons and posts a
 * settings-change event; onDestroy unregisters the shared-preference listener and detaches
 * helpers.
 */
package com.mx.garralia.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.adblock.AdBlockManager;
import com.mx.garralia.clipboard.ClipboardObserverController;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.AppsFlyerManager;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.event.ImmersiveModeEvent;
import com.mx.garralia.event.SettingChangeEvent;
import com.mx.garralia.guide.GuidePageFragment;
import com.mx.garralia.homepage.news.NewsLocale;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.update.MxVersionHandler;
import com.mx.garralia.utils.WindowUtils;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.settings.search.SearchEngineManager;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.IdGenerator;
import com.mx.brisarex.text.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Acts as the single callback target for all settings fragments. The fragments hold no binding
 * logic of their own; they hand their PreferenceManager to the matching configure method here, and
 * every preference bound that way routes its clicks and changes back to this activity.
 */
public class SettingPage extends MxActivity
    implements OnPreferenceChangeListener,
    MxFragment.HeaderFragment.HeaderCallback,
    MxFragment.WebBrowsingFragment.WebBrowsingCallback,
    MxFragment.HomePageSettingFragment.HomePageSettingCallback,
    MxFragment.SafetyFragment.SafetyCallback,
    OnPreferenceClickListener,
    PreferenceFinder,
    MxFragment.AboutFragment.AboutCallback,
    MxFragment.WebBrowsingFragment.HomePageFragment.HomePageCallback,
    MxFragment.AdBlockFragment.AdBlockCallback,
    MxFragment.OtherFragment.OtherCallback {
    
    private final String        TAG = "SettingPage";
    
    /**
     * Built lazily by the first registerSharedPrefListener call and then kept, so onDestroy can
     * pass the very same instance to unregister. It stays null until the header page has been
     * configured.
     */
    private OnSharedPreferenceChangeListener sharedPrefListener;

    /**
     * This is the manager of whichever child fragment last ran a setup method, and each setup
     * overwrites it. Header preferences are kept in headerPreferenceManager instead, so
     * findPreference can fall back to them.
     */
    private PreferenceManager   preferenceManager;
    /**
     * Set only by configureHeader and never overwritten by the other pages. findPreference falls
     * back to it, and the feature-tip calls use it, so header items stay reachable while a
     * sub-page is showing.
     */
    private PreferenceManager   headerPreferenceManager;
    /**
     * Assigned in onCreate before the first showFragment call, because updateTitle dereferences it
     * on every push and pop.
     */
    private MxToolBar           toolBar = null;   

    /**
     * Each showFragment call pushes its (fragment tag, toolbar title) pair, and the pop paths
     * remove one pair per back-stack pop. The top entry therefore names the visible fragment: its
     * tag is used with findFragmentByTag, and its title feeds the toolbar. Code that peeks relies
     * on onCreate having pushed the first page.
     */
    private Stack<Pair<String, String>>      titleStack = new Stack<Pair<String, String>>();
    /**
     * Maps a preference key to the event name that onPreferenceClick logs when that preference is
     * clicked. The configure methods fill it, and re-running a configure method just replaces each
     * entry with the same value.
     */
    private Map<String, String>              statisticsKeys = new HashMap<String, String>();
    /**
     * In onPreferenceChange, a non-null entry for a key is what sends a change into the per-key
     * branch, and that branch also returns true so the new value is stored. Keys with an entry but
     * no matching branch, such as quick scroll by volume, are accepted unchanged.
     */
    private Map<String, String>              changeStatisticsKeys = new HashMap<String, String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTabletMode(true);
        super.onCreate(savedInstanceState);
        LogUtils.info(TAG, "onCreate");

        // After the activity is recreated, the fragment manager can restore old back-stack entries
        // while titleStack starts empty. Popping everything inclusively, with a null name, clears
        // them so both stacks begin together from the first showFragment below.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        
        
        setContentView(R.layout.settings_activity);

        toolBar = (MxToolBar)findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.settings);
        toolBar.getNavigationView().setImageResource(R.drawable.max_icon_back);
        // The toolbar's back arrow goes through refresh rather than onBackPressed. It pops one
        // level without asking the top fragment, and finishes on the root page.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // An intent extra, whose name is itself a string resource, picks the first page. The
        // web-title-panel value opens the ad-block page directly and passes an argument marking
        // that origin. Any other value, including a missing extra (null never matches in equals),
        // opens the header list.
        String resource = getIntent().getStringExtra(getResources().getString(R.string.intent_resource));

        if (getResources().getString(R.string.intent_resource_webtitlepanel).equals(resource)) {
            MxFragment.AdBlockFragment simplePreferenceFragment = new MxFragment.AdBlockFragment();
            Bundle args = new Bundle();
            args.putString(getResources().getString(R.string.fragment_resource), getResources().getString(R.string.fragment_resource_webtitlepanel));
            simplePreferenceFragment.setArguments(args);
            // The ad-block page becomes the root entry here. With one back-stack entry, refresh
            // finishes the activity instead of popping, so the header list is never shown on this
            // path.
            showFragment(simplePreferenceFragment,  getString(R.string.pref_ad_block), getString(R.string.pref_key_header_adblock));

        }else{
            showFragment(new MxFragment.HeaderFragment(), getString(R.string.settings), getString(R.string.pref_key_header));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the "settings" module timing; onPause closes it with trackModuleDuration under
        // the same module name.
        UeipAnalytics.getInstance().onModuleResume("settings");
    }


    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.info(TAG, "onPause");
        // preferenceManager stays null until a non-header page has run its configure method, so
        // with only the header list shown nothing is synced here. The shared-preference listener
        // still syncs BrowserSettings on every change.
        if (preferenceManager != null) {
            // Both settings singletons read the same SharedPreferences. The change event is posted
            // after both syncs, so subscribers see the updated values.
            BrowserSettings.getInstance().syncSharedPreferences(preferenceManager.getSharedPreferences()); 
            WebSettings2.getInstance().syncSharedPreferences(preferenceManager.getSharedPreferences());
            BusProvider.getInstance().post(new SettingChangeEvent());
        }
        UeipAnalytics.getInstance().trackModuleDuration("settings", EventBuilder.create().withPageType("global")
            .withModule("session").withDataType("ui"));
    }       

    @Override
    protected void onDestroy() {

        LogUtils.warn(TAG, "onDestroy!");

        // Removes the listener built in registerSharedPrefListener from the default shared
        // preferences, so no callback reaches this activity after it is destroyed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.unregisterOnSharedPreferenceChangeListener(sharedPrefListener);
        
        FeatureManager.getInstance(getApplicationContext()).resetRemovedPreferences();

        // Drops the clear-finished listener installed by showClearDataDialog. That listener is an
        // anonymous inner class and so holds a reference to this activity.
        SettingsHelper.getInstance().clearListener();
        ClipboardObserverController.getInstance().unbindService(this);
        super.onDestroy();
    }
    
    /**
     * Pops one level only while more than one back-stack entry exists, so the root page pushed in
     * onCreate is never popped here and the following peek still has a title. For example, header
     * (1 entry) then web browsing (2 entries): refresh pops to 1 and the title returns to the
     * header's. popBackStack is asynchronous, so the title changes before the fragment swap runs.
     */
    @Override
    public void refresh(){
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
            if (!titleStack.empty()) {
                titleStack.pop();
            }
            updateTitle();
        } else {
            finish();
        }
    }

    /**
     * The do/while(false) block is a breakable scope. It gives the fragment named by the top
     * titleStack tag the first chance to consume the back press, and leaves the block early if
     * there is no such fragment. Only when nothing consumed the press does it pop the back stack
     * and the matching title.
     */
    @Override
    public void onBackPressed() {

        int count = getFragmentManager().getBackStackEntryCount();
        LogUtils.info(TAG, "onBackPressed:" + count);
        BackPressHandler backPressHandler = null;

        do {
            if (count < 0) {
                break;
            }

            // The tag pushed by showFragment is the same tag passed to replace, so this lookup
            // finds the fragment now in the container.
            String tag = titleStack.peek().first;
            Fragment topFargment = getFragmentManager().findFragmentByTag(tag);
            if (topFargment == null) {
                break;
            }

            if (topFargment instanceof BackPressHandler) {
                backPressHandler = (BackPressHandler)topFargment;
                // A true return means the fragment consumed the press. Nothing is popped, so
                // titleStack and the back stack stay aligned.
                if (backPressHandler.handlerBackPress()) {
                    return;
                }
            }

        } while(false);
        
        
        // popBackStackImmediate runs synchronously and returns false when there is no entry to
        // pop. In that case the activity finishes with its exit transition; otherwise the title
        // pair is popped so it matches the removed entry.
        if (!getFragmentManager().popBackStackImmediate()) {
            supportFinishAfterTransition();

        } else {
            titleStack.pop();
            updateTitle();
        }

    }

    /**
     * Replaces the container content and always adds an unnamed back-stack entry, so the
     * back-stack count and titleStack size grow together. Every page except the header gets the
     * close transition. The tag doubles as the key for later findFragmentByTag calls made through
     * the title stack.
     */
    protected void showFragment(Fragment fragment, String title, String tag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (!tag.equals(getString(R.string.pref_key_header))) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        }

        transaction.replace(R.id.fragment_container_id, fragment, tag);
        transaction.addToBackStack(null);
        // commit only schedules the transaction. The title pair is pushed and shown at once, so
        // until the transaction runs, findFragmentByTag with the new tag can still return null.
        transaction.commit();
        titleStack.push(new Pair<String, String>(tag, title));
        updateTitle();
    }

    /**
     * Shows the title of the top pair. Callers push or pop titleStack first, so the toolbar
     * follows the stack.
     */
    private void updateTitle() {
        toolBar.setTitle(titleStack.peek().second);
    }

    /**
     * Registers on the SharedPreferences of the header page's manager. The null guard makes later
     * calls, such as a recreated header fragment running configureHeader again, do nothing instead
     * of adding a second listener.
     */
    private void registerSharedPrefListener(PreferenceManager preferenceManager) {

        LogUtils.info(TAG, "setOnSharedPreferenceChangedListener");

        if (sharedPrefListener == null) {
            sharedPrefListener = new OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {

                    LogUtils.info(TAG, "onSharedPreferenceChanged key=" + key);

                    // This runs after the new value has been stored. onPreferenceChange has
                    // already called setEnabled for this key before storage; this listener calls
                    // it again and also starts the engine when it is enabled but not ready. A
                    // missing value reads as false.
                    if (key.equals(getApplicationContext().getString(R.string.pref_key_ad_block_switch))) {
                        final boolean isEnabled = sharedPreferences.getBoolean(key, false);
                        AdBlockManager.log("setting page set adBlockEnable = " + isEnabled);
                        AdBlockManager.getInstance().setEnabled(isEnabled);
                        if (isEnabled) {
                            if (!AdBlockManager.getInstance().isEngineReady()) {
                                AdBlockManager.getInstance().start(getApplicationContext());
                            }
                            FlurryAnalytics.logEvent("adblock_" + "enable");
                        } else {
                            FlurryAnalytics.logEvent("adblock_" + "disable");
                        }
                    } else if (getString(R.string.pref_key_adblock_enable_acceptable_ads).equals(key)) {
                        final boolean isChecked = sharedPreferences.getBoolean(key, true);
                        AdBlockManager.getInstance().setAcceptableAdsEnabled(isChecked);
                    }
                    // Runs for every changed key, not only the two handled above, so
                    // BrowserSettings is refreshed after any settings write.
                    BrowserSettings.getInstance().syncSharedPreferences(sharedPreferences);
                }
            };
            SharedPreferences prefs = preferenceManager.getSharedPreferences();
            prefs.registerOnSharedPreferenceChangeListener(sharedPrefListener);
        }
    }


	/**
	 * The return value decides whether the preference framework stores objValue: true stores it,
	 * false rejects the change. Keys in changeStatisticsKeys, the default homepage and the
	 * copied-website toggle return true; any other key returns false.
	 */
	@Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {

        String prefKey = preference.getKey();
        LogUtils.info(TAG, "onPreferenceChange prefkey:" + prefKey + "objValue=" + objValue);
        boolean result = true;

        if (changeStatisticsKeys.get(prefKey) != null) {
            Map<String, String> params = new HashMap<String, String>();
            // The engine is switched only when findCurrentItem returns an item, and the summary is
            // then set from that item's title. objValue must be a String here.
            if (prefKey.equals(getString(R.string.pref_key_header_search_engine))) {
                SearchEngineManager.SearchMenuItem searchItem = SearchEngineManager.getInstance().findCurrentItem();
                if (searchItem != null) {
                    SearchEngineManager.getInstance().setCurrentEngine((String) objValue);
                    preference.setSummary(searchItem.getTitle());
                }
                params.put("value", objValue.toString());
            } else if (prefKey.equals(getString(R.string.pref_key_header_screen_rotation))) {
                // The rotation value is stored asynchronously and applied to this activity at
                // once. "Portrait" locks portrait, "Landscape" locks landscape, and any other
                // value, for example a value meaning "follow the sensor", maps to
                // SCREEN_ORIENTATION_USER.
                preference.setSummary(SettingsHelper.getInstance().getScreenRotationLabel((String) objValue));
                params.put("value", objValue.toString());
                SharedPrefUtils.putStringAsync(ApplicationHolder.getApplicationContext(), prefKey, objValue.toString());
                String value = (String)objValue;
                if("Portrait".equals(value)) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if ("Landscape".equals(value)) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            } else if (prefKey.equals(getString(R.string.pref_key_text_size))) {
                preference.setSummary(SettingsHelper.getInstance().getTextSizeLabel((String) objValue));
                params.put("value", objValue.toString());
            } else if (prefKey.equals(getString(R.string.pref_key_ua_type))) {
                // This value is stored under the literal key "ua_type", the key the pref_key_ua_type
                // resource names (the web menu's desktop mode writes it too).
                SharedPrefUtils.putStringAsync(ApplicationHolder.getApplicationContext(),"ua_type", objValue.toString());
                preference.setSummary(SettingsHelper.getInstance().getUaSelectionLabel((String) objValue));
                // The event value is the readable UA label rather than the raw stored value,
                // unlike the text-size branch, which logs the raw value.
                params.put("value", SettingsHelper.getInstance().getUaLabel((String) objValue).toString());
            } else if (prefKey.equals(getString(R.string.pref_key_homepage_temperature_unit))) {
                // Stored asynchronously under the same key. The readable unit label is used both
                // as the summary and as the event value.
                SharedPrefUtils.putStringAsync(ApplicationHolder.getApplicationContext(), prefKey, objValue.toString());
                CharSequence unitLabel = SettingsHelper.getInstance().getTemperatureUnitLabel((String)objValue);
                preference.setSummary(unitLabel);
                params.put("value", unitLabel.toString());
            } else if (prefKey.equals(getString(R.string.pref_key_homepage_news_show_policy))) {
                // objValue must be a Boolean, so this key has to belong to a two-state preference.
                // The update-policy row is removed when the value is true and added back when it
                // is false, but only while the home-page settings fragment is on top. If it is
                // not, only the stored value changes.
                boolean isShown = (Boolean) objValue;
                String tag = titleStack.peek().first;
                Fragment topFragment = getFragmentManager().findFragmentByTag(tag);
                if (topFragment instanceof MxFragment.HomePageSettingFragment) {
                    MxFragment.HomePageSettingFragment homePageSettingFragment = (MxFragment.HomePageSettingFragment)topFragment;
                    PreferenceScreen preferenceScreen = homePageSettingFragment.getPreferenceScreen();
                    if (isShown) {
                        homePageSettingFragment.removeUpdatePolicyPreference(preferenceScreen);
                    } else {
                        homePageSettingFragment.addUpdatePolicyPreference(preferenceScreen);
                    }
                } 
            } else if (prefKey.equals(getString(R.string.pref_key_ad_block_switch))) {
                // The switch value is compared as the string "true" and recorded as "1" or "0".
                // AdBlockManager is updated before the value is stored, and the shared-preference
                // listener then sets it again.
                boolean isChecked = objValue.toString().equals("true");
                params.put("value", isChecked ? "1" : "0");
                AdBlockManager.getInstance().setEnabled(isChecked);
            } else if (prefKey.equals(getString(R.string.pref_key_clear_cache))
                    || prefKey.equals(getString(R.string.pref_key_clear_form_data))
                    || prefKey.equals(getString(R.string.pref_key_clear_molebox))
                    || prefKey.equals(getString(R.string.pref_key_clear_cookies))
                    || prefKey.equals(getString(R.string.pref_key_clear_history))
                    || prefKey.equals(getString(R.string.pref_key_auto_update))
                    || prefKey.equals(getString(R.string.pref_key_improve_experience))
                    || prefKey.equals(getString(R.string.pref_key_notify_push))
                    || prefKey.equals(getString(R.string.pref_key_adblock_enable_acceptable_ads))
                    || prefKey.equals(getString(R.string.pref_key_homepage_recommend_websites))
                    || prefKey.equals(getString(R.string.pref_key_homepage_news_update_policy))) {

                // For these two-state preferences, a Boolean's toString of "true" becomes "1" and
                // anything else becomes "0".
                if (objValue.toString().equals("true")) {
                    params.put("value", "1");
                } else {
                    params.put("value", "0");
                }
            } else if (prefKey.equals(getString(R.string.pref_key_immersive_mode))) {
                LogUtils.info(TAG, "immersive mode " + objValue);
                // The new value is written synchronously before ImmersiveModeEvent is posted, so
                // the stored value is already updated when the event goes out. The window of this
                // activity is then switched to match.
                SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), prefKey, (Boolean) objValue);
                BusProvider.getInstance().post(new ImmersiveModeEvent());
                if(objValue.toString().equals("true")){
                    WindowUtils.enterImmersiveMode(getWindow());
                }else{
                    WindowUtils.exitImmersiveMode(getWindow());
                }
            }

        } else if (prefKey.equals(getString(R.string.pref_default_homepage))) {
            String url = (String) objValue;
            url = AppEnvironment.getInstance().normalizeUrl(url);
            preference.setSummary(url);
        } else if (getString(R.string.pref_key_open_copied_website).equals(prefKey)) {
            // The copied-website toggle has no changeStatisticsKeys entry, so it reaches this
            // branch directly. Clipboard monitoring starts or stops with the new Boolean value.
            if((Boolean)objValue) {
                ClipboardObserverController.getInstance().startMonitor(SettingPage.this, true);
            } else {
                ClipboardObserverController.getInstance().stopMonitor(SettingPage.this);
            }
        } else {

            result = false;
        }

        return result;
    }

    /**
     * Logs the mapped click event first. Keys containing the header prefix go to
     * handlePreferenceClick. Every other key first dismisses its feature tip and then opens a
     * sub-page, a dialog or an action. It always returns true, so each click counts as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        String prefKey = preference.getKey();
        LogUtils.info(TAG, "preference " + prefKey + " clicked");
        

        if (statisticsKeys.get(prefKey) != null) {

            FlurryAnalytics.logEvent(statisticsKeys.get(prefKey));
            // Only the default-browser event also sends a first-click tracking event.
            if ("setting_default_browser".equals(statisticsKeys.get(prefKey))) {
                AppsFlyerManager.getInstance().trackFirstClickEvent("appsflyer_tag_set_default_browser_success");
            }
        }

        // indexOf >= 0 matches the prefix anywhere in the key, not only at its start.
        if (prefKey.indexOf(getString(R.string.pref_key_header_prefix)) >= 0) {
            handlePreferenceClick(preference);
        } else {
            // Both managers are passed because the tip being dismissed may belong to the current
            // sub-page or to the header list.
            FeatureManager.getInstance(this).onPreferenceTipDismissed(
                prefKey, preferenceManager, headerPreferenceManager);

            if (getString(R.string.pref_key_evaluate).equals(prefKey)) {
                // Opens this package's market details page with ACTION_VIEW. When no activity can
                // handle the URI, startActivity throws ActivityNotFoundException and a snackbar
                // message is shown instead.
                String url = "market://details?id=" + getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                }catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    SnackbarManager.getInstance().showTextResource(R.string.pref_evaluate_not_found);
                }

            } else if (getString(R.string.pref_key_text_size).equals(prefKey)) {
                // For text size and UA type, RadioGroupFragment receives only the key. The
                // temperature branch below also passes explicit choice and value arrays.
                String key = getString(R.string.pref_key_text_size);
                Fragment fragment = new RadioGroupFragment();
                Bundle args = new Bundle();
                args.putString("key", key);
                fragment.setArguments(args);
                showFragment(fragment, getString(R.string.pref_text_size_title), key);
            } else if (getString(R.string.pref_key_set_homepage).equals(prefKey)) {
                Fragment fragment = new MxFragment.WebBrowsingFragment.HomePageFragment();
                showFragment(fragment, getString(R.string.pref_default_homepage), getString(R.string.pref_key_set_homepage));
            } else if (getString(R.string.pref_key_ua_type).equals(prefKey)) {
                String key = getString(R.string.pref_key_ua_type);
                Fragment fragment = new RadioGroupFragment();
                Bundle args = new Bundle();
                args.putString("key", key);
                fragment.setArguments(args);
                showFragment(fragment, getString(R.string.pref_set_ua_type), getString(R.string.pref_key_ua_type));
            } else if (getString(R.string.pref_key_clear_all).equals(prefKey)) {
                showClearDataDialog();
            } else if (preference.getKey().equals(getString(R.string.pref_key_clear_form_data)) ||
                    preference.getKey().equals(getString(R.string.pref_key_clear_cookies)) ||
                    preference.getKey().equals(getString(R.string.pref_key_clear_cache)) ||
                    preference.getKey().equals(getString(R.string.pref_key_clear_history)) ||
                    preference.getKey().equals(getString(R.string.pref_key_clear_molebox))) {
                // By the time the click listener runs, the checkbox state has already toggled.
                // clearAll runs 500 ms later on the UI thread through the decor view; it refreshes
                // the cache-size title and sets whether the clear button is enabled.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearAll();
                    }
                }, 500);
            } else if (getString(R.string.pref_key_introduction).equals(prefKey)) {
                GuidePageFragment guide = new GuidePageFragment();
                // The guide goes through the support fragment manager, not the platform manager
                // used by showFragment. It therefore adds no back-stack entry and no titleStack
                // pair.
                guide.show(getSupportFragmentManager(), "guide");
            } else if (getString(R.string.pref_key_check_update).equals(prefKey)) {
                MxVersionHandler.getInstance().checkUpdate(this);
            } else if (getString(R.string.pref_key_import_guest_data).equals(prefKey)) {
                ImportAlertController2.getInstance().triggerImport();
            } else if (getString(R.string.pref_key_homepage_temperature_unit).equals(prefKey)) {
                Fragment fragment = new RadioGroupFragment();
                Bundle args = new Bundle();
                args.putString("key", prefKey);
                args.putStringArray("choices", getResources().getStringArray(R.array.pref_temperature_unit_choices)); 
                args.putStringArray("values", getResources().getStringArray(R.array.pref_temperature_unit_values)); 
                fragment.setArguments(args);
                showFragment(fragment, getString(R.string.homepage_temperature_unit), prefKey);
            } else if (getString(R.string.pref_key_web_gesture).equals(prefKey)) {
                Fragment fragment = new GestureFragment();
                showFragment(fragment, getString(R.string.pref_web_gesture), getString(R.string.pref_key_web_gesture));
            } else if (getString(R.string.pref_key_improve_experience).equals(prefKey)) {
                Fragment fragment = new UeipFragment();
                showFragment(fragment, getString(R.string.pref_experience_improved_title), getString(R.string.pref_key_improve_experience));
            }
        }

        return true;
    }

    /**
     * Handles header-list items. Each item's tip is cleared first. Default browser, reset and
     * feedback have their own actions. Every other header opens the fragment class named by the
     * preference, with arguments only for search engine, molebox and screen rotation, and with the
     * preference's title as the toolbar title.
     */
    public void handlePreferenceClick(Preference preference) {


        FeatureManager.getInstance(getApplicationContext()).tryClearTip(preference.getKey(), headerPreferenceManager);

        String prefKey = preference.getKey();

        if (prefKey.equals(getString(R.string.pref_key_header_default_browser))) {
            openDefaultBrowserSettings();
        } else if (getString(R.string.pref_key_header_reset).equals(prefKey)) {

            showResetDialog();
        }  else if (getString(R.string.pref_key_header_feedback).equals(prefKey)) {

                // Feedback opens the main browser activity on the device-log URL and finishes
                // settings, leaving the rest of the settings stack behind.
                Intent intent = new Intent(this, MxBrowserActivity.class); 
                intent.putExtra("url", AppEnvironment.getDeviceLogUrl());
                startActivity(intent);
                finish();
        } else {
            // The preference must declare a fragment class name; the fragment is created with no
            // arguments, and three keys then receive argument bundles.
            Fragment fragment = Fragment.instantiate(this, preference.getFragment(), null);

            if (preference.getKey().equals(getString(R.string.pref_key_header_search_engine))) {
                Bundle args = new Bundle();
                args.putString("key", preference.getKey());
                // The choices shown are the engine item names, and the stored values are the
                // engine titles.
                args.putStringArray("choices", SearchEngineManager.getInstance().getItemNames());
                args.putStringArray("values", SearchEngineManager.getInstance().getItemTitles());
                fragment.setArguments(args);

            } else if (preference.getKey().equals(
                getString(R.string.pref_key_header_molebox))) {

                Bundle args = new Bundle();
                args.putString("key", preference.getKey());
                // The molebox page gets a switch row whose title, preference key and event name
                // all come from these arguments.
                args.putBoolean("key_show_switch", true);
                args.putString("key_switch_title", getString(R.string.pref_molebox_auto_sync));
                args.putString("key_switch_key", getString(R.string.pref_key_molebox_auto_sync));
                args.putString("key_switch_envent", "setting_molebox_auto_sync");
                fragment.setArguments(args);

            } else if (preference.getKey().equals(
                getString(R.string.pref_key_header_screen_rotation))) {
                Bundle args = new Bundle();
                args.putString("key", preference.getKey());
                // The choices and values arrays are read by position in the same order, so both
                // resources must list the same number of entries.
                args.putStringArray("choices", getResources().getStringArray(R.array.pref_screen_rotation_choices)); 
                args.putStringArray("values", getResources().getStringArray(R.array.pref_screen_rotation_values)); 
                fragment.setArguments(args);
            }

            showFragment(fragment, preference.getTitle().toString(), preference.getKey());
        }
    }

    /**
     * Binds a click listener only: no summary and no change listener.
     */
    private final void bindPreferenceById(PreferenceManager preferenceManager, int resId) {

        bindPreferenceSummary(preferenceManager, getString(resId), null);
    }

    private final void bindPreferenceSummary(PreferenceManager preferenceManager, String prefKey, CharSequence summary) {
	
        bindPreferenceWithListener(preferenceManager, prefKey, summary, null);
    }

    /**
     * A key missing from the page is a silent no-op, so pages without a given row simply skip it.
     * A null summary keeps the summary declared for the preference. The click listener is always
     * this activity; the change listener is set only when one is given.
     */
    private final void bindPreferenceWithListener(PreferenceManager pfCallback, String prefKey, CharSequence summary, OnPreferenceChangeListener listener) {
        Preference preference = pfCallback.findPreference(prefKey);
        if (preference == null) {
            return;
        }
        if (summary != null) {
            preference.setSummary(summary);
        }
        preference.setOnPreferenceClickListener(this);
	
        if (listener != null) {
            preference.setOnPreferenceChangeListener(listener);
        }
    }

    /**
     * Returns early unless the key names a CheckBoxPreference; instanceof is also false for null.
     * The checked state is read from SharedPrefUtils' preferences with the given default and
     * overrides the state the checkbox loaded itself.
     */
    private final void bindCheckBoxPreference(PreferenceManager preferenceManager, String prefKey, boolean defaultValue,
           OnPreferenceChangeListener onPreferenceChangeListener) {
        Preference preference = preferenceManager.findPreference(prefKey);
        if (!(preference instanceof CheckBoxPreference)) {
            return;
        }
        if (preference == null) {
            return;
        }

        boolean isChecked = SharedPrefUtils.getPreferences(getApplicationContext()).getBoolean(prefKey, defaultValue);

        CheckBoxPreference checkPreference = (CheckBoxPreference)preference;
        checkPreference.setChecked(isChecked);
        preference.setOnPreferenceClickListener(this);
        if (onPreferenceChangeListener != null) {
            preference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        }
    }

    /**
     * Called by the web-browsing fragment. Text size and UA summaries come from the stored values,
     * read with "" when missing. Text size, homepage and UA are logged on both click and change;
     * gesture only on click; the remaining rows only on change.
     */
    @Override
    public void configureWebBrowsing(final PreferenceManager preferenceManager, PreferenceScreen rootPreference) {

        this.preferenceManager = preferenceManager;



        CharSequence textLabel = SettingsHelper.getInstance().getTextSizeLabel(
            SharedPrefUtils.getPreferences(getApplicationContext()).getString(getString(R.string.pref_key_text_size), ""));


        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_text_size), textLabel.toString(), this);
        statisticsKeys.put(getString(R.string.pref_key_text_size), "setting_web_text_size");
        changeStatisticsKeys.put(getString(R.string.pref_key_text_size), "setting_web_text_size");

        // The summary shows only the homepage's host, plus an ellipsis when the URL continues past
        // it. A URL that ends with its host gets no ellipsis; a URL with a path after its host
        // shows the host followed by the ellipsis string.
        String summary = UrlUtils.getHost(BrowserSettings.getInstance().homepage);
        if (!BrowserSettings.getInstance().homepage.endsWith(summary)) {
            summary += getString(R.string.ellipsis);
        } 

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_set_homepage), summary, this);
        statisticsKeys.put(getString(R.string.pref_key_set_homepage), "setting_default_homepage");
        changeStatisticsKeys.put(getString(R.string.pref_key_set_homepage), "setting_default_homepage");

        CharSequence uaSummary = SettingsHelper.getInstance().getUaSelectionLabel(
            SharedPrefUtils.getPreferences(getApplicationContext()).getString(getString(R.string.pref_key_ua_type), ""));

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_ua_type), uaSummary.toString(), this);
        statisticsKeys.put(getString(R.string.pref_key_ua_type), "setting_web_ua");
        changeStatisticsKeys.put(getString(R.string.pref_key_ua_type), "setting_web_ua");

        // The gesture row has only a click entry, because onPreferenceClick opens GestureFragment
        // for it.
        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_web_gesture), null, this);
        statisticsKeys.put(getString(R.string.pref_key_web_gesture), "setting_web_gesture");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_quick_scroll_by_volume), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_quick_scroll_by_volume), "setting_web_quick_scroll_by_volume");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_website_scale), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_website_scale), "setting_webview_enable_scale");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_start_redo_Page), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_start_redo_Page), "setting_start_redo_page");

        
        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_auto_fullscreen), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_auto_fullscreen), "web_menu_fullscreen");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_immersive_mode), null, this);
        // Immersive mode shares its event name with auto fullscreen, so the two changes look the
        // same in analytics.
        changeStatisticsKeys.put(getString(R.string.pref_key_immersive_mode), "web_menu_fullscreen");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_back_close), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_back_close), "setting_back_close");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_accept_cookie), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_accept_cookie), "setting_accept_cookie");
    }

    /**
     * Called by the home-page settings fragment. The temperature summary comes from the stored
     * unit, read with "0" when missing. The recommended-websites checkbox defaults to checked, and
     * it gets a change entry only when the app runs in Simplified Chinese.
     */
    @Override
    public void configureHomePage(PreferenceManager preferenceManager, PreferenceScreen rootPreference) {

        this.preferenceManager = preferenceManager;
        String key = getString(R.string.pref_key_homepage_temperature_unit);
        String currentValue = SharedPrefUtils.getPreferences(getApplicationContext()).getString(key, "0");
        CharSequence unitLabel = SettingsHelper.getInstance().getTemperatureUnitLabel(currentValue);
        bindPreferenceWithListener(preferenceManager, key, unitLabel.toString(), this);
        statisticsKeys.put(key, "setting_homepage_temperature_unit");
        changeStatisticsKeys.put(key, "setting_homepage_temperature_unit");

        String recommendWebsiteKey = getString(R.string.pref_key_homepage_recommend_websites);
        bindCheckBoxPreference(preferenceManager, recommendWebsiteKey, true, this);
        if (AppUtils.isSimplifiedChinese()) {
            changeStatisticsKeys.put(recommendWebsiteKey, "setting_homepage_show_recommend_website");
        }

        // The news rows are bound only when the locale does not hide news. The show-policy
        // checkbox defaults to unchecked.
        if (!NewsLocale.shouldHideNews()) {
            String newsShowPolicyKey = getString(R.string.pref_key_homepage_news_show_policy);
            bindCheckBoxPreference(preferenceManager, newsShowPolicyKey, false, this);
            changeStatisticsKeys.put(newsShowPolicyKey, "setting_homepage_news_show_policy");

            String newsUpdatePolicyKey = getString(R.string.pref_key_homepage_news_update_policy);
            // While news is hidden, the update-policy row is removed instead of bound.
            // showFragment pushed this page's tag before its commit ran, so the top titleStack
            // entry already names this fragment when it is being set up.
            if (BrowserSettings.getInstance().hideNews) {
                String tag = titleStack.peek().first;
                Fragment topFragment = getFragmentManager().findFragmentByTag(tag);
                if (topFragment instanceof MxFragment.HomePageSettingFragment) {
                    MxFragment.HomePageSettingFragment homePageSettingFragment = (MxFragment.HomePageSettingFragment)topFragment;
                    homePageSettingFragment.removeUpdatePolicyPreference(rootPreference);
                }
            } else {
                bindCheckBoxPreference(preferenceManager, newsUpdatePolicyKey, false, this);
                changeStatisticsKeys.put(newsUpdatePolicyKey, "setting_homepage_news_update_policy");
            }
        }

    }

    /**
     * Called by the safety fragment. Each clear checkbox gets a change entry and routes clicks
     * here, which schedules clearAll. The clear-all button is click-only and opens
     * showClearDataDialog.
     */
    @Override
    public void configureSecurity(PreferenceManager preferenceManager, PreferenceScreen rootPreference) {
    
        this.preferenceManager = preferenceManager;
        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_clear_cache), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_clear_cache), "setting_clear_cache_data");
        
        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_clear_history), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_clear_history), "setting_clear_history_data");
        
        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_clear_cookies), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_clear_cookies), "setting_clear_cookie_data");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_clear_form_data), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_clear_form_data), "setting_clear_form_data");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_clear_molebox), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_clear_molebox), "setting_clear_molebox");

        bindPreferenceById(preferenceManager, R.string.pref_key_clear_all);
        statisticsKeys.put(getString(R.string.pref_key_clear_all), "setting_clear_clear_select_data");
    }
    
    /**
     * The copied-website row gets no change entry; onPreferenceChange handles it in its own
     * branch.
     */
    @Override
    public void configureOthers(PreferenceManager preferenceManager, PreferenceScreen rootPreference) {

        this.preferenceManager = preferenceManager;

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_improve_experience), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_improve_experience), "setting_experience_improved");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_auto_update), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_auto_update), "setting_enable_auto_update");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_notify_push), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_notify_push), "setting_notify_push");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_open_copied_website), null, this);

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_import_guest_data), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_import_guest_data), "setting_import_guest");
    }

    /**
     * Rows are bound for clicks only, with no change listener. The about row has no click-event
     * mapping, so clicking it logs nothing.
     */
    @Override
    public void configureAbout(PreferenceManager preferenceManager, PreferenceScreen rootPreference) {

        this.preferenceManager = preferenceManager;

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_about), null, null);
        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_evaluate), null, null);
        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_introduction), null, null);

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_check_update), null, null);

        statisticsKeys.put(getString(R.string.pref_key_evaluate), "setting_evaluate");
        statisticsKeys.put(getString(R.string.pref_key_introduction), "setting_introduction");
        statisticsKeys.put(getString(R.string.pref_key_check_update), "setting_check_new_version");
    }

    /**
     * Called by the header fragment. It keeps its manager apart from the sub-page manager,
     * registers the shared-preference listener once, and binds every header row. Search engine,
     * screen rotation and molebox also get this activity as change listener.
     */
    @Override
    public void configureHeader(PreferenceManager preferenceManager, PreferenceScreen rootPreference) {

        this.headerPreferenceManager = preferenceManager;

        //监听配置信息更改
        registerSharedPrefListener(preferenceManager);


        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_search_engine), null, this);
        statisticsKeys.put(getString(R.string.pref_key_header_search_engine), "setting_search_engine");
        changeStatisticsKeys.put(getString(R.string.pref_key_header_search_engine), "setting_search_engine");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_homepage), null, null);
        statisticsKeys.put(getString(R.string.pref_key_header_homepage), "setting_homepage");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_web_browsing), null, null);
        statisticsKeys.put(getString(R.string.pref_key_header_web_browsing), "setting_web_browser");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_screen_rotation), null, this);
        statisticsKeys.put(getString(R.string.pref_key_header_screen_rotation), "setting_screen_rotation");
        changeStatisticsKeys.put(getString(R.string.pref_key_header_screen_rotation), "setting_screen_rotation");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_download_path), null, null);
        statisticsKeys.put(getString(R.string.pref_key_header_download_path), "setting_download_path");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_safety), null, null);
        statisticsKeys.put(getString(R.string.pref_key_header_safety), "setting_clear_data");
        
        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_adblock), null, null);
        statisticsKeys.put(getString(R.string.pref_key_header_adblock), "setting_adblock");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_molebox), null, this);
        statisticsKeys.put(getString(R.string.pref_key_header_molebox), "setting_molebox");
        changeStatisticsKeys.put(getString(R.string.pref_key_header_molebox), "setting_molebox_sync_type");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_about), null, null);
        statisticsKeys.put(getString(R.string.pref_key_header_about), "setting_about");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_others), null, null);
        statisticsKeys.put(getString(R.string.pref_key_header_others), "setting_others");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_default_browser), null, null);
        statisticsKeys.put(getString(R.string.pref_key_header_default_browser), "setting_default_browser");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_feedback), null, null);
        statisticsKeys.put(getString(R.string.pref_key_header_feedback), "setting_feedback");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_header_reset), null, null);
        statisticsKeys.put(getString(R.string.pref_key_header_reset), "setting_reset_default");
    }

    /**
     * Called by the ad-block fragment, including when onCreate opens it directly. The block-count
     * row must exist on this page, since its title is set without a null check.
     */
    @Override
    public void configureAdBlock(PreferenceManager preferenceManager, PreferenceScreen rootPreference) {

        this.preferenceManager = preferenceManager;

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_ad_block_switch), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_ad_block_switch), "setting_adblock_enable");

        bindPreferenceWithListener(preferenceManager, getString(R.string.pref_key_adblock_enable_acceptable_ads), null, this);
        changeStatisticsKeys.put(getString(R.string.pref_key_adblock_enable_acceptable_ads), "setting_adblock_acceptable");

        Preference countPreference = preferenceManager.findPreference(getString(R.string.pref_key_ad_block_count));

        // The blocked-request count is cast to int twice: once to pick the plural form and once as
        // the number formatted into it.
        countPreference.setTitle(getResources().getQuantityString(R.plurals.adblock_month_count_block, (int) AdBlockManager.getInstance().getBlockedRequestCount(), (int) AdBlockManager.getInstance().getBlockedRequestCount()));
    }
    
    /**
     * The summary is rebuilt with the same host-plus-ellipsis rule as configureWebBrowsing.
     * The raw URL is logged as the event value.
     */
    @Override
    public void onHomePageSelected(String homePageUrl) {
        LogUtils.warn(TAG, "homePageUrl: " + homePageUrl);

        // preferenceManager is whichever page ran a configure method last, and it is expected to
        // be the web-browsing page here. The summary is rebuilt from BrowserSettings' homepage,
        // not from the argument, so BrowserSettings must already hold the new URL.
        Preference homePagePreference =  preferenceManager.findPreference(getString(R.string.pref_key_set_homepage));
        if (homePagePreference != null) {
            String summary = UrlUtils.getHost(BrowserSettings.getInstance().homepage);
            if (!BrowserSettings.getInstance().homepage.endsWith(summary)) {
                summary += getString(R.string.ellipsis);
            } 
            homePagePreference.setSummary(summary);
	}
        Map<String, String> req = new HashMap<String, String>();
        req.put("value", homePageUrl);
        FlurryAnalytics.logEventWithParams("setting_default_homepage", req);
    }

    /**
     * Finds the package that currently handles a sample URL taken from a string resource.
     * DefaultBrowserFragment receives it under "key_package_name" and is pushed under the
     * default-browser header tag.
     */
    private void openDefaultBrowserSettings() {

        String defaultPackageName = AppUtils.getUrlHandlerPackage(getApplicationContext(), getString(R.string.default_browser_goto_url));
        LogUtils.info(TAG, "handleDefault:defaultPackageName:" + defaultPackageName);

        Bundle data = new Bundle();
        data.putString("key_package_name", defaultPackageName);
        Fragment fragment = new DefaultBrowserFragment();
        fragment.setArguments(data);
        showFragment(fragment, getString(R.string.pref_default_browser), getString(R.string.pref_key_header_default_browser));

    }

    /**
     * Shows a bottom-sheet confirmation. OK resets all settings and then calls the header
     * fragment's onResume directly so its rows redraw. That requires the header fragment to be
     * registered under its tag, since the result is cast and used without a null check.
     */
    private void showResetDialog() {
        TextView message = new TextView(this);
        message.setText(R.string.pref_reset_default_dlg_message);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.common_text_size_normal));
        message.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.dialog_reset_defalut_setting_height)));

        new MxAlertDialog.Builder(SettingPage.this) 
            .setCancelable(true)
            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                        }
                })
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SettingsHelper.getInstance().resetSettings(getApplicationContext());
                            ((MxFragment.HeaderFragment)getFragmentManager().findFragmentByTag(getString(R.string.pref_key_header))).onResume();
                             dialog.dismiss();
                            FlurryAnalytics.logEvent("setting_reset_default_ok");
                        }
                })
            .setView(message)
            .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING)
            .setActivityWidth(SettingPage.this)
            .create()
            .show();
    }

    
    /**
     * First refreshes the cache-size title. It then checks the cache, history, cookie, form-data
     * and molebox checkboxes in that order and stops at the first checked one. For example, cache
     * unchecked and history checked gives true without reading the rest. A missing checkbox also
     * stops the chain with the value found so far; if the cache box is missing, the result is
     * false.
     */
    @Override
    public void clearAll() {

        CheckBoxPreference clearCachePreference = (CheckBoxPreference)findPreference(getString(R.string.pref_key_clear_cache));
        
        updateCacheSizeTitle();

        boolean isChecked = false;
        if (clearCachePreference != null) {
            isChecked = clearCachePreference.isChecked();
            if (!isChecked) {
                CheckBoxPreference clearHistoryPreference = (CheckBoxPreference)findPreference(getString(R.string.pref_key_clear_history));
                if (clearHistoryPreference != null) {
                    isChecked = clearHistoryPreference.isChecked();
                    if (!isChecked) {
                        CheckBoxPreference clearCookiePreference = (CheckBoxPreference)findPreference(getString(R.string.pref_key_clear_cookies));
                        if (clearCookiePreference != null) {
                            isChecked = clearCookiePreference.isChecked();
                            if (!isChecked) {
                                CheckBoxPreference clearFormDataPreference = (CheckBoxPreference)findPreference(getString(R.string.pref_key_clear_form_data));
                                if (clearFormDataPreference != null) {
                                    isChecked = clearFormDataPreference.isChecked();
                                    if (!isChecked) {
                                        CheckBoxPreference clearMoleboxPreference = (CheckBoxPreference)findPreference(getString(R.string.pref_key_clear_molebox));
                                        if (clearMoleboxPreference != null) {
                                            isChecked = clearMoleboxPreference.isChecked();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The clear-all button is looked up only on the current page. When its button view exists,
        // the view is enabled exactly when at least one of the checkboxes above is checked.
        ButtonPreference buttonPreference = (ButtonPreference)preferenceManager.findPreference(getString(R.string.pref_key_clear_all));
        if (buttonPreference != null) {
            if (buttonPreference.getButton() == null){
                clearAll();
            }else{
                if (isChecked){
                    buttonPreference.getButton().setEnabled(true);
                } else {
                    buttonPreference.getButton().setEnabled(false);
                }
            }
        }
    }

    /**
     * Collects the checked keys in the order molebox, cache, history, cookies, form data. Each
     * checkbox must exist on the current page, since the lookups are cast and used without null
     * checks. It installs a listener that resets the cache title after clearing. The molebox
     * confirmation appears only when molebox is selected and the account is an online anonymous
     * one; otherwise clearing starts at once.
     */
    private void showClearDataDialog() {

        final List<String> listPref = new ArrayList<String>();
        
        if (((CheckBoxPreference) (preferenceManager.findPreference(getString(R.string.pref_key_clear_molebox)))).isChecked()) {
            listPref.add(getString(R.string.pref_key_clear_molebox));
        }
            
        if(((CheckBoxPreference)(preferenceManager.findPreference(getString(R.string.pref_key_clear_cache)))).isChecked()) {
            listPref.add(getString(R.string.pref_key_clear_cache));
        }
        
        if(((CheckBoxPreference)(preferenceManager.findPreference(getString(R.string.pref_key_clear_history)))).isChecked()) {
            listPref.add(getString(R.string.pref_key_clear_history));
        }
            
        if(((CheckBoxPreference)(preferenceManager.findPreference(getString(R.string.pref_key_clear_cookies)))).isChecked()) {
            listPref.add(getString(R.string.pref_key_clear_cookies));
        }
        if(((CheckBoxPreference)(preferenceManager.findPreference(getString(R.string.pref_key_clear_form_data)))).isChecked()) {
            listPref.add(getString(R.string.pref_key_clear_form_data));
        }
        
        SettingsHelper.getInstance().setListener(new MxFragment.SafetyFragment.SafetyClearListener() {
            
            @Override
            public void onClearFinished() {
                
                CheckBoxPreference preference = (CheckBoxPreference)findPreference(getString(R.string.pref_key_clear_cache));
                // After clearing, the title is set to the fixed text "0.0M" rather than measured
                // again.
                preference.setTitle(String.format( getString(R.string.pref_privacy_clear_cache), "0.0M"));
            }
        });
        
        if (listPref.contains(getString(R.string.pref_key_clear_molebox)) && AccountManager.getInstance().isOnlineAnonymous()) {
            TextView message = new TextView(this);
            message.setText(R.string.pref_privacy_clear_molebox_hint);
            message.setGravity(Gravity.CENTER);
            message.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.common_text_size_normal));
            message.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.dialog_reset_defalut_setting_height)));
            
            new MxAlertDialog.Builder(SettingPage.this)
                .setCancelable(true)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            
                        // listPref is final so both this click handler and the direct call below
                        // can pass the same selection to clearSelectedData.
                        SettingsHelper.getInstance().clearSelectedData(listPref);
                        dialog.dismiss();
                        
                    }
                })
                .setView(message)
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING)
                .setActivityWidth(SettingPage.this)
                .create()
                .show();
        } else {
            SettingsHelper.getInstance().clearSelectedData(listPref);
        }
    
    }
    
    /**
     * Looks on the current sub-page first and falls back to the header list. It returns null when
     * neither manager is set or neither contains the key.
     */
    @Override
    public Preference findPreference(String key) {
        Preference preference = null;
        
        if (preferenceManager != null) {
            preference = preferenceManager.findPreference(key);
	}
        
        if (preference == null && headerPreferenceManager != null) {
            preference = headerPreferenceManager.findPreference(key);
	}
       
        return preference;
    }

    /**
     * The title shows the summed size of the icon, local storage and WebView cache directories,
     * formatted by FileUtils.formatFileSize. The clear-cache checkbox must be reachable through
     * findPreference, because its title is set without a null check.
     */
    public void updateCacheSizeTitle() {
            File fileObject;
            File icons;
            File dirPathDB;

            String cache;
            String icon;
            String localStroage;

            // The directory layout depends on the API level: below KitKat (API 19), the cache and
            // local storage sit under the cache and databases directories; from KitKat on, both
            // sit under the "webview" directory. The icon directory is the same in both cases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                cache = AppEnvironment.getInstance().getCacheDirPath() + "/webviewCacheChromium/";
                localStroage = AppEnvironment.getInstance().getDirPath("databases") + "/localstorage/";
                icon = AppEnvironment.getInstance().getCacheDirPath() + "/icons/";
            } else {
                cache = AppEnvironment.getInstance().getDirPath("webview") + "/Cache";
                localStroage = AppEnvironment.getInstance().getDirPath("webview") + "/Local Storage";
                icon = AppEnvironment.getInstance().getCacheDirPath() + "/icons/";
            } 

            icons = new File(icon);

            dirPathDB = new File(localStroage);
            
            fileObject = new File(cache);
  
            LogUtils.info(TAG,icons.toString());

            LogUtils.info(TAG, dirPathDB.toString());

            LogUtils.info(TAG, fileObject.toString());
            
            // The three directory sizes are added into one total, which is then turned into a
            // display string and placed into the clear-cache title template.
            long icon_ = FileUtils.getDirSize(icons);
                long database = FileUtils.getDirSize(dirPathDB);
            long cache_ = FileUtils.getDirSize(fileObject);
                long count = icon_  + database + cache_;
            LogUtils.info(TAG, "" + count);
            String result = FileUtils.formatFileSize(this, count);
            
            String title = String.format(getString(R.string.pref_privacy_clear_cache), result);

            CheckBoxPreference preference = (CheckBoxPreference)findPreference(getString(R.string.pref_key_clear_cache));

              preference.setTitle(title);
    }
}
