/*
 * Drives the browser activity under a landscape tablet screen configuration and checks the tablet
 * browser. At start it is the shown content with one home tab. URLs opened through the bus add
 * tabs to the strip, and the tabs lie side by side with titles and close buttons. Tapping a tab or
 * its close button switches to it or closes it, and the menu and the new-tab button work.
 * PageInTab opens a page in each test and is closed by try-with-resources at the end. Tabs are
 * found by walking the view tree for close buttons whose tag is a view, and after each action the
 * main looper is idled so posted UI work has run before anything is read.
 */
package com.mx.garralia.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.DownloadActivity;
import com.mx.garralia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.web.PageInTab;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.view.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The qualifiers give a landscape screen of 1280 by 800 dp whose smaller side is at least 800 dp;
 * every test here expects the tablet browser under it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class, qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletBrowserTest {

    @Test
    public void aTabletStartsOnTheTabletHomeInATabOfTheTabStrip() {
        MxBrowserActivity activity = Robolectric.buildActivity(MxBrowserActivity.class).setup().get();
        // Idling runs the work that start-up posts to the main thread, so the fragment is attached
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        // the tablet browser is the shown content (the home's search panel looks for it there)
        Fragment content = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(content instanceof TabletBrowserFragment);
        assertTrue(content.isVisible());
        TabletBrowserFragment fragment = (TabletBrowserFragment) content;
        // One group at start, the home tab, whose active view is the tablet home.
        assertEquals(1, fragment.getClientViewManager().getGroupCount());
        assertTrue(fragment.getClientViewManager().getActiveView() instanceof TabletHomeView);
        List<View> tabs = new ArrayList<>();
        collect(fragment.getView(), R.id.tab_close_img, tabs);
        assertEquals(1, tabs.size());
    }

    @Test
    public void onATabletAUrlOpensInATabOfTheTabStripAndANewTabCanBeAdded() {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            TabletBrowserFragment fragment = (TabletBrowserFragment) page.fragment;
            assertTrue(fragment != null);
            // The page's web view must have been asked to load the opened URL.
            assertEquals("http://a.example/page", shadowOf(page.webView()).getLastLoadedUrl());

            BusProvider.getInstance().post(new OpenUrlEvent("http://b.example/two", true));
            ShadowLooper.idleMainLooper();
            // the home tab the start opened, the page, the new one
            assertEquals(3, fragment.getClientViewManager().getGroupCount());
        }
    }

    @Test
    public void theTabsShowSideBySideWithTheirTitlesAndTheTitlePanelShowsItsControls() {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            View root = page.fragment.getView();
            // Idling lets layout finish, so the positions and widths read below are set.
            ShadowLooper.idleMainLooper();
            List<View> closes = new ArrayList<>();
            collect(root, R.id.tab_close_img, closes);
            assertEquals(2, closes.size());  // the start's home tab, the page
            // The tag of each close button is the tab view it belongs to, which is why collect
            // keeps only buttons tagged with a View.
            View first = (View) closes.get(0).getTag();
            View second = (View) closes.get(1).getTag();
            // The second tab begins at or after the first one's right edge on the same top line:
            // one row, not a stack.
            assertTrue(second.getLeft() >= first.getRight());
            assertEquals(first.getTop(), second.getTop());
            for (View tab : new View[] {first, second}) {
                TextView title = (TextView) tab.findViewById(R.id.tab_title);
                assertTrue(title.length() > 0);
                // The title takes more than half the tab's width, so the close button does not
                // squeeze it out.
                assertTrue(title.getWidth() > tab.getWidth() / 2);
                assertTrue(tab.findViewById(R.id.tab_close_img).getWidth() > 0);
            }
            assertTrue(root.findViewById(R.id.add_new_tab_btn).getWidth() > 0);

            // the tablet's panel lies over the phone's in the title panel's frame (a page loading: its stop button)
            ViewGroup titlePanel = (ViewGroup) ((ViewGroup) root.findViewById(R.id.top_container)).getChildAt(1);
            View tabletPanel = titlePanel.getChildAt(titlePanel.getChildCount() - 1);
            for (int id : new int[] {R.id.max_home_back, R.id.max_home_pre, R.id.tablet_title_stop_loading_iv, R.id.wt_title, R.id.wt_share, R.id.wt_menu}) {
                View control = tabletPanel.findViewById(id);
                // The control's resource name is the failure message, so a failing run names which
                // control is hidden or has no size.
                assertTrue(page.activity.getResources().getResourceEntryName(id), control.isShown() && control.getWidth() > 0 && control.getHeight() > 0);
            }
        }
    }

    /**
     * Walks depth-first, parent before children, so views are found in tree order; the tests take
     * closes.get(0) and get(1) as the first and second tabs on that basis.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.getTag() instanceof View) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /**
     * Lets the tab icons the strip scales on the program's background executor reach their tabs,
     * as they do before a user's next tap.
     */
    private static void iconsApplied() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncExecutor.getExecutor();
        // Done when no task is running and every queued task still has a positive delay, that is,
        // only future scheduled work is left; the queued tasks are read as Delayed, as a scheduled
        // pool's queue holds them.
        SignedInUser.waitFor("the tab icons", () -> pool.getActiveCount() == 0
                && pool.getQueue().stream().allMatch(task -> ((Delayed) task).getDelay(TimeUnit.MILLISECONDS) > 0));
        // Idling the main looper then applies the icons that the finished tasks handed back to it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tappingATabOfTheStripSwitchesToItAndItsCloseButtonClosesIt() throws Exception {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            TabletBrowserFragment fragment = (TabletBrowserFragment) page.fragment;
            BusProvider.getInstance().post(new OpenUrlEvent("http://b.example/two", true));
            ShadowLooper.idleMainLooper();
            List<View> closes = new ArrayList<>();
            collect(fragment.getView(), R.id.tab_close_img, closes);
            assertEquals(3, closes.size());  // after the start's home tab

            iconsApplied();
            ((View) closes.get(1).getTag()).performClick();
            ShadowLooper.idleMainLooper();
            // Tapping the second tab's view makes it, index 1, the active one.
            assertEquals(1, fragment.getClientViewManager().getActiveIndex());
            iconsApplied();
            // The second close button closes the tab at index 1, the page, leaving the home tab
            // and the second URL's tab; the web view PageInTab then reports has the second URL as
            // its last load.
            closes.get(1).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(2, fragment.getClientViewManager().getGroupCount());
            assertEquals("http://b.example/two", shadowOf(page.webView()).getLastLoadedUrl());
        }
    }

    @Test
    public void theTabletMenuOpensTheDownloadsListAndANewTabShowsTheTabletHome() {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            TabletBrowserFragment fragment = (TabletBrowserFragment) page.fragment;
            // the menu button ignores a tap within half a second of the last (a double tap's second):
            // a new process has seen no tap yet, while this JVM's clock restarts with each test
            ReflectionHelpers.setStaticField(ScreenUtils.class, "lastClickTime", 0L);
            // Advancing the looper's clock by a second puts the tap well past the half-second
            // window counted from the zeroed time.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            fragment.getView().findViewById(R.id.wt_menu).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue("the menu shows", fragment.popupMenu != null && fragment.popupMenu.isShowing());
            // named as the phone's user centre names them
            assertTrue(com.mx.garralia.Fragments.texts(fragment.popupMenu.getContentView()).containsAll(
                    java.util.Arrays.asList("Notes", "Password manager", "Alias mail")));
            ArrayList<View> found = new ArrayList<>();
            fragment.popupMenu.getContentView().findViewsWithText(found, page.activity.getString(R.string.account_download), View.FIND_VIEWS_WITH_TEXT);
            // The first view showing the downloads text is the row's title, not the row.
            View downloads = found.get(0);
            // the row is the clickable view around the title
            while (!downloads.hasOnClickListeners()) {
                downloads = (View) downloads.getParent();
            }
            downloads.performClick();
            ShadowLooper.idleMainLooper();
            // The row's click starts the downloads activity; the shadow records the started
            // intent.
            assertEquals(DownloadActivity.class.getName(), shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());

            fragment.getView().findViewById(R.id.add_new_tab_btn).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(3, fragment.getClientViewManager().getGroupCount());  // the start's home tab, the page, the new tab
            assertTrue(page.activeView() instanceof TabletHomeView);
            assertEquals("mx://home", page.activeView().getUrl());
            List<View> tabs = new ArrayList<>();
            collect(fragment.getView(), R.id.tab_close_img, tabs);
            assertEquals(3, tabs.size());
        }
    }
}
