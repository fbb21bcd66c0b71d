/*
 * Checks MainActivity's start-up and its Send button by reading back mx-service.log in the app's
 * data folder, where each native command is kept as one line. Setup writes two lines: the log
 * config path first, then the MxUeipInit JSON, which carries the user name and the data folder as
 * db_folder. Each click on Send appends one line equal to COMMAND. The counts therefore build up:
 * 2 after setup, 3 after one tap, 4 after two.
 */
package com.mx.dorvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact line one tap must produce, compared whole, so every empty JSON field has to match
     * as well.
     */
    private static final String COMMAND = "MxUeipRunCommand 1 {\"pt\":\"passkeeper\",\"dt\":\"ui\",\"dr\":\"\",\"m\":\"\",\"n\":\"\",\"o\":\"\",\"p\":\"\",\"data\":\"\"}";

    @Test
    public void opensThroughNativeInitAndShowsSend() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String dataDir = activity.getApplicationInfo().dataDir;

        List<String> kept = kept(dataDir);
        // Start-up writes exactly two lines, and the config path must come before the init call.
        assertEquals(2, kept.size());
        assertEquals("SetLogConfigPath 0 " + dataDir + "/ms.config", kept.get(0));
        assertTrue(kept.get(1), kept.get(1).startsWith("MxUeipInit 0 {\"username\":\"testuser\""));
        assertTrue(kept.get(1), kept.get(1).contains("\"db_folder\":\"" + dataDir + "\""));
        Button send = send(activity);
        assertEquals("Send", send.getText().toString());
        assertTrue(send.isShown());
    }

    @Test
    public void eachTapOnSendHandsOneCommandToNative() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String dataDir = activity.getApplicationInfo().dataDir;

        send(activity).performClick();
        List<String> kept = kept(dataDir);
        // Line counts include the two start-up lines, so the first tap leaves 3 lines and its
        // command sits at index 2.
        assertEquals(3, kept.size());
        assertEquals(COMMAND, kept.get(2));

        send(activity).performClick();
        kept = kept(dataDir);
        assertEquals(4, kept.size());
        assertEquals(COMMAND, kept.get(3));
    }

    private static Button send(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Depends on the layout shape: the button is the first child of the root view placed in
        // the content frame. A different layout would fail the cast or pick the wrong view.
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The lines the native stand-in keeps in the app's data folder. */
    private static List<String> kept(String dataDir) throws Exception {
        // Files.readAllLines decodes as UTF-8 and throws if the log file was never written.
        return Files.readAllLines(new File(dataDir, "mx-service.log").toPath());
    }
}
