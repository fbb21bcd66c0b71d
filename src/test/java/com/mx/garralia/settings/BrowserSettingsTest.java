/*
 * Checks BrowserSettings against the default shared preferences. Values written under the resource
 * keys the settings pages use must be picked up by loadFromContext. migratePreferences must copy
 * the old text_size and default_homepage_setting values into their current keys. AppEnvironment is
 * initialised before each test touches the settings. The migration must run only once: after a
 * second call with a changed old value, the new key keeps the first value.
 */
package com.mx.garralia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What the settings pages write is what BrowserSettings reads, and old keys are carried over. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserSettingsTest {

    @Test
    public void homePageSettingsAreReadUnderTheKeysTheSettingsPageWrites() {
        Application app = RuntimeEnvironment.getApplication();
        AppEnvironment.getInstance().init(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the values are stored before loadFromContext reads them.
        prefs.edit()
                .putString(app.getString(R.string.pref_key_homepage_temperature_unit), "1")
                .putBoolean(app.getString(R.string.pref_key_homepage_news_update_policy), true)
                .commit();

        BrowserSettings.getInstance().loadFromContext(app);

        // The unit was stored as the string "1" and is read back as the int 1.
        assertEquals(1, BrowserSettings.getInstance().temperatureUnit);
        assertTrue(BrowserSettings.getInstance().newsUpdatePolicy);
    }

    @Test
    public void theOldTextSizeAndHomePageAreMigratedOnce() {
        Application app = RuntimeEnvironment.getApplication();
        AppEnvironment.getInstance().init(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("text_size", "125").putString("default_homepage_setting", "http://old.example/").commit();

        BrowserSettings.getInstance().migratePreferences(app);
        assertEquals("125", prefs.getString(app.getString(R.string.pref_key_text_size), null));
        BrowserSettings.getInstance().loadFromContext(app);
        assertEquals("http://old.example/", BrowserSettings.getInstance().homepage);

        // A changed old value must not overwrite a key that has already been migrated: 150 is
        // written, and 125 is still expected.
        prefs.edit().putString("text_size", "150").commit();
        BrowserSettings.getInstance().migratePreferences(app);
        assertEquals("125", prefs.getString(app.getString(R.string.pref_key_text_size), null));
    }
}
