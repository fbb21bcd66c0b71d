package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.web.core.BrowserClientView;

import org.junit.Test;
import stubs.server.BrowsingServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class ContextMenuTest {

    /** Long-presses the page and picks the menu row with this title. */
    private static void longPressAndPick(WebView webView, int title) {
        // Robolectric's WebView passes no long-press to its listener: hand it over as the WebView would
        ((MxWebClientView) webView.getParent()).onLongClick(webView);
        System.out.println("DBG sc=" + ((android.view.ViewGroup) webView.getParent().getParent()).showContextMenuForChild((View) webView.getParent()) + " n=" + WindowManagerGlobal.getInstance().getWindowViews().size());
        try { Object m = org.robolectric.util.ReflectionHelpers.getField(webView.getParent().getParent(), "contextMenu"); System.out.println("DBG menu=" + m + " showing=" + ((android.widget.PopupWindow) m).isShowing()); } catch (Throwable t) { System.out.println("DBG " + t); }
        ShadowLooper.idleMainLooper();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView list = (ListView) root.findViewById(R.id.context_menu_grid_view);
            if (list != null && root.isShown()) {
                for (int i = 0; i < list.getCount(); i++) {
                    if (((MxMenuItem) list.getItemAtPosition(i)).getTitleId() == title) {
                        list.performItemClick(null, i, i);
                        ShadowLooper.idleMainLooper();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    @Test
    public void longPressingAnImageViewsItInANewTabAndSavingItAsksToConfirmTheDownload() {
        BrowsingServer.register();
        Intent intent = new Intent().putExtra("url", "http://a.example/page");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        MxBrowserActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();
            WebViewFragment fragment = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof WebViewFragment) {
                    fragment = (WebViewFragment) f;
                }
            }
            WebView webView = ((MxWebClientView) fragment.getClientViewManager().getActiveView()).getWebView();
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://a.example/pic.png"));

            longPressAndPick(webView, R.string.context_menu_download_image);
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("downlaod_confirm"));

            longPressAndPick(webView, R.string.context_menu_view_image);
            assertEquals(2, fragment.getClientViewManager().getGroupCount());
            assertEquals("http://a.example/pic.png", ((BrowserClientView) fragment.getClientViewManager().getActiveView()).getUrl());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
