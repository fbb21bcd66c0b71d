/*
 * Drives the home page's Add tile in a Robolectric-built MxBrowserActivity. The test taps Add,
 * picks an item in the chooser dialog and fills the form dialog that opens, then saves. It then
 * checks that QuickDialDbUtils holds the entry and that a tile with the title appears on screen.
 * choose waits for the Add label, taps it, taps the item in the latest dialog and returns the next
 * latest dialog, which is the form. Each test ends its activity with pause, stop and destroy so
 * nothing carries into the next test.
 */
package com.mx.garralia.homepage.hometop;

import static com.mx.garralia.Fragments.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The quick dial's Add tile: a website by address and title; a search keyword. */
@RunWith(RobolectricTestRunner.class)
public class AddQuickDialTest {

    @Before
    public void setUp() throws Exception {
        run.ProcessStart.useThisTestsApplication();  // the code reaches the Application through ApplicationHolder
    }

    /** Taps the shown text as a finger would: the nearest view that takes clicks. */
    private static void tap(View root, String text) {
        View view = withText(root, text, true);
        // The searched text is the failure message, so a missing label names itself.
        assertNotNull(text, view);
        // A label is often a non-clickable TextView inside a clickable row, so the loop climbs the
        // parents to the first view that takes clicks, as a finger's tap would reach it.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
    }

    private static Dialog choose(MxBrowserActivity activity, String item) throws Exception {
        // The Add label may not be in the window yet when setup returns, so the test polls until
        // withText finds it.
        SignedInUser.waitFor("the Add tile", () -> withText(activity.getWindow().getDecorView(), "Add", true) != null);
        tap(activity.getWindow().getDecorView(), "Add");
        // Tapping Add opens a chooser dialog. The item is tapped there, and the dialog it opens
        // becomes the latest one returned.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aWebsiteAddedByAddressAndTitleBecomesAQuickDial() throws Exception {
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity activity = controller.get();

        Dialog site = choose(activity, "Add a custom URL");
        ((EditText) site.findViewById(R.id.et_edittext)).setText("http://www.pwdsite.example/");
        ((EditText) site.findViewById(R.id.et_bottom_edittext)).setText("Pwd site");
        // Save stores the entry straight away: the database is read right after the click. The
        // address comes from the top field and the title from the bottom one.
        site.findViewById(R.id.save_btn).performClick();
        QuickDialInfo added = QuickDialDbUtils.getQuickDialByUrl("http://www.pwdsite.example/");
        assertEquals("Pwd site", added.title);
        // The tile reaches the view tree later than the database row, so the test waits for it
        // instead of asserting it at once.
        SignedInUser.waitFor("the new tile", () -> withText(activity.getWindow().getDecorView(), "Pwd site", true) != null);
        controller.pause().stop().destroy();
    }

    @Test
    public void aSearchWordAddedBecomesAQuickDialThatSearchesIt() throws Exception {
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity activity = controller.get();

        Dialog keyword = choose(activity, "Add a search word");
        ((EditText) keyword.findViewById(R.id.et_edittext)).setText("weather today");
        keyword.findViewById(R.id.save_btn).performClick();
        assertEquals("weather today", QuickDialDbUtils.getQuickDialByUrl("mx://search?word=weather today").title);
        SignedInUser.waitFor("the new tile", () -> withText(activity.getWindow().getDecorView(), "weather today", true) != null);
        controller.pause().stop().destroy();
    }
}
