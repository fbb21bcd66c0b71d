/*
 * Drives MxBrowserActivity and AccountActivity under Robolectric through four start and exit
 * paths. These are the bundled quick dials on the first home, the exit dialog that clears history,
 * a new user entering as guest, and a returning user who skips the sign-in pages. Where work
 * finishes off the main thread, tests loop over short sleeps and main-looper idles until a
 * condition holds. Quick-dial tiles are read by walking the view tree for qd_item_title text
 * views. One test swaps out the AccountManager singleton by reflection so it reads accounts from
 * this test's Application.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.history.HistoryDb;
import com.mx.garralia.note.SignedInUser;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The start (bundled quick dials on the first home, a returning user skips the sign-in pages) and the exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Walks the tree depth first in child order and collects every text view with the tile-title
     * id, whether or not it is shown.
     */
    private static List<String> tileTitles(View view) {
        List<String> titles = new ArrayList<>();
        if (view instanceof TextView && view.getId() == R.id.qd_item_title)
            titles.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                titles.addAll(tileTitles(((ViewGroup) view).getChildAt(i)));
        return titles;
    }

    /** The "quickdial" resource as UpdateManager leaves it after its download. */
    public static void bundledQuickDialDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File xml = new File(app.getFilesDir(), "quickdial.xml");
        // The path is relative to the working directory, and Files.copy throws if quickdial.xml
        // already exists because no replace option is given.
        Files.copy(Paths.get("stubs/server/update/resources/quickdial.xml"), xml.toPath());
        // The version key embeds the language: with "en" the keys are res.quickdial.lang = "en"
        // and res.quickdial.en.ver = 1.
        String lang = AppEnvironment.getSystemLanguage();
        // commit writes synchronously, so the entries are stored before the activity starts and
        // looks for the resource.
        SharedPrefUtils.getPreferences(app).edit().putString("res.quickdial", xml.getPath())
                .putString("res.quickdial.lang", lang).putInt("res.quickdial." + lang + ".ver", 1).commit();
    }

    @Test
    public void theFirstHomeShowsTheBundledQuickDials() throws Exception {
        bundledQuickDialDownloaded();
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        List<String> titles = new ArrayList<>();
        // Polls at most 100 times at 50 ms, about 5 s in total, and stops as soon as "News" shows
        // up. Each round idles the main looper so posted UI work can add the tiles.
        for (int i = 0; i < 100 && !titles.contains("News"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            titles = tileTitles(controller.get().getWindow().getDecorView());
        }
        // The list of found titles becomes the failure message, so a miss shows what was on
        // screen.
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Search", "News", "Video", "Games")));
        controller.destroy();
    }

    @Test
    public void exitWithClearHistoryClearsIt() throws Exception {
        // A visit is recorded first so the exit has history to clear.
        HistoryDb.recordVisit("http://news.example/today", "Today");
        assertEquals(1, HistoryDb.getRecentHistory().size());
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Back on the home screen opens the exit dialog instead of finishing right away.
        controller.get().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        ((CheckBox) exit.findViewById(R.id.clear_history_cb)).setChecked(true);
        // The box is ticked before the positive button is clicked, so the exit runs with clearing
        // turned on.
        exit.findViewById(R.id.dialog_positive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
        // Clearing can finish after the activity is already finishing, so the history is polled
        // for up to about 5 s.
        for (int i = 0; i < 100 && !HistoryDb.getRecentHistory().isEmpty(); i++)
            Thread.sleep(50);
        assertTrue(HistoryDb.getRecentHistory().isEmpty());
    }

    @Test
    public void aNewUserWhoChoosesGuestReachesTheHome() throws Exception {
        // a new user: the accounts are read from this test's Application, where none is stored
        run.ProcessStart.useThisTestsApplication();
        // Clears the static instance field. The old manager is unregistered from the bus first, so
        // it stops receiving events, and the next getInstance builds a new one.
        java.lang.reflect.Field made = AccountManager.class.getDeclaredField("instance");
        made.setAccessible(true);
        BusProvider.getInstance().unregister(made.get(null));
        made.set(null, null);
        stubs.server.AccountServer.register();  // the guest's sign-in
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        account.get().findViewById(R.id.account_guest_login).performClick();
        // Moves the clock one second so the guest page's slide-in can complete before its button
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));  // the guest page slides in
        assertEquals("Enter as guest", ((TextView) account.get().findViewById(R.id.next)).getText().toString());
        account.get().findViewById(R.id.next).performClick();
        // A one-slot array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] next = {null};
        // getNextStartedActivity removes the intent it returns, so it is kept here for the browser
        // start below.
        SignedInUser.waitFor("the browser started", () -> (next[0] = shadowOf(account.get()).getNextStartedActivity()) != null);
        assertEquals(MxBrowserActivity.class.getName(), next[0].getComponent().getClassName());
        SignedInUser.waitFor("the guest signed in", () -> AccountManager.getInstance().isLoggedIn());

        // The browser is built from the very intent the account screen started, so it sees the
        // same extras.
        ActivityController<MxBrowserActivity> home = Robolectric.buildActivity(MxBrowserActivity.class, next[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View window = home.get().getWindow().getDecorView();
        assertTrue(window.findViewById(R.id.quick_search_bar).isShown());
        assertTrue(tileTitles(window).toString(), tileTitles(window).contains("Add"));
        View main = Fragments.find(home.get(), com.mx.garralia.main.MainFragment.class).getView();
        // All three of these main-fragment items must be on screen for the home to count as
        // reached.
        for (int item : new int[] {R.id.max_home, R.id.max_home_moerku, R.id.max_home_user_center})
            assertTrue(main.findViewById(item).isShown());
        home.destroy();
        account.destroy();
    }

    @Test
    public void aReturningUserGoesStraightToTheHome() {
        // Sets up a signed-in guest before the launch, so the account screen finds an existing
        // session.
        AccountManager.getInstance().startGuestLogin();
        AccountManager.getInstance().loginAnonymous();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // With a session already present, the account screen's setup alone starts the browser. If
        // nothing was started, next is null and the assertion below throws.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), next.getComponent().getClassName());
        controller.destroy();
    }
}
