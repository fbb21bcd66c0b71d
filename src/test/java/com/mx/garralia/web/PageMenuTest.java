/*
 * Calls page-menu items through WebViewFragment.onMenuItemSelected on an open page, and checks
 * that each press takes effect on that page and that a second press undoes it. Desktop mode sets
 * the desktop user agent. Ghost mode sets traceless and a no-cache mode. The bulb item flips the
 * window's keep-screen-on flag. The moon item switches to the night skin and runs the night or day
 * script in the page. For a local file, the moon item instead changes the WebView's background
 * colour.
 */
package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebSettings;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class PageMenuTest {

    @Test
    public void desktopModeAndGhostModeFromThePageMenuReachTheOpenPage() {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            WebViewFragment fragment = (WebViewFragment) page.fragment;
            MxBrowserActivity activity = page.activity;
            // The live WebSettings of the open page, so the checks see what the menu items change
            // on it.
            WebSettings settings = page.webView().getSettings();
            // Syncs WebSettings2 with the stored preferences before any item is pressed.
            WebSettings2.getInstance().syncSharedPreferences(SharedPrefUtils.getPreferences(activity));

            fragment.onMenuItemSelected(R.string.menu_pc_mode, null);
            assertTrue(WebSettings2.getInstance().pcMode);
            // The user agent must equal the desktop one from resources.
            assertEquals(activity.getString(R.string.menu_pc_ua), settings.getUserAgentString());
            fragment.onMenuItemSelected(R.string.menu_pc_mode, null);
            assertFalse(WebSettings2.getInstance().pcMode);
            // After the second press the user agent is no longer the desktop one; its exact value
            // is not checked.
            assertFalse(activity.getString(R.string.menu_pc_ua).equals(settings.getUserAgentString()));

            fragment.onMenuItemSelected(R.string.menu_ghost, null);
            assertTrue(WebSettings2.getInstance().traceless);
            // Syncs again after ghost mode is turned on, before the cache mode is read.
            WebSettings2.getInstance().syncSharedPreferences(SharedPrefUtils.getPreferences(activity));
            // With ghost mode on, the open page's WebView skips the cache.
            assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
            fragment.onMenuItemSelected(R.string.menu_ghost, null);
            assertFalse(WebSettings2.getInstance().traceless);
        }
    }

    @Test
    public void keepScreenOnHoldsTheWindowAwakeAndTheSecondTapLetsItGo() {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            WebViewFragment fragment = (WebViewFragment) page.fragment;
            // Records the flag first, so the test holds whichever state the window starts in.
            boolean before = shadowOf(page.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            fragment.onMenuItemSelected(R.string.menu_bulb, null);
            // The first press flips the flag, and the second press below flips it back.
            assertEquals(!before, shadowOf(page.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            fragment.onMenuItemSelected(R.string.menu_bulb, null);
            assertEquals(before, shadowOf(page.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
    }

    @Test
    public void nightModeFromThePageMenuRunsTheNightScriptInThePageAndTheSecondTapTheDayScript() {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            WebViewFragment fragment = (WebViewFragment) page.fragment;
            fragment.onMenuItemSelected(R.string.menu_moon, null);
            // the skin is told to the pages 600 ms after it loads
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(BrowserSettings.getInstance().isNightSkin());
            // The night script reaches the page through loadUrl, so the shadow's last loaded URL
            // is the script's code itself.
            assertEquals(JsFactory.getInstance().getJsObject("nightmode").getJsScript().getJsCode(),
                    shadowOf(page.webView()).getLastLoadedUrl());

            fragment.onMenuItemSelected(R.string.menu_moon, null);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(BrowserSettings.getInstance().isNightSkin());
            // After the second press, the day script is the last one loaded.
            assertEquals(JsFactory.getInstance().getJsObject("daytimemode").getJsScript().getJsCode(),
                    shadowOf(page.webView()).getLastLoadedUrl());
        }
    }

    @Test
    public void nightModeFromThePageMenuDarkensALocalFileToo() {
        // a file:// page is shown by MxLocalWebClientView, a subclass: the bus must still reach it
        File local = new File("src/main/assets/rss/rss_read.html").getAbsoluteFile();
        try (PageInTab page = PageInTab.open("file://" + local.getPath())) {
            WebViewFragment fragment = (WebViewFragment) page.fragment;
            // The background colour before night mode, used as the day value.
            int day = shadowOf(page.webView()).getBackgroundColor();
            fragment.onMenuItemSelected(R.string.menu_moon, null);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(BrowserSettings.getInstance().isNightSkin());
            // The night background must be the skin's common_app_bg colour, and it must differ
            // from the day colour for the check to mean anything.
            int night = SkinLoader.getInstance().getColor(R.color.common_app_bg);
            assertFalse(day == night);
            assertEquals(night, shadowOf(page.webView()).getBackgroundColor());

            fragment.onMenuItemSelected(R.string.menu_moon, null);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The second press restores the day background.
            assertEquals(day, shadowOf(page.webView()).getBackgroundColor());
        }
    }
}
