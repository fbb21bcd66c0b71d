/*
 * Follows the native component's log file through a browser start and the settings switch.
 * Starting the browser must log an init line first and, last, a command naming MxBrowserActivity.
 * With the switch off, a pause and resume of the browser must add no lines. With the switch back
 * on, the same pause and resume must end the log with a line naming the activity.
 */
package com.mx.garralia.statistics.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.SwitchCompat;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.settings.SettingPageTest;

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

    /**
     * Re-reads the whole file on each call and gives an empty list while the file does not exist,
     * so line counts can be compared before and after a step.
     */
    private static List<String> log(File file) throws Exception {
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }

    @Test
    public void browserEventsReachTheNativeComponentOnlyWhileTheSettingsSwitchIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "mx-service.log");

        ActivityController<MxBrowserActivity> browser = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        List<String> on = log(file);
        // The log's contents serve as the failure message; an empty log fails here with an index
        // error instead.
        assertTrue(on.toString(), on.get(0).startsWith("MxUeipInit 0 "));
        assertTrue(on.toString(), on.get(on.size() - 1).startsWith("MxUeipRunCommand ")
                && on.get(on.size() - 1).contains("MxBrowserActivity"));

        // Settings → Others → User experience program: the switch shows on; a touch turns it off
        SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        // The Others header is opened first, then the experience-program entry inside it, which
        // shows the switch.
        SettingPageTest.tap(page, R.string.pref_key_header, R.string.pref_key_header_others);
        SettingPageTest.tap(page, R.string.pref_key_header_others, R.string.pref_key_improve_experience);
        SwitchCompat ueip = (SwitchCompat) page.findViewById(R.id.switch_id);
        assertTrue(ueip.isChecked());
        ueip.performClick();
        // The line count just after switching off is the baseline that the pause and resume must
        // not change.
        int off = log(file).size();
        // A pause and resume makes the browser report again, which would add a line if events
        // still went through.
        browser.pause().resume();
        assertEquals(off, log(file).size());

        ueip.performClick();
        browser.pause().resume();
        // Reads the log twice; only its last line is checked for the activity's name.
        assertTrue(log(file).get(log(file).size() - 1).contains("MxBrowserActivity"));
    }
}
