/*
 * Inflates the browser's link context menu and its gesture configuration from XML in a plain
 * Activity, then checks that the parsed entries keep their XML order together with their command
 * ids, names and strokes.
 */
package com.mx.garralia.menu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.web.gesture.GestureConfig;
import com.mx.garralia.web.gesture.GestureInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuXmlTest {

    @Test
    public void aLinksContextMenuOffersNewTabBackgroundTabAndCopyLinkWithTheirCommands() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // The menu is built over a FrameLayout that is the activity's content view. The remaining
        // arguments are passed as they stand.
        MxContextMenu menu = new MxContextMenu(parent, null, 300, 300);
        new MxMenuInflater(activity).inflate(R.xml.browser_contextmenu_link, menu);

        // Items come back in XML order: new tab at index 0, background tab at 1, copy link at 2.
        assertEquals(R.id.open_newtab_context_menu_id, menu.getItem(0).getCommandId());
        assertEquals(R.id.open_newtab_background_context_menu_id, menu.getItem(1).getCommandId());
        assertEquals(R.id.copy_link_context_menu_id, menu.getItem(2).getCommandId());
    }

    @Test
    public void gesturesAreReadWithTheirCommandAndStrokes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<GestureConfig.GestureEntry> entries = new ArrayList<>();
        new GestureInflater(activity).inflate(R.xml.gestureconfig, entries);

        // Exactly four gestures are read. Entry 0 carries its id, name and strokes; entry 2
        // carries the strokes string "D-R" as written.
        assertEquals(4, entries.size());
        assertEquals(R.id.gesture_prev_tab, entries.get(0).id);
        assertEquals("prev_tab", entries.get(0).name);
        assertEquals("L", entries.get(0).strokes);
        assertEquals("D-R", entries.get(2).strokes);
    }
}
