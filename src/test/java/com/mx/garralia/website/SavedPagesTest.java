package com.mx.garralia.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.web.WebViewFragment;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.BrowsingServer;

@RunWith(RobolectricTestRunner.class)
public class SavedPagesTest {

    @Before
    public void thisTestsApplication() throws Exception {
        run.ProcessStart.useThisTestsApplication();
        // the "reopen pages at start" setting as a new install has it (an earlier test's settings may have turned it off)
        BrowserSettings.getInstance().startRedoPage = true;
    }

    /** The browser of the next start (the first one's process ended: it is left as it was). */
    private final List<ActivityController<MxBrowserActivity>> started = new ArrayList<>();

    /**
     * The pages this test saved would reopen at the next test's start (the program reaches this
     * test's Application through ApplicationHolder until another test sets its own): the screen
     * ends, its background write lands, and the saved list goes.
     */
    @After
    public void forgetThePages() throws Exception {
        for (ActivityController<MxBrowserActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        // closing the page saves the list without it, in the background
        SignedInUser.waitFor("the background writes", () -> !SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext())
                .getString("pref_last_open_websites_" + AccountManager.getInstance().getUserId(), "").contains("a.example"));
        SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).edit()
                .remove("pref_last_open_websites_" + AccountManager.getInstance().getUserId()).commit();
    }

    @Test
    public void thePageOpenWhenTheAppEndedReopensAtTheNextStart() throws Exception {
        BrowsingServer.register();
        Robolectric.buildActivity(MxBrowserActivity.class, new Intent().putExtra("url", "http://a.example/page")).setup();
        ShadowLooper.idleMainLooper();
        // the open pages are written in the background (as JSON: "http:\/\/a.example\/page")
        SignedInUser.waitFor("the saved pages", () -> SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext())
                .getString("pref_last_open_websites_" + AccountManager.getInstance().getUserId(), "").contains("a.example"));

        // the process ends (exit, or the system ends it) and the next start is a new process
        new run.ProcessStart().onSetupApplicationState();
        started.add(Robolectric.buildActivity(MxBrowserActivity.class).setup());
        MxBrowserActivity next = started.get(0).get();
        ShadowLooper.idleMainLooper();

        WebViewFragment fragment = Fragments.find(next, WebViewFragment.class);
        assertFalse(fragment.isHidden());
        assertEquals(1, fragment.getClientViewManager().getGroupCount());
        assertEquals("http://a.example/page", fragment.getClientViewManager().getActiveView().getUrl());
    }
}
