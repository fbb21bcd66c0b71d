/*
 * Groups the settings screens as static nested fragments. Most of them inflate their preference
 * XML, let FeatureManager process it, and then pass the PreferenceManager and screen to the
 * hosting activity through a callback interface that the activity must implement. Each host is
 * cast in onAttach, which Android runs before onCreate, so the callback is ready when onCreate
 * calls it. Several onResume methods refresh summaries from shared preferences or singletons, so
 * values changed while paused show on return. AboutFragment also follows update-check progress
 * over the event bus, and two fragments finish the activity on back.
 */
package com.mx.garralia.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.adblock.AdBlockManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.BaseAppFragment;
import com.mx.garralia.homepage.news.NewsLocale;
import com.mx.garralia.plugin.ui.PluginActivity;
import com.mx.garralia.settings.search.SearchEngineManager;
import com.mx.garralia.update.UpdateStatus;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.ProgressWheel;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.squareup.otto.Subscribe;

import java.util.Calendar;

/**
 * Holds no state of its own, and each nested fragment works independently of the others.
 */
public class MxFragment {
    /**
     * Security screen whose host must implement SafetyCallback, or the cast in onAttach throws
     * ClassCastException.
     */
    public static class SafetyFragment extends MxPreferenceFragment {

        private SafetyCallback host;

