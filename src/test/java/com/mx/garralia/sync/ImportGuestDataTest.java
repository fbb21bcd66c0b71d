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
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.settings.SettingPageTest;
import com.mx.garralia.space.SpaceEvent;
import com.mx.brisarex.bus.BusProvider;
import com.squareup.otto.Subscribe;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.QuickDialServer;

/**
 * The guest's data imported into a new account: offered after login (the first visit to the Notes tab
 * shows the notes guide, confirming it offers the guest's data), or asked for in Settings; Import brings
 * the guest's quick dial into the account and the result says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportGuestDataTest {

    /** Runs the main looper, letting its clock move on (the result is retried every 200 ms), until the condition holds. */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        SignedInUser.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        }, 60000);
    }

    private static Dialog shownDialogWith(final int viewId) throws Exception {
        // (the notes guide answers isShowing() with false; its window is what shows)
        waitFor("a dialog with " + viewId, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().getWindow().getDecorView().isShown()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** A guest with a quick dial of its own, then a new account signed in. */
    private static void signInAfterAGuestsQuickDial() throws Exception {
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
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    /** The import's result once its dialog shows (a hint that the import still runs can show before). */
    private static boolean resultShown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.findViewById(R.id.dialog_title) != null
                && title(latest).matches("Import (succeeded|failed)");
    }

    /** The home's Notes tab for the first time: its guide, then the button that closes it. */
    private static void seeTheNotesGuide() throws Exception {
        BusProvider.getInstance().post(new SwitchHomePageEvent("moerku"));
        shownDialogWith(R.id.btn_confirm).findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void afterLoginTheNotesGuideOffersTheGuestsDataAndImportIsDone() throws Exception {
        signInAfterAGuestsQuickDial();
        ActivityController<MxBrowserActivity> browser = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        seeTheNotesGuide();

        Dialog offer = shownDialogWith(R.id.dialog_positive_btn);
        assertEquals("Guest data found", title(offer));
        offer.findViewById(R.id.dialog_positive_btn).performClick();

        // the guest's quick dial is brought into the account, and the result says so
        waitFor("the guest's quick dial in the account", () -> QuickDialDbUtils.countUnshowingChildrenByUrl("http://guest.example/"));
        waitFor("the import's result", ImportGuestDataTest::resultShown);
        assertEquals("Import succeeded", title(ShadowDialog.getLatestDialog()));
        browser.destroy();  // the home screen ends the import state (MainFragment.onDestroy)
    }

    static class Spaces {
        volatile boolean fetched;

        @Subscribe
        public void onSpace(SpaceEvent event) {
            fetched = true;
        }
    }

    @Test
    public void fromSettingsTheGuestsDataIsImportedAndTheResultSaysSo() throws Exception {
        signInAfterAGuestsQuickDial();
        Spaces spaces = new Spaces();
        BusProvider.getInstance().register(spaces);

        // Settings → Others → Import guest data → Import
        SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        SettingPageTest.tap(page, R.string.pref_key_header, R.string.pref_key_header_others);
        SettingPageTest.tap(page, R.string.pref_key_header_others, R.string.pref_key_import_guest_data);
        Dialog offer = shownDialogWith(R.id.dialog_positive_btn);
        assertEquals("Guest data found", title(offer));
        offer.findViewById(R.id.dialog_positive_btn).performClick();
        waitFor("the guest's quick dial in the account", () -> QuickDialDbUtils.countUnshowingChildrenByUrl("http://guest.example/"));
        // after its sync the notes service refreshes the user's profile for the cloud space
        waitFor("the space refreshed", () -> spaces.fetched);

        // the result shows in the browser once the notes guide is seen
        ActivityController<MxBrowserActivity> browser = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        seeTheNotesGuide();
        waitFor("the import's result", ImportGuestDataTest::resultShown);
        assertEquals("Import succeeded", title(ShadowDialog.getLatestDialog()));
        BusProvider.getInstance().unregister(spaces);
        browser.destroy();
    }
}
