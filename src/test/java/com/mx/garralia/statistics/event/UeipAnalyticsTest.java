package com.mx.garralia.statistics.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The only test that binds the native stand-in (one sandbox per JVM may load it). */
@RunWith(RobolectricTestRunner.class)
public class UeipAnalyticsTest {

    private static List<String> log(File file) throws Exception {
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }

    @Test
    public void browserEventsReachTheNativeComponentOnlyWhileUeipIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "mx-service.log");
        String key = app.getString(R.string.pref_key_improve_experience);

        ActivityController<MxBrowserActivity> browser = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        List<String> on = log(file);
        assertTrue(on.toString(), on.get(0).startsWith("MxUeipInit 0 "));
        assertTrue(on.toString(), on.get(on.size() - 1).startsWith("MxUeipRunCommand ")
                && on.get(on.size() - 1).contains("MxBrowserActivity"));

        SharedPrefUtils.putBoolean(app, key, false);
        browser.pause().resume();
        assertEquals(on.size(), log(file).size());

        SharedPrefUtils.putBoolean(app, key, true);
        browser.pause().resume();
        assertTrue(log(file).size() > on.size());
    }
}
