package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.Test;
import stubs.server.BrowsingServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class PageMenuTest {

    @Test
    public void desktopModeAndGhostModeFromThePageMenuReachTheOpenPage() {
        // the servers (and their certificate) before the app opens any connection
        BrowsingServer.register();
        Intent intent = new Intent().putExtra("url", "http://a.example/page");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        MxBrowserActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();
            WebViewFragment fragment = Fragments.find(activity, WebViewFragment.class);
            WebSettings settings = ((MxWebClientView) fragment.getClientViewManager().getActiveView()).getWebView().getSettings();
            WebSettings2.getInstance().syncSharedPreferences(SharedPrefUtils.getPreferences(activity));

            fragment.onMenuItemSelected(R.string.menu_pc_mode, null);
            assertTrue(WebSettings2.getInstance().pcMode);
            assertEquals(activity.getString(R.string.menu_pc_ua), settings.getUserAgentString());
            fragment.onMenuItemSelected(R.string.menu_pc_mode, null);
            assertFalse(WebSettings2.getInstance().pcMode);
            assertFalse(activity.getString(R.string.menu_pc_ua).equals(settings.getUserAgentString()));

            fragment.onMenuItemSelected(R.string.menu_ghost, null);
            assertTrue(WebSettings2.getInstance().traceless);
            WebSettings2.getInstance().syncSharedPreferences(SharedPrefUtils.getPreferences(activity));
            assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void keepScreenOnHoldsTheWindowAwakeAndTheSecondTapLetsItGo() {
        BrowsingServer.register();
        Intent intent = new Intent().putExtra("url", "http://a.example/page");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        MxBrowserActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();
            WebViewFragment fragment = Fragments.find(activity, WebViewFragment.class);
            boolean before = shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            fragment.onMenuItemSelected(R.string.menu_bulb, null);
            assertEquals(!before, shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            fragment.onMenuItemSelected(R.string.menu_bulb, null);
            assertEquals(before, shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
