/*
 * Feeds checkServerConf a local update XML file and checks how its configuration items reach the
 * default shared preferences. An item with an empty option is written over whatever is there, and
 * an item with the write-if-not-set option is written only when its key is absent. "kept" is
 * preset to "mine" and must survive the file's "theirs", while "fresh", absent before, gets "new".
 * The check runs off the test thread, so the test polls for "fresh" while idling the main looper.
 */
package com.mx.garralia.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mx.garralia.config.AppEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The update configuration XML: its configuration entries are stored as the options say. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateManagerTest {

    @Test
    public void configurationEntriesAreWrittenUnlessAlreadySet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppEnvironment.getInstance().init(app);
        UpdateManager.getInstance().init(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit stores synchronously, so the preset exists before the check reads the
        // preferences.
        prefs.edit().putString("kept", "mine").commit();
        File xml = File.createTempFile("update", ".xml");
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n<configuration>\n"
                + "<item key=\"home\" value=\"http://start.example/\" option=\"\" />\n"
                + "<item key=\"kept\" value=\"theirs\" option=\"" + UpdateManager.CONFIG_OPTION_WRITE_IF_NO_SET + "\" />\n"
                + "<item key=\"fresh\" value=\"new\" option=\"" + UpdateManager.CONFIG_OPTION_WRITE_IF_NO_SET + "\" />\n"
                + "</configuration>\n</update>\n").getBytes(StandardCharsets.UTF_8));

        // A file path is passed where the update URL normally goes.
        UpdateManager.getInstance().checkServerConf(xml.getPath(), true, AppEnvironment.getSystemLanguage(), true);

        long end = System.currentTimeMillis() + 10000;
        // Stops when "fresh" appears or after 10 s; a timeout falls through silently and the
        // assertions below report it.
        while (!prefs.contains("fresh") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("http://start.example/", prefs.getString("home", null));
        assertEquals("mine", prefs.getString("kept", null));
        assertEquals("new", prefs.getString("fresh", null));
    }
}
