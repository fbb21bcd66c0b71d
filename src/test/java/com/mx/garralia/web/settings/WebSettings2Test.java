/*
 * Checks that preference changes reach a WebView's WebSettings only while those settings are bound
 * to the WebSettings2 singleton. Each step writes preferences, calls syncSharedPreferences and
 * reads back the user agent, the cache mode or the form-data flag. After unbindSettings, a desktop
 * user agent no longer reaches the view. The last step removes "ua_type" again so the singleton is
 * not left in desktop mode.
 */
package com.mx.garralia.web.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebSettings2Test {
    /**
     * Stored under "ua_type" to switch on desktop mode; the test only compares it back.
     */
    private static final String PC_UA = "Mozilla/5.0 (X11; Linux x86_64) Desktop";

    @Test
    public void pcModeAndGhostModeFromThePreferencesReachABoundWebViewUntilItIsUnbound() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SharedPrefUtils.getPreferences(app);
        WebView view = new WebView(app);
        WebSettings settings = view.getSettings();
        // The default user agent is saved first so the test can check that it returns once
        // "ua_type" is removed.
        String phoneUa = settings.getUserAgentString();
        WebSettings2 ws2 = WebSettings2.getInstance();
        // Binds the settings to ws2 and applies its current values once through update, before any
        // preference is changed.
        ws2.getSettingsProvider().bindSettings(settings, ws2).update(ws2, null);

        // "traceless" is checked through its effects: LOAD_NO_CACHE and no saved form data, and
        // then LOAD_DEFAULT once it is turned off.
        prefs.edit().putString("ua_type", PC_UA).putBoolean("traceless", true).commit();
        ws2.syncSharedPreferences(prefs);
        assertTrue(ws2.pcMode);
        assertEquals(PC_UA, settings.getUserAgentString());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertFalse(settings.getSaveFormData());

        prefs.edit().remove("ua_type").putBoolean("traceless", false).commit();
        ws2.syncSharedPreferences(prefs);
        assertFalse(ws2.pcMode);
        assertEquals(phoneUa, settings.getUserAgentString());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        ws2.getSettingsProvider().unbindSettings(settings, ws2);
        // After unbinding, the desktop value is written and synced, yet the view must keep the
        // phone user agent.
        prefs.edit().putString("ua_type", PC_UA).commit();
        ws2.syncSharedPreferences(prefs);
        assertEquals(phoneUa, settings.getUserAgentString());

        prefs.edit().remove("ua_type").commit();
        ws2.syncSharedPreferences(prefs);
    }
}
