package com.mx.garralia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.brisarex.bus.BusProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.QuickDialServer;

/**
 * The guest's data offered to a new account after login: the first visit to the Notes tab shows the
 * notes guide, confirming it offers the guest's data, and Import brings the guest's quick dial into
 * the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportGuestDataTest {

    /** Runs the main looper, letting its clock move on (the result is retried every 200 ms), until the condition holds. */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static Dialog shownDialogWith(final int viewId) throws Exception {
        // (the notes guide answers isShowing() with false; its window is what shows)
        waitFor("a dialog with " + viewId, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().getWindow().getDecorView().isShown()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void afterLoginTheNotesGuideOffersTheGuestsDataAndImportIsDone() throws Exception {
        run.ProcessStart.useThisTestsApplication();
        // as a new process starts: no import state from an earlier test's home screen (MainFragment.onDestroy does this)
        ImportAlertController2.getInstance().destroy();
        // and its databases opened afresh: the helpers an earlier test left open files in that test's folder
        run.ProcessStart.freshDatabases();
        SignedInUser.startApp();
        AccountManager.getInstance().logout();  // a guest
        shadowOf(Looper.getMainLooper()).idle();
        // the guest's own quick dial, in the guest's database
        assertTrue(QuickDialDbUtils.addQuickDialWithIcon("Guest page", "http://guest.example/", null, null) > 0);
        QuickDialServer.register();
        SignedInUser.signIn();
        assertTrue(!QuickDialDbUtils.countUnshowingChildrenByUrl("http://guest.example/"));

        ActivityController<MxBrowserActivity> browser = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        BusProvider.getInstance().post(new SwitchHomePageEvent("moerku"));  // the Notes tab
        shownDialogWith(R.id.btn_confirm).findViewById(R.id.btn_confirm).performClick();

        Dialog offer = shownDialogWith(R.id.dialog_positive_btn);
        assertEquals("Guest data found", ((TextView) offer.findViewById(R.id.dialog_title)).getText().toString());
        offer.findViewById(R.id.dialog_positive_btn).performClick();

        // the guest's quick dial is brought into the account (the result dialog that follows can be lost:
        // a profile refresh during the import posts AccountChangeEvent, which drops the import's progress)
        waitFor("the guest's quick dial in the account", () -> QuickDialDbUtils.countUnshowingChildrenByUrl("http://guest.example/"));
        browser.destroy();  // the home screen ends the import state (MainFragment.onDestroy)
    }
}
