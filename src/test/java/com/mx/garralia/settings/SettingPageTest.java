/*
 * Drives the settings activity through its preference pages under Robolectric and checks that each
 * choice lands in the preferences and in the object that applies it. The choices covered are text
 * zoom, desktop mode, gestures, the search engine URL, the home page, the temperature unit and the
 * download folder, along with reset, clearing data and the default browser page. A page is reached
 * by tap, which finds a row by key in the fragment shown under a tag and calls that row's click
 * listener. top drains the main looper first so that fragment transactions have committed. Choice
 * lists are RecyclerViews that are measured and laid out at 480 by 800 before a child is clicked.
 */
package com.mx.garralia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.history.HistoryDb;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.settings.search.SearchEngineManager;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.widget.TextRadioButton;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen (the browser's Application started): its pages open, a choice is kept and applied, reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {

    /**
     * The activity under test. The instance helpers top, title, choose and summary read it, so
     * each test sets it before calling them.
     */
    private SettingPage page;

    /**
     * Before each test, points the process at this test's Application and clears
     * SearchEngineManager's static instance by reflection, so the next getInstance builds a new
     * one.
     */
    @Before
    public void useThisTestsApplication() throws ReflectiveOperationException {
        run.ProcessStart.useThisTestsApplication();
        // as in a new process, the search engines are read with this test's Application (the
        // singleton keeps the one it was made with)
        java.lang.reflect.Field engines = SearchEngineManager.class.getDeclaredField("instance");
        // setAccessible lets the private static field be written. set(null, null) passes null as
        // the target because the field is static.
        engines.setAccessible(true);
        engines.set(null, null);
    }

    /**
     * The static top, applied to the page this test opened.
     */
    private Fragment top(int tagId) {
        return top(page, tagId);
    }

    /**
     * Drains the main looper so pending fragment transactions commit, then returns the fragment
     * tagged with the string of tagId, or null if none is shown under that tag.
     */
    private static Fragment top(SettingPage page, int tagId) {
        shadowOf(Looper.getMainLooper()).idle();
        return page.getFragmentManager().findFragmentByTag(page.getString(tagId));
    }

    /** Clicks the row of that key on the settings page shown under that tag, as a tap on it does. */
    public static void tap(SettingPage page, int pageTagId, int keyId) {
        // The row is looked up in the page shown under pageTagId, so that page must already be on
        // top.
        Preference row = ((PreferenceFragment) top(page, pageTagId)).findPreference(page.getString(keyId));
        // A missing row fails with the key's string as the message.
        assertNotNull(page.getString(keyId), row);
        // The listener is called directly instead of through a view, so the row needs no layout. A
        // row without a listener would throw a NullPointerException here.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        // Draining the looper commits the fragment the click opened before the caller looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void eachPageOpensAndTheTextSizeChosenIsKeptAndApplied() {
        ActivityController<SettingPage> controller = Robolectric.buildActivity(SettingPage.class).setup();
        page = controller.get();
        // Each entry is a header key. Tapping it must put a fragment on top under that same key,
        // and back must return to the header list titled Settings.
        int[][] rows = {
                {R.string.pref_key_header_search_engine}, {R.string.pref_key_header_homepage},
                {R.string.pref_key_header_web_browsing}, {R.string.pref_key_header_download_path},
                {R.string.pref_key_header_safety}, {R.string.pref_key_header_others}, {R.string.pref_key_header_about}};
        for (int[] row : rows) {
            tap(page, R.string.pref_key_header, row[0]);
            assertNotNull(page.getString(row[0]), top(row[0]));
            page.onBackPressed();
            assertEquals("Settings", title());
        }

        tap(page, R.string.pref_key_header, R.string.pref_key_header_web_browsing);
        tap(page, R.string.pref_key_header_web_browsing, R.string.pref_key_text_size);
        // The text size page is found under the key its row was tapped with.
        RecyclerView list = (RecyclerView) top(R.string.pref_key_text_size).getView().findViewById(R.id.list_id);
        // The list is measured and laid out at 480 by 800 so that its row views exist for
        // getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Row 2 is the third child; the asserts below expect it to store 125.
        list.getChildAt(2).performClick();  // "Large"
        // The stored value and the zoom are checked after the activity has paused.
        controller.pause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
        assertEquals("125", prefs.getString(page.getString(R.string.pref_key_text_size), null));
        assertEquals(125, WebSettings2.getInstance().textZoom);
    }

    @Test
    public void theAdBlockPageShowsAdBlockOffUntilItIsSwitchedOn() {
        // The real os.arch is kept and restored in finally, so later tests in this JVM see it
        // again.
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "armv7l");  // a 32-bit ARM phone: ad block runs on no other
        try {
            page = Robolectric.buildActivity(SettingPage.class).setup().get();
            tap(page, R.string.pref_key_header, R.string.pref_key_header_adblock);
            // Both the stored switch and the manager must still be off just after the page opens.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(page).getBoolean(page.getString(R.string.pref_key_ad_block_switch), false));
            assertFalse(com.mx.garralia.adblock.AdBlockManager.getInstance().isEnabled());
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    public void resetRestoresTheDefaults() {
        ActivityController<SettingPage> controller = Robolectric.buildActivity(SettingPage.class).setup();
        page = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
        prefs.edit().putString(page.getString(R.string.pref_key_set_homepage), "http://start.example/")
                .putString(page.getString(R.string.pref_key_text_size), "150").commit();
        // syncSharedPreferences makes BrowserSettings read the new values now, so the homepage
        // check before the reset sees them.
        BrowserSettings.getInstance().syncSharedPreferences(prefs);
        assertEquals("http://start.example/", BrowserSettings.getInstance().homepage);

        tap(page, R.string.pref_key_header, R.string.pref_key_header_reset);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button runs the reset; the looper is then drained so its posted work
        // finishes.
        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The reset removes the text size key instead of writing a default value into it.
        assertFalse(prefs.contains(page.getString(R.string.pref_key_text_size)));
        assertEquals("mx://home", BrowserSettings.getInstance().homepage);
    }

    /** Lays the shown choice list out and taps its row, as a finger does. */
    private void choose(int pageTagId, int row) {
        // row is a child index of the laid-out list, so it must fall among the rows that fit in
        // 800 pixels.
        RecyclerView list = (RecyclerView) top(pageTagId).getView().findViewById(R.id.list_id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(row).performClick();
    }

    /**
     * String.valueOf turns a null summary into "null" instead of throwing.
     */
    private String summary(int pageTagId, int keyId) {
        return String.valueOf(((PreferenceFragment) top(pageTagId)).findPreference(page.getString(keyId)).getSummary());
    }

    @Test
    public void theBrowserIdentityShownIsTheOneTheWebUsesAlsoAfterAReset() {
        ActivityController<SettingPage> controller = Robolectric.buildActivity(SettingPage.class).setup();
        page = controller.get();
        tap(page, R.string.pref_key_header, R.string.pref_key_header_web_browsing);
        tap(page, R.string.pref_key_header_web_browsing, R.string.pref_key_ua_type);
        choose(R.string.pref_key_ua_type, 1);  // "Desktop"
        // Back twice: out of the choice list, then out of Web browsing to the headers.
        page.onBackPressed();
        page.onBackPressed();
        // The activity is paused and resumed before pcMode is checked.
        controller.pause().resume();
        assertTrue(WebSettings2.getInstance().pcMode);

        tap(page, R.string.pref_key_header, R.string.pref_key_header_reset);
        // Confirms the reset; the activity is cycled again before the page is reopened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        controller.pause().resume();

        tap(page, R.string.pref_key_header, R.string.pref_key_header_web_browsing);
        String shown = summary(R.string.pref_key_header_web_browsing, R.string.pref_key_ua_type);
        // The check is that the shown summary agrees with whatever pcMode holds after the reset,
        // not that either one has a particular value.
        assertEquals(WebSettings2.getInstance().pcMode ? "Desktop" : "Mobile", shown);
    }

    @Test
    public void clearDataClearsWhatIsChosenAndKeepsTheRest() throws Exception {
        // A visit and a cookie are stored before the page opens, giving the clearing one thing to
        // remove and one to keep.
        HistoryDb.recordVisit("http://news.example/today", "Today");
        CookieManager.getInstance().setCookie("http://news.example/", "seen=1");
        page = Robolectric.buildActivity(SettingPage.class).setup().get();

        // history on (as it comes), cookies off (as they come), the cache turned off (Robolectric's
        // WebView has no WebIconDatabase, which clearing the cache needs)
        tap(page, R.string.pref_key_header, R.string.pref_key_header_safety);
        ((CheckBoxPreference) ((PreferenceFragment) top(R.string.pref_key_header_safety))
                .findPreference(page.getString(R.string.pref_key_clear_cache))).setChecked(false);
        // Clear all is tapped after the cache box has been unticked.
        tap(page, R.string.pref_key_header_safety, R.string.pref_key_clear_all);

        // History may be cleared after the tap returns, so the test waits for the recent list to
        // be empty.
        SignedInUser.waitFor("the history cleared", () -> HistoryDb.getRecentHistory().isEmpty());
        // Cookies are unticked as they come, so the cookie must still be there.
        assertEquals("seen=1", CookieManager.getInstance().getCookie("http://news.example/"));
    }

    @Test
    public void theGestureSwitchIsKeptAndTurnsTheWebViewsGesturesOn() {
        page = Robolectric.buildActivity(SettingPage.class).setup().get();
        tap(page, R.string.pref_key_header, R.string.pref_key_header_web_browsing);
        tap(page, R.string.pref_key_header_web_browsing, R.string.pref_key_web_gesture);
        // The switch view is clicked rather than set with setChecked, so its click handler runs.
        top(R.string.pref_key_web_gesture).getView().findViewById(R.id.switch_id).performClick();

        // The value is read from SharedPrefUtils' preferences.
        assertTrue(SharedPrefUtils.getPreferences(page).getBoolean(page.getString(R.string.pref_key_gesture), false));
        assertTrue(WebSettings2.getInstance().isGestureEnabled());  // the web view's touch interceptor reads it
    }

    @Test
    public void theSearchEngineChosenIsKeptAndBuildsTheSearches() {
        page = Robolectric.buildActivity(SettingPage.class).setup().get();
        tap(page, R.string.pref_key_header, R.string.pref_key_header_search_engine);
        choose(R.string.pref_key_header_search_engine, 1);  // "Bing"
        page.onBackPressed();

        // Once back on the header list, the header row's summary names the chosen engine.
        assertEquals("Bing", summary(R.string.pref_key_header, R.string.pref_key_header_search_engine));
        // The query "a b" comes out with a plus sign in place of the space.
        assertEquals("https://www.bing.com/search?q=a+b", SearchEngineManager.getInstance().buildSearchUrl("a b"));
    }

    @Test
    public void notesSyncShowsWiFiOnlyWhenItsSwitchIsTurnedBackOn() {
        // The notes sync value is set to "0" before the page opens, so it starts switched off.
        SharedPrefUtils.putString(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.pref_key_header_molebox), "0");
        page = Robolectric.buildActivity(SettingPage.class).setup().get();
        tap(page, R.string.pref_key_header, R.string.pref_key_header_molebox);
        View molebox = top(R.string.pref_key_header_molebox).getView();
        ((CompoundButton) molebox.findViewById(R.id.switch_id)).setChecked(false);
        ((CompoundButton) molebox.findViewById(R.id.switch_id)).setChecked(true);
        // Turning the switch off and then on through setChecked must leave "1" stored and the
        // second row ticked once the list is laid out.
        RecyclerView list = (RecyclerView) molebox.findViewById(R.id.list_id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals("1", SharedPrefUtils.getPreferences(page).getString(page.getString(R.string.pref_key_header_molebox), null));
        assertTrue(((TextRadioButton) list.getChildAt(1)).isRadioChecked());  // "On Wi-Fi only"
    }

    @Test
    public void theHomePageChoicesAreKeptAndRead() throws Exception {
        page = Robolectric.buildActivity(SettingPage.class).setup().get();
        tap(page, R.string.pref_key_header, R.string.pref_key_header_web_browsing);
        tap(page, R.string.pref_key_header_web_browsing, R.string.pref_key_set_homepage);
        View homePage = top(R.string.pref_key_set_homepage).getView();
        ((TextView) homePage.findViewById(R.id.auto_recommend_input_et)).setText("http://start.example/");
        // Save stores the input's text under the set-homepage key.
        homePage.findViewById(R.id.save_btn).performClick();
        assertEquals("http://start.example/", SharedPrefUtils.getPreferences(page).getString(page.getString(R.string.pref_key_set_homepage), null));
        // Back twice returns from the home page editor, then from Web browsing to the headers.
        page.onBackPressed();
        page.onBackPressed();

        // the Home page screen: the weather's temperature unit
        tap(page, R.string.pref_key_header, R.string.pref_key_header_homepage);
        tap(page, R.string.pref_key_header_homepage, R.string.pref_key_homepage_temperature_unit);
        // Row 1 of the unit list is expected to be read back as the int 1.
        choose(R.string.pref_key_homepage_temperature_unit, 1);
        // (the page also writes it from a background thread: the change can come through the main thread)
        SignedInUser.waitFor("the unit read", () -> BrowserSettings.getInstance().temperatureUnit == 1);  // MxWeatherLayout reads it
    }

    @Test
    public void theDownloadFolderChosenIsWhereDownloadsGo() throws Exception {
        page = Robolectric.buildActivity(SettingPage.class).setup().get();
        // The path from before the change is kept, to check that the chosen one differs from it.
        String before = AppEnvironment.getInstance().getDownloadPath();
        tap(page, R.string.pref_key_header, R.string.pref_key_header_download_path);
        View chooser = top(R.string.pref_key_header_download_path).getView();
        chooser.findViewById(R.id.file_navibar_selector).performClick();  // the storage list
        RecyclerView storages = (RecyclerView) chooser.findViewById(R.id.root_storage_list);
        // Laid out like the choice lists, so its first child exists.
        storages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        storages.layout(0, 0, 480, 800);
        storages.getChildAt(0).performClick();  // phone storage
        // Confirms the folder the chooser shows.
        chooser.findViewById(R.id.file_selected_btn).performClick();

        String phone = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The path may be stored after the click returns, so the test waits for it.
        SignedInUser.waitFor("the folder kept", () -> phone.equals(
                SharedPrefUtils.getPreferences(page).getString(page.getString(R.string.pref_key_download_path), null)));
        // Keeps the test from passing when phone storage was already the download path.
        assertTrue(!phone.equals(before));
        // The static download path is checked as well as the preference.
        assertEquals(phone, AppEnvironment.downloadPath);  // where a new download is saved (DownloadInfo)
    }

    @Test
    public void theDefaultBrowserPageOpensTheSystemPageOfTheCurrentDefault() {
        page = Robolectric.buildActivity(SettingPage.class).setup().get();
        tap(page, R.string.pref_key_header, R.string.pref_key_header_default_browser);
        // this browser is the only one that opens web links here: the page offers to clear its default
        Button action = (Button) top(R.string.pref_key_header_default_browser).getView().findViewById(R.id.setting_default_browser_btn_id);
        // With this browser as the only handler of web links, the button's text must be the
        // clear-default string.
        assertEquals(page.getString(R.string.pref_default_browser_clear), action.getText().toString());
        action.performClick();

        // getNextStartedActivity returns the intent that the click started.
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The data URI names this app's own package, so the system page opened is its details
        // page.
        assertEquals("package:" + page.getPackageName(), opened.getData().toString());
    }
}

