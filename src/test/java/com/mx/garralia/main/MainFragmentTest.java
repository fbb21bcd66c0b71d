/*
 * Robolectric tests that open the browser's home screen (the MainFragment that MxBrowserActivity
 * places in android.R.id.content) and drive its bottom toolbar, its mode menu, the home button's
 * touch gestures and its guide dialog. Each test opens the home through openHome, which keeps the
 * activity controller so the @After step can destroy the activity after the skin is unloaded. Most
 * steps click or dispatch an event and then idle the main looper, so work posted by the click runs
 * before the assertions. shownPage, menu and menuItem read the results back: the one visible child
 * page, the newest popup's content, and a menu entry found by its command id.
 */
package com.mx.garralia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * Set by openHome and destroyed in backToDay; it stays null in a test that never opens the
     * home, which is why backToDay checks for null.
     */
    private ActivityController<MxBrowserActivity> controller;

    @Before
    public void forgetTheApplicationOfEarlierTests() throws Exception {
        // Runs before every test, so it comes ahead of the activity that openHome builds.
        run.ProcessStart.useThisTestsApplication();
    }

    @After
    public void backToDay() {
        // Unloading the skin keeps a night skin switched on by one test from colouring the next
        // test's views.
        SkinLoader.getInstance().unloadSkin();
        // the screen leaves the shared bus, so later tests don't reach it
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * setup() takes the activity through its lifecycle up to resumed, and the idle runs what those
     * steps posted. The cast assumes the fragment at android.R.id.content is a MainFragment.
     */
    private MainFragment openHome() {
        controller = Robolectric.buildActivity(MxBrowserActivity.class);
        MxBrowserActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Scans the child fragments of the home and returns the single one that is not hidden. The
     * assertion fails if two are visible, and the result is null if every page is hidden.
     */
    private static Fragment shownPage(MainFragment main) {
        Fragment shown = null;
        for (Fragment page : main.getChildFragmentManager().getFragments()) {
            if (!page.isHidden()) {
                assertTrue("only one page shows", shown == null);
                shown = page;
            }
        }
        return shown;
    }

    /** the mode menu shows in a popup window */
    private static View menu() {
        // The latest popup is the one the last onMenu2 opened, so callers open the menu and idle
        // the looper before reading it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * A depth-first search in child order. It returns the first MxMenuItem whose command id
     * matches, or null when no view in the tree has that id.
     */
    private static MxMenuItem menuItem(View view, int commandId) {
        if (view instanceof MxMenuItem && ((MxMenuItem) view).getCommandId() == commandId) {
            return (MxMenuItem) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MxMenuItem found = menuItem(((ViewGroup) view).getChildAt(i), commandId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theBottomToolbarSwitchesBetweenHomeNotesAndUserCentre() {
        MainFragment main = openHome();
        // The home starts on the quick dial page.
        assertTrue(shownPage(main) instanceof QuickDialPager);

        main.getView().findViewById(R.id.max_home_moerku).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shownPage(main) instanceof QuickDialPager);
        // The Notes page is kept so a later check can tell it apart from the user centre page.
        Fragment notes = shownPage(main);

        main.getView().findViewById(R.id.max_home_user_center).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shownPage(main) instanceof QuickDialPager);
        // The user centre is a different page object from Notes, not the same page shown again.
        assertFalse(shownPage(main) == notes);

        // the home button's tap (FloatToolbar) goes back to the quick dial
        main.onHome2();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownPage(main) instanceof QuickDialPager);
    }

    @Test
    public void theModeMenuTurnsGhostNightAndKeepScreenOnAndShowsTheirState() {
        MainFragment main = openHome();
        main.onMenu2();
        shadowOf(Looper.getMainLooper()).idle();
        MxMenuItem night = menuItem(menu(), R.string.menu_moon);
        assertNotNull(night);
        ((View) night).performClick();
        // idleFor moves the looper clock 700 ms ahead, so work the night switch posted with a
        // delay also runs. A plain idle() runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(BrowserSettings.getInstance().isNightSkin());
        // the home's texts take the night skin's light colour at once (a quick dial title)
        TextView title = (TextView) main.getView().findViewById(R.id.qd_item_title);
        // The expected colour is read from the skin loader after the switch, so it is the night
        // skin's value of common_text_black_dark.
        assertEquals(SkinLoader.getInstance().getColor(R.color.common_text_black_dark), title.getCurrentTextColor());
        // and so do the Notes tab's (a list label)
        main.getView().findViewById(R.id.max_home_moerku).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = (TextView) main.getView().findViewById(R.id.note_label_tv);
        assertEquals(SkinLoader.getInstance().getColor(R.color.common_text_black_dark), label.getCurrentTextColor());

        // Each check reopens the menu with onMenu2, so menu() reads a newly shown popup.
        main.onMenu2();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuItem(menu(), R.string.menu_moon).getSelectState());
        // The value before the click is recorded, so the test holds whether keep-screen-on started
        // on or off. The click only has to flip it.
        boolean wakelock = BrowserSettings.getInstance().defaultWakelock;
        ((View) menuItem(menu(), R.string.menu_bulb)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!wakelock, BrowserSettings.getInstance().defaultWakelock);
        // The window's FLAG_KEEP_SCREEN_ON bit has to follow the new setting.
        assertEquals(!wakelock, (main.getActivity().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        main.onMenu2();
        shadowOf(Looper.getMainLooper()).idle();
        // As with the wakelock, the ghost value is recorded first and only its flip is checked.
        boolean ghost = WebSettings2.getInstance().traceless;
        ((View) menuItem(menu(), R.string.menu_ghost)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onMenu2();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!ghost, menuItem(menu(), R.string.menu_ghost).getSelectState());
        assertEquals(!wakelock, menuItem(menu(), R.string.menu_bulb).getSelectState());
        // kept for the next start
        android.content.SharedPreferences prefs = SharedPrefUtils.getPreferences(main.getContext());
        assertEquals(!ghost, prefs.getBoolean("traceless", ghost));
        assertEquals(!wakelock, prefs.getBoolean("browser_default_wakelock", wakelock));
        // Puts the in-memory ghost flag back to its value from before the test.
        WebSettings2.getInstance().traceless = ghost;
    }

    /** the same install started again after ghost mode was switched on (its pref kept) */
    public static class GhostModeKept extends MxBrowser {
        /**
         * Runs in place of the app's start. It writes the kept pref and clears the in-memory flag
         * before super.onCreate, so the start can learn ghost mode only from the pref.
         */
        @Override
        public void onCreate() {
            WebSettings2.getInstance().traceless = false;  // a new process: nothing read yet
            // commit() writes synchronously, so the value is stored before super.onCreate reads
            // the preferences.
            SharedPrefUtils.getPreferences(this).edit().putBoolean("traceless", true).commit();
            super.onCreate();
        }
    }

    /**
     * For this one test, the Application is GhostModeKept instead of the default.
     */
    @Test
    @Config(application = GhostModeKept.class)
    public void ghostModeSavedBeforeARestartShowsOnAtTheHomeAndSwitchesOff() {
        MainFragment main = openHome();
        main.onMenu2();
        shadowOf(Looper.getMainLooper()).idle();
        // The in-memory flag was cleared, so a selected ghost entry here can only come from the
        // pref.
        assertTrue(menuItem(menu(), R.string.menu_ghost).getSelectState());
        ((View) menuItem(menu(), R.string.menu_ghost)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true, so only a false value actually written by the click passes.
        assertFalse(SharedPrefUtils.getPreferences(main.getContext()).getBoolean("traceless", true));
    }

    @Test
    public void nightModeFromTheUserCentreDarkensItAtOnceAndDayLightensIt() {
        MainFragment main = openHome();
        main.getView().findViewById(R.id.max_home_user_center).performClick();
        View content = main.getActivity().findViewById(android.R.id.content);
        // Turn 0 switches night on and expects the view with id R.string.about_message under the
        // content. Turn 1 switches back to day and expects that view to be gone.
        for (int turn = 0; turn < 2; turn++) {
            main.onMenu2();
            shadowOf(Looper.getMainLooper()).idle();
            ((View) menuItem(menu(), R.string.menu_moon)).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            // the night shadow layer over the page, as a start in night mode gives it
            assertEquals(turn == 0, content.findViewById(R.string.about_message) != null);
        }
    }

    @Test
    public void theHomeButtonsStripOpensTheTabsOverview() throws Exception {
        MainFragment main = openHome();
        // Events go to the decor view, so they reach the toolbar through the window's normal touch
        // dispatch.
        View root = main.getActivity().getWindow().getDecorView();
        float[] home = centre(main.getView().findViewById(R.id.max_home));
        // Every event uses the same down time and event time. The press duration comes from the
        // Thread.sleep below, not from these timestamps.
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, home[0], home[1], 0));
        // held (FloatToolbar times the press on the wall clock), then moved: the strip rises
        Thread.sleep(250);
        // A 2-pixel upward move after the hold.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, home[0], home[1] - 2, 0));
        // Gives the strip 500 ms on the looper clock to show and lay out, so tb_float_multi_page
        // has a position to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The target's centre is read only after the strip has risen.
        float[] tabs = centre(main.getView().findViewById(R.id.tb_float_multi_page));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, tabs[0], tabs[1], 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, tabs[0], tabs[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The finally block hides the overview even when the assertion fails, so the next test
        // does not start with it showing.
        try {
            assertTrue(MultiWindowPage.getInstance().isShowing());
        } finally {
            MultiWindowPage.getInstance().hideMultiWindow();
            shadowOf(Looper.getMainLooper()).idle();  // the overview leaves the window
        }
    }

    /**
     * Gives the view's centre in window coordinates, the space the decor view's events use. For
     * example, a view at x 100 that is 200 wide gives x 200. Dividing by 2f keeps half pixels.
     */
    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** a tap (down and up) on the home button, as a finger gives it */
    private static void tapHome(MainFragment main) {
        View home = main.getView().findViewById(R.id.max_home);
        int[] at = new int[2];
        home.getLocationInWindow(at);
        float x = at[0] + home.getWidth() / 2f;
        float y = at[1] + home.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        View root = main.getActivity().getWindow().getDecorView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down. This is a short tap, unlike the 250 ms hold that
        // raises the strip.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // 600 ms on the looper clock lets the delayed handling of the tap run, such as showing the
        // guide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void theFirstTapOnTheHomeButtonShowsTheHomeGuideOnce() {
        MainFragment main = openHome();
        android.support.v4.app.FragmentManager fm = main.getActivity().getSupportFragmentManager();
        // The first tap has to commit a HomeGuideDialog tagged "guide".
        tapHome(main);
        HomeGuideDialog guide = (HomeGuideDialog) fm.findFragmentByTag("guide");
        assertNotNull(guide);
        // The guide's own button closes it.
        guide.getView().findViewById(R.id.menu_guide_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.findFragmentByTag("guide") == null);

        // A second tap shows no guide, so showing it once is remembered.
        tapHome(main);
        assertTrue(fm.findFragmentByTag("guide") == null);
    }

    @Test
    public void aGuideRebuiltAfterTheProcessDiedClosesOnBackAndOnItsButton() {
        MainFragment main = openHome();
        android.support.v4.app.FragmentManager fm = main.getActivity().getSupportFragmentManager();
        // Pass 0 closes the rebuilt guide with its button. Pass 1 closes it with the back key sent
        // to its dialog.
        for (int close = 0; close < 2; close++) {
            // the restored guide's data comes from its parcel, without the listener
            android.os.Parcel parcel = android.os.Parcel.obtain();
            new HomeGuideDialog.GuideData(HomeGuideHelper.GUIDE_MODE_SETTING, R.drawable.max_guide_pic,
                    R.string.home_guide_desc_to_up, R.drawable.home_guide_bottom_up, HomeGuideHelper.getInstance())
                    .writeToParcel(parcel, 0);
            // The parcel is rewound so createFromParcel reads from the first byte written.
            parcel.setDataPosition(0);
            HomeGuideDialog.commitFragment(fm, HomeGuideDialog.newInstance(
                    HomeGuideDialog.GuideData.CREATOR.createFromParcel(parcel)), "guide");
            // The parcel is recycled only after createFromParcel has read it.
            parcel.recycle();
            shadowOf(Looper.getMainLooper()).idle();
            HomeGuideDialog guide = (HomeGuideDialog) fm.findFragmentByTag("guide");
            if (close == 0) {
                guide.getView().findViewById(R.id.menu_guide_btn).performClick();
            } else {
                // Only the ACTION_DOWN of BACK is sent, and it goes to the dialog rather than to
                // the activity.
                guide.getDialog().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fm.findFragmentByTag("guide") == null);
        }
    }
}
