package com.mx.garralia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.history.HistoryDb;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.web.settings.WebSettings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen (the browser's Application started): its pages open, a choice is kept and applied, reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {

    private SettingPage page;

    private Fragment top(int tagId) {
        shadowOf(Looper.getMainLooper()).idle();
        return page.getFragmentManager().findFragmentByTag(page.getString(tagId));
    }

    /** Clicks the row of that key on the page shown under that tag, as a tap on it does. */
    private void tap(int pageTagId, int keyId) {
        Preference row = ((PreferenceFragment) top(pageTagId)).findPreference(page.getString(keyId));
        assertNotNull(page.getString(keyId), row);
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void eachPageOpensAndTheTextSizeChosenIsKeptAndApplied() {
        ActivityController<SettingPage> controller = Robolectric.buildActivity(SettingPage.class).setup();
        page = controller.get();
        int[][] rows = {
                {R.string.pref_key_header_search_engine}, {R.string.pref_key_header_homepage},
                {R.string.pref_key_header_web_browsing}, {R.string.pref_key_header_download_path},
                {R.string.pref_key_header_safety}, {R.string.pref_key_header_others}, {R.string.pref_key_header_about}};
        for (int[] row : rows) {
            tap(R.string.pref_key_header, row[0]);
            assertNotNull(page.getString(row[0]), top(row[0]));
            page.onBackPressed();
            assertEquals("Settings", title());
        }

        tap(R.string.pref_key_header, R.string.pref_key_header_web_browsing);
        tap(R.string.pref_key_header_web_browsing, R.string.pref_key_text_size);
        RecyclerView list = (RecyclerView) top(R.string.pref_key_text_size).getView().findViewById(R.id.list_id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(2).performClick();  // "Large"
        controller.pause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
        assertEquals("125", prefs.getString(page.getString(R.string.pref_key_text_size), null));
        assertEquals(125, WebSettings2.getInstance().textZoom);
    }

    @Test
    public void resetRestoresTheDefaults() {
        ActivityController<SettingPage> controller = Robolectric.buildActivity(SettingPage.class).setup();
        page = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
        prefs.edit().putString(page.getString(R.string.pref_key_set_homepage), "http://start.example/")
                .putString(page.getString(R.string.pref_key_text_size), "150").commit();
        BrowserSettings.getInstance().syncSharedPreferences(prefs);
        assertEquals("http://start.example/", BrowserSettings.getInstance().homepage);

        tap(R.string.pref_key_header, R.string.pref_key_header_reset);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.contains(page.getString(R.string.pref_key_text_size)));
        assertEquals("mx://home", BrowserSettings.getInstance().homepage);
    }

    /** Lays the shown choice list out and taps its row, as a finger does. */
    private void choose(int pageTagId, int row) {
        RecyclerView list = (RecyclerView) top(pageTagId).getView().findViewById(R.id.list_id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(row).performClick();
    }

    private String summary(int pageTagId, int keyId) {
        return String.valueOf(((PreferenceFragment) top(pageTagId)).findPreference(page.getString(keyId)).getSummary());
    }

    @Test
    public void theBrowserIdentityShownIsTheOneTheWebUsesAlsoAfterAReset() {
        ActivityController<SettingPage> controller = Robolectric.buildActivity(SettingPage.class).setup();
        page = controller.get();
        tap(R.string.pref_key_header, R.string.pref_key_header_web_browsing);
        tap(R.string.pref_key_header_web_browsing, R.string.pref_key_ua_type);
        choose(R.string.pref_key_ua_type, 1);  // "Desktop"
        page.onBackPressed();
        page.onBackPressed();
        controller.pause().resume();
        assertTrue(WebSettings2.getInstance().pcMode);

        tap(R.string.pref_key_header, R.string.pref_key_header_reset);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        controller.pause().resume();

        tap(R.string.pref_key_header, R.string.pref_key_header_web_browsing);
        String shown = summary(R.string.pref_key_header_web_browsing, R.string.pref_key_ua_type);
        assertEquals(WebSettings2.getInstance().pcMode ? "Desktop" : "Mobile", shown);
    }

    @Test
    public void clearDataClearsWhatIsChosenAndKeepsTheRest() throws Exception {
        HistoryDb.recordVisit("http://news.example/today", "Today");
        CookieManager.getInstance().setCookie("http://news.example/", "seen=1");
        page = Robolectric.buildActivity(SettingPage.class).setup().get();

        // history on (as it comes), cookies off (as they come), the cache turned off (Robolectric's
        // WebView has no WebIconDatabase, which clearing the cache needs)
        tap(R.string.pref_key_header, R.string.pref_key_header_safety);
        ((CheckBoxPreference) ((PreferenceFragment) top(R.string.pref_key_header_safety))
                .findPreference(page.getString(R.string.pref_key_clear_cache))).setChecked(false);
        tap(R.string.pref_key_header_safety, R.string.pref_key_clear_all);

        SignedInUser.waitFor("the history cleared", () -> HistoryDb.getRecentHistory().isEmpty());
        assertEquals("seen=1", CookieManager.getInstance().getCookie("http://news.example/"));
    }
}