        // Polls until the clear-all button is bound, then lets the host run the clear.
        private Handler clearHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The preference is looked up again for each message. A null preference ends the
                // loop silently. A preference whose button is not bound yet posts message 0 again
                // and retries on the handler's next turn of the looper.
                ButtonPreference pref = (ButtonPreference) getPreferenceManager().findPreference(getString(R.string.pref_key_clear_all));
                if (pref != null) {
                    if (pref.getButton() == null) {
                        clearHandler.sendEmptyMessage(0);
                    } else {
                        // Reached on every onResume once the button exists, so the host's clearAll
                        // runs on each return to this screen, not only the first time.
                        host.clearAll();
                    }
                }
            }
        };

        /**
         * clearAll is called from the handler after resume, and configureSecurity is called once
         * from onCreate after the XML is loaded.
         */
        public interface SafetyCallback {
            void clearAll();
            void configureSecurity(PreferenceManager preferenceManager, PreferenceScreen preferenceScreen);
        }

        public interface SafetyClearListener{
            void onClearFinished();
        }

        public SafetyFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflating with a null parent ignores the layout root's own layout parameters, and
            // the fragment manager attaches the returned view.
            return inflater.inflate(R.layout.preference_fragment_layout, null);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.fragment_preference_screen_security);
            // Runs after the XML is inflated and before the host callback, so the host sees the
            // screen as FeatureManager left it.
            FeatureManager.getInstance(getActivity()).initForFragment(getPreferenceManager(), R.xml.fragment_preference_screen_security);
            host.configureSecurity(getPreferenceManager(), getPreferenceScreen());
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            host = (SafetyCallback) activity;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Starts the polling loop on clearHandler, which may take several passes before the
            // button is bound.
            clearHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Ad-block screen that lays a hint over the preferences while the ad-block switch is off, and
     * takes the hint away once the switch is on.
     */
    public static class AdBlockFragment extends MxPreferenceFragment {

        private AdBlockCallback host;

        private View emptyHintView = null;

        /**
         * Kept from onCreate so handlerBackPress can read the fragment_resource value the fragment
         * was opened with.
         */
        private Bundle arguments = null;

        public interface AdBlockCallback {
            void configureAdBlock(PreferenceManager preferenceManager, PreferenceScreen preferenceScreen);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            arguments = getArguments();
            setupPreferences();

        }

        private void setupPreferences() {
            // With readAgain false, the XML defaults are written to shared preferences only the
            // first time this runs for the file, so later runs keep the user's choices.
            PreferenceManager.setDefaultValues(getActivity(),
                    R.xml.fragment_preference_screen_adblock, false);

            addPreferencesFromResource(R.xml.fragment_preference_screen_adblock);

            FeatureManager.getInstance(getActivity()).initForFragment(
                    getPreferenceManager(),
                    R.xml.fragment_preference_screen_adblock);

            host.configureAdBlock(getPreferenceManager(), getPreferenceScreen());
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            host = (AdBlockCallback) activity;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Rechecked on every resume so a switch change made while the fragment was paused adds
            // or removes the hint.
            updateSwitchState();
        }

        private void updateSwitchState(){
            String key = getResources().getString(R.string.pref_key_ad_block_switch);
            // An unset key counts as off and shows the hint.
            boolean defaultAdBlockIsEnabled = false;
            if (!SharedPrefUtils.getPreferences(getActivity()).getBoolean(key, defaultAdBlockIsEnabled)){
                showEmptyHint();
            }else {
                // Only an existing hint is removed. hideEmptyHint also clears the field, so a
                // later showEmptyHint inflates a new one.
                if (emptyHintView != null){
                    hideEmptyHint();
                }
            }
        }

        private void showEmptyHint(){
            // The null check makes repeated calls add the hint only once instead of stacking more
            // overlays.
            if (emptyHintView == null){
                emptyHintView = View.inflate(getActivity(), R.layout.plugin_unintall_empty_hint, null);
                TextView tv = (TextView)emptyHintView.findViewById(R.id.plugin_ad_empty_id);   //广告提示
                // The string resource is parsed as HTML, so markup in it renders as styled text.
                tv.setText(Html.fromHtml(getResources().getString(R.string.plugin_ad_uninstall_hint)));

                // If there is no view or the root is not a ViewGroup, the hint is still inflated
                // and stored but never attached. Later calls then skip it, because the field is no
                // longer null.
                if (getView() != null && getView() instanceof ViewGroup){
                   ViewGroup rootView = ViewGroup.class.cast(getView());
                    // Added at match-parent size so the hint spans the whole root view.
                    rootView.addView(emptyHintView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the hint text starts PluginActivity from the host activity.
                        getActivity().startActivity(new Intent(getActivity(), PluginActivity.class));
                    }
                });
            }
        }

        private void hideEmptyHint(){
            if (getView() != null && getView() instanceof ViewGroup){
                ViewGroup rootView = ViewGroup.class.cast(getView());
                // Removes the view through the stored reference. The field is reset only inside
                // this branch, so without a ViewGroup root the old hint stays referenced.
                rootView.removeView(emptyHintView);
                emptyHintView = null;
            }

        }

        @Override
        public boolean handlerBackPress() {
            boolean ret = false;
            String value = null;
            if (arguments != null){
                // A missing bundle or key leaves value null, and equals on the non-null resource
                // string then returns false.
                value = arguments.getString(getResources().getString(R.string.fragment_resource));
            }
            if (getResources().getString(R.string.fragment_resource_webtitlepanel).equals(value)) {
                getActivity().finish();
                ret = true;
            }
            return ret;
        }
    }

    public static class AboutFragment extends MxPreferenceFragment {

        private AboutCallback host;
        private ProgressWheel progressWheel;
        /**
         * Last orientation seen. It is -1 until onCreate reads the real one, and
         * onConfigurationChanged compares against it so other configuration changes skip the
         * relayout.
         */
        private int orientation = -1;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LogUtils.warn("AboutFragment","onCreateView");
            return inflater.inflate(R.layout.settings_about, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LogUtils.warn("AboutFragment", "onCreate");
            addPreferencesFromResource(R.xml.fragment_preference_about);
            FeatureManager.getInstance(getActivity()).initForFragment(getPreferenceManager(),
                    R.xml.fragment_preference_about);
            host.configureAbout(getPreferenceManager(), getPreferenceScreen());
            orientation = getResources().getConfiguration().orientation;
            // Registers for UpdateStatus events and pairs with the unregister in onDetach. Events
            // can arrive after onDestroyView while getView is null, which the update path checks
            // for.
            BusProvider.getInstance().register(this);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            LogUtils.warn("AboutFragment", "onActivityCreated");

            TextView copyright = (TextView) getView().findViewById(R.id.copyright_id);
            Calendar calendar = Calendar.getInstance();
            copyright.setText(getString(R.string.copyright, String.valueOf(calendar.get(Calendar.YEAR))));

            TextView userAgreement = (TextView) getView().findViewById(R.id.user_agreement_id);
            userAgreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The agreement URL is a string resource, opened through ActivityUtils with
                    // the activity passed in.
                    ActivityUtils.openUrl(getActivity().getApplicationContext()
                                            .getString(R.string.agreement_url),
                                    getActivity());
                }
            });

            // The listener is never removed, so it runs on every layout pass of this view and
            // reapplies the current busy state. The first pass happens once the progress wheel can
            // be found.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            LogUtils.warn("AboutFragment", "onActivityCreated2");
                            boolean isBusy = UpdateStatus.getInstance().isBusy();
                            updateCheckUpdateVisibility(isBusy);
                        }
                    });

        }

        @Subscribe
        public void onCheckUpdateStatusChanged(final UpdateStatus updateStatus) {
            LogUtils.warn("AboutFragment", "onCheckUpdateStatusChanged: " + updateStatus.isBusy());
            if(getActivity() != null){
                LogUtils.warn("AboutFragment", "activity != null");
                updateCheckUpdateVisibility(updateStatus.getStatus() == 1);
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            host = (AboutCallback) activity;
        }

        public interface AboutCallback {
            void configureAbout(PreferenceManager preferenceManager, PreferenceScreen preferenceScreen);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The about preference is expected to exist in the XML. Its icon, title and summary
            // are reapplied on each resume, and the summary is Ver. followed by the AppEnvironment
            // version name.
            Preference appInfo = getPreferenceManager().findPreference(getString(R.string.pref_key_about));
            appInfo.setIcon(R.mipmap.icon);

            appInfo.setTitle(R.string.app_name);

            appInfo.setSummary("Ver." + AppEnvironment.getInstance().getVersionName());

            // Runs after onActivityCreated has bound the list adapter. adjustListHeight returns
            // without changes if no adapter is set.
            adjustListHeight();

        }

        // Sizes the list to its content and pushes the footer to the bottom of the screen.
        public void adjustListHeight(){
            // Both entries stay 0, so each measure call passes spec 0. That is
            // MeasureSpec.UNSPECIFIED with size 0, which lets every row and the footer report its
            // natural height.
            int[] temp1 = new int[2];
            ListView listView = (ListView) getView().findViewById(android.R.id.list);
            //获取listview的adapter
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            int totalHeight = 0;
            // Every adapter row is created and measured only to sum the heights, so the cost grows
            // with the number of preferences.
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(temp1[0], temp1[1]);
                totalHeight += listItem.getMeasuredHeight();
            }
            int listHeight = 0;
            ViewGroup copyRight = (ViewGroup) getView().findViewById(R.id.copy_preference_id);
            copyRight.measure(temp1[0], temp1[1]);
            int footHeight = copyRight.getMeasuredHeight();
            int sh = getResources().getDisplayMetrics().heightPixels;
            // Space left under the list is screen height minus footer, rows, toolbar and status
            // bar. For example, a 1920 screen with a 200 footer, 900 of rows, a 168 toolbar and a
            // 72 status bar gives 580. With 1600 of rows it would be -120, which the next check
            // clamps to 0.
            int bottom = sh - footHeight - totalHeight
                    - getResources().getDimensionPixelSize(R.dimen.toolbar_height) - ScreenUtils.getStatusBarHeight(getActivity().getApplicationContext());

            if (bottom < 0) {
                bottom = 0;
            }


            listHeight = totalHeight;

            // The cast requires the list's parent in settings_about to be a LinearLayout. The
            // list's height is set to exactly the row total, and the leftover space becomes its
            // bottom margin.
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listView.getLayoutParams();

            param.height = listHeight;
            param.setMargins(0, 0, 0, bottom);
            listView.setLayoutParams(param);
        }

        @Override
        public void onDetach() {
            // Pairs with the register in onCreate so the bus stops delivering to this fragment
            // after detach.
            BusProvider.getInstance().unregister(this);
            super.onDetach();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // heightPixels changes with rotation, so heights are recomputed only when the
            // orientation really differs from the stored one.
            if(newConfig.orientation != orientation){
                adjustListHeight();
                orientation = newConfig.orientation;
            }
            LogUtils.warn("AboutFragment", "onConfigurationChanged");
        }


        /**
         * true means an update check is running: the wheel shows and the summary is blanked. false
         * hides the wheel and puts the static AppEnvironment.appVersionName into the summary.
         */
        private void updateCheckUpdateVisibility(boolean shouldShow){
            LogUtils.warn("AboutFragment", "shouldShow:" + shouldShow);
            if(getActivity() != null){
               LogUtils.warn("AboutFragment", "1");
                // Looked up lazily and cached. If the view is not available yet, the field stays
                // null and the lookup is retried on the next call.
                if(progressWheel == null){
                    LogUtils.warn("AboutFragment", "2");
                    View view = getView();
                    if(view != null){
                        progressWheel = (ProgressWheel) view.findViewById(R.id.check_progressbar);
                    }
                }
                if(shouldShow){
                    LogUtils.warn("AboutFragment", "3");
                    changeProgressBarVisibility(View.VISIBLE);
                    changeCheckUpdateSummary("");
                }else{
                    LogUtils.warn("AboutFragment", "4");
                    changeProgressBarVisibility(View.GONE);
                    String newVersion = AppEnvironment.appVersionName;
                    LogUtils.warn("AboutFragment", "" + newVersion);
                    changeCheckUpdateSummary(newVersion);
                }
            }
        }

        private void changeCheckUpdateSummary(String summary){
            LogUtils.warn("AboutFragment", "changeCheckUpdateSummary: " + summary);
            Preference checkUpdate = getPreferenceManager().findPreference(getString(R.string.pref_key_check_update));
            // A null summary, such as an unset appVersionName, leaves the previous summary in
            // place.
            if(checkUpdate != null && summary != null){
                checkUpdate.setSummary(summary);
            }


        }

        private void changeProgressBarVisibility(int value){
            LogUtils.warn("AboutFragment", "changeProgressBarVisibility: " + value);
            LogUtils.warn("AboutFragment", "mProgressBar == null : " + (progressWheel == null) +"; ");
            // Skips setVisibility when the value is unchanged, and does nothing while the wheel
            // has not been found.
            if(progressWheel != null && progressWheel.getVisibility() != value){
                LogUtils.warn("AboutFragment", "setVisibility : " + value);
                progressWheel.setVisibility(value);
            }
        }
    }

    /**
     * Miscellaneous settings screen. Entries depend on the account state, and one summary is
     * refreshed on resume.
     */
    public static class OtherFragment extends MxPreferenceFragment {

        private OtherCallback host;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.fragment_preference_screen_others);
            FeatureManager.getInstance(getActivity()).initForFragment(getPreferenceManager(),
                    R.xml.fragment_preference_screen_others);
            host.configureOthers(getPreferenceManager(), getPreferenceScreen());

             // Without a non-anonymous user, the import-guest-data entry and its divider are
             // removed. Each lookup is null-checked, so an XML without them is tolerated.
             if (!AccountManager.getInstance().hasNonAnonymousUser()){
                  Preference pref =  findPreference(getString(R.string.pref_key_import_guest_data));
                 if (pref != null ){
                     getPreferenceScreen().removePreference(pref);
                 }

                Preference divider = findPreference(getString(R.string.pref_key_import_guest_data_divider));
                 if (divider != null){
                     getPreferenceScreen().removePreference(divider);
                 }
             }

        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            host = (OtherCallback) activity;
        }

        @Override
        public void onResume() {
            super.onResume();

            updateExperienceSummary();
        }

        private void updateExperienceSummary() {
            Preference preference = getPreferenceManager()
                    .findPreference(getString(R.string.pref_key_improve_experience));
            if (preference != null) {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(getActivity().getApplicationContext());
                // An unset key counts as enabled, as BrowserSettings stores it.
                boolean enable = sp.getBoolean(getString(R.string.pref_key_improve_experience), true);
                // The summary reuses the web gesture enabled and disabled strings.
                if(enable){
                    preference.setSummary(getString(R.string.pref_web_gesture_enable));
                }else{
                    preference.setSummary(getString(R.string.pref_web_gesture_disable));
                }
            }
        }

        public interface OtherCallback {
            void configureOthers(PreferenceManager preferenceManager, PreferenceScreen preferenceScreen);
        }
    }

    /**
     * Web browsing screen. Its defaults are written before the XML is added, and the gesture
     * summary is refreshed on each resume.
     */
    public static class WebBrowsingFragment extends MxPreferenceFragment {

        private WebBrowsingCallback host;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_preference_screen_web_browing, false);
            addPreferencesFromResource(R.xml.fragment_preference_screen_web_browing);

            FeatureManager.getInstance(getActivity())
                    .initForFragment(getPreferenceManager(), R.xml.fragment_preference_screen_web_browing);
            host.configureWebBrowsing(getPreferenceManager(), getPreferenceScreen());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Keeps the stock PreferenceFragment layout.
            return super.onCreateView(inflater, container, savedInstanceState);
        }


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            host = (WebBrowsingCallback) activity;
        }

        @Override
        public void onResume() {
            super.onResume();
            updateGestureSummary();
        }

        private void updateGestureSummary() {
            Preference preference = getPreferenceManager()
                    .findPreference(getString(R.string.pref_key_web_gesture));
            if (preference != null) {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(getActivity().getApplicationContext());
                // The web gesture preference's summary follows the boolean stored under
                // pref_key_gesture, a separate key, which counts as false when unset.
                boolean enable = sp.getBoolean(getString(R.string.pref_key_gesture), false);
                if(enable){
                    preference.setSummary(getString(R.string.pref_web_gesture_enable));
                }else{
                    preference.setSummary(getString(R.string.pref_web_gesture_disable));
                }
            }
        }
        public interface WebBrowsingCallback {
            void configureWebBrowsing(PreferenceManager preferenceManager, PreferenceScreen preferenceScreen);
        }

        /**
         * Plain fragment rather than a preference screen. Its whole view is an
         * MxAutoRecommendEditText, and any selection in it is passed straight to the host's
         * HomePageCallback.
         */
        public static class HomePageFragment extends BaseAppFragment {
            private HomePageCallback callback;
            private String homePageUrl;

            public interface HomePageCallback {
                void onHomePageSelected(String homeUrl);
            }
            public HomePageFragment() {
            }

            @Override
            public void onCreate(@Nullable Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Reads the current homepage from BrowserSettings into homePageUrl once per
                // creation, so later changes are not picked up.
                loadHomePageUrl();
            }

            @Nullable
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                MxAutoRecommendEditText autoRecommendEditText = new MxAutoRecommendEditText(getActivity());
                autoRecommendEditText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                autoRecommendEditText.setSelectedHomePageCallback(new MxAutoRecommendEditText.HomePageCallback() {
                    @Override
                    public void onHomePageSelected(String homePage) {
                        // The callback is handed the homePage argument, the page the user selected.
                        callback.onHomePageSelected(homePage);
                    }
                });
                return autoRecommendEditText;
            }

            @Override
            public void onAttach(Activity activity) {
                super.onAttach(activity);
                // The host must implement HomePageCallback. The listener from onCreateView calls
                // it without a null check, which works while the fragment is attached.
                callback = (HomePageFragment.HomePageCallback) activity;
            }

            @Override
            public void onDetach() {
                super.onDetach();
            }

            private void loadHomePageUrl() {
                BrowserSettings browserSettings = BrowserSettings.getInstance();
                homePageUrl = browserSettings.homepage;
            }
        }
    }

    /**
     * Homepage settings screen. It extends its XML with news entries built in code, depending on
     * locale.
     */
    public static class HomePageSettingFragment extends MxPreferenceFragment {

        private static final String TAG = "HomePageFragment";

        public HomePageSettingFragment() {
        }

        private HomePageSettingCallback host;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.fragment_preference_screen_homepage);

            // Here defaults are applied after the XML is added, unlike the ad-block and web
            // browsing screens. With readAgain false they are written only once.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_preference_screen_homepage, false);
            FeatureManager.getInstance(getActivity())
                    .initForFragment(getPreferenceManager(), R.xml.fragment_preference_screen_homepage);
            // The news entries are added before the host callback, so the host sees and can
            // configure them too.
            addNewsPreferences();
            host.configureHomePage(getPreferenceManager(), getPreferenceScreen());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            host = (HomePageSettingCallback) activity;
        }

        public interface HomePageSettingCallback {
            void configureHomePage(PreferenceManager preferenceManager, PreferenceScreen preferenceScreen);
        }

        private void addNewsPreferences() {
            PreferenceScreen screen = getPreferenceScreen();
            // The whole news section is skipped when NewsLocale says to hide news. The
            // recommended-websites switch is added only for Simplified Chinese.
            if (!NewsLocale.shouldHideNews()) {
                if (AppUtils.isSimplifiedChinese()) {
                    CheckBoxPreference pref = new CheckBoxPreference(getActivity());
                    pref.setTitle(getString(R.string.homepage_show_recommend_websites));
                    pref.setLayoutResource(R.layout.checkbox_preference);
                    pref.setDefaultValue(true);
                    pref.setKey(getString(R.string.pref_key_homepage_recommend_websites));
                    pref.setWidgetLayoutResource(R.layout.switchcompat_preference_widget);
                    screen.addPreference(pref);
                    screen.addPreference(createDividerPreference());
                }

                // A keyless heading row. It and the plain dividers cannot be found by key later.
                Preference preference = new Preference(getActivity());
                preference.setTitle(getString(R.string.homepage_news));
                preference.setLayoutResource(R.layout.text_preference_layout);
                screen.addPreference(preference);
                screen.addPreference(createDividerPreference());

                CheckBoxPreference cbPref = new CheckBoxPreference(getActivity());
                cbPref.setTitle(getString(R.string.homepage_news_not_show));
                cbPref.setLayoutResource(R.layout.indent_checkbox_preference);
                cbPref.setDefaultValue(false);
                cbPref.setKey(getString(R.string.pref_key_homepage_news_show_policy));
                cbPref.setWidgetLayoutResource(R.layout.switchcompat_preference_widget);
                screen.addPreference(cbPref);
                screen.addPreference(createDividerPreference());
                // Added together with the news section. removeUpdatePolicyPreference is the
                // counterpart that drops it again.
                addUpdatePolicyPreference(screen);
            }
        }

        public void addUpdatePolicyPreference(PreferenceScreen screen) {
            CheckBoxPreference pref = new CheckBoxPreference(getActivity());
            pref.setTitle(getString(R.string.homepage_news_update_policy));
            pref.setLayoutResource(R.layout.indent_checkbox_preference);
            pref.setDefaultValue(false);
            pref.setKey(getString(R.string.pref_key_homepage_news_update_policy));
            pref.setWidgetLayoutResource(R.layout.switchcompat_preference_widget);
            screen.addPreference(pref);

            Preference dividerPref = createDividerPreference();
            // The only divider given a key, so removeUpdatePolicyPreference can find it and remove
            // it along with its checkbox.
            dividerPref.setKey(getString(R.string.pref_key_homepage_news_divider));
            screen.addPreference(dividerPref);
        }

        /**
         * Each lookup is null-checked, so calling this when the entries were never added changes
         * nothing.
         */
        public void removeUpdatePolicyPreference(PreferenceScreen screen) {
            Preference pref = screen.findPreference(getString(R.string.pref_key_homepage_news_update_policy));
            if (pref != null) {
                screen.removePreference(pref);
            }
            Preference divider = screen.findPreference(getString(R.string.pref_key_homepage_news_divider));
            if (divider != null) {
                screen.removePreference(divider);
            }
        }

        private Preference createDividerPreference() {
            Preference preference = new Preference(getActivity());
            preference.setLayoutResource(R.layout.preference_divider);
            return preference;
        }
    }


    /**
     * Top-level settings list whose entries show live summaries of the search engine, default
     * browser, rotation and ad-block state.
     */
    public static class HeaderFragment extends MxPreferenceFragment{

        private HeaderCallback host;
        /**
         * Stored rotation values compared in onResume. Any other string, including the empty
         * default, shows the user-rotation summary.
         */
        private final String portraitValue = "Portrait";
        private final String landscapeValue = "Landscape";

        public interface HeaderCallback {
            void configureHeader(PreferenceManager preferenceManager,
                PreferenceScreen preferenceScreen);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.fragment_preference_screen_header);
            FeatureManager.getInstance(getActivity()).initForFragment(getPreferenceManager(),
                R.xml.fragment_preference_screen_header);
            host.configureHeader(getPreferenceManager(), getPreferenceScreen());

            // When AdBlockManager reports no ARM support, the ad-block entry and its divider are
            // removed before display. The null check in onResume then skips the ad-block summary.
            if(!AdBlockManager.getInstance().isArmSupported()){
                Preference pref = getPreferenceManager().findPreference(getString(R.string.pref_key_header_adblock));
                getPreferenceScreen().removePreference(pref);

                Preference divSpace = getPreferenceManager().findPreference(getString(R.string.pref_key_header_adblock_divider));
                getPreferenceScreen().removePreference(divSpace);
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            host = (HeaderCallback) activity;
        }

        @Override
        public boolean handlerBackPress() {
            boolean ret = false;
                // finish this activity
                getActivity().finish();
                ret = true;

            return ret;
        }

        @Override
        public void onResume() {
            super.onResume();
            Preference pref = getPreferenceManager().findPreference(
                getString(R.string.pref_key_header_search_engine));

            // The summary is set only when the search engine manager has a context and a current
            // item; otherwise the XML summary stays.
            if (SearchEngineManager.getInstance().getContext() != null &&
                SearchEngineManager.getInstance().findCurrentItem() != null) {
                pref.setSummary(SearchEngineManager.getInstance().findCurrentItem().getTitle());
            }



            pref = getPreferenceManager().findPreference(
                getString(R.string.pref_key_header_default_browser));

            // Asks AppUtils whether a URL taken from resources is handled by this app, and shows
            // the checked or unchecked text to match.
            boolean defaultBrowser = AppUtils.isUrlHandledByThisApp(getActivity().getApplicationContext(),
                                                                        getString(R.string.default_browser_goto_url),(StringBuffer)null);
            if(!defaultBrowser){
                    pref.setSummary(getString(R.string.pref_default_browser_unchecked));
            }else{
                    pref.setSummary(getString(R.string.pref_default_browser_checked));
            }

            pref = getPreferenceManager().findPreference(
                getString(R.string.pref_key_header_screen_rotation));

            String value = pref.getSharedPreferences().getString(
                getString(R.string.pref_key_header_screen_rotation), "").toString();
            if (TextUtils.equals(value, portraitValue)) {
                pref.setSummary(getString(R.string.screen_rotation_portrait));
            } else if (TextUtils.equals(value, landscapeValue)) {
                pref.setSummary(getString(R.string.screen_rotation_landscape));
            } else {
                pref.setSummary(getString(R.string.screen_rotation_user));
            }

            pref = getPreferenceManager().findPreference(getString(R.string.pref_key_header_adblock));
            if(pref != null){
                if(AdBlockManager.getInstance().isEnabled()){
                    // The blocked count is cast to int and used both to pick the plural form and
                    // as the format argument. In English, 1 picks the singular form, while 0 or 2
                    // picks the other form.
                    pref.setSummary(getResources().getQuantityString(R.plurals.adblock_month_count, (int)AdBlockManager.getInstance().getBlockedRequestCount(), (int)AdBlockManager.getInstance().getBlockedRequestCount()));
                }else{
                    pref.setSummary(getString(R.string.adblock_block_not_enabled));
                }
            }

        }
    }
}
