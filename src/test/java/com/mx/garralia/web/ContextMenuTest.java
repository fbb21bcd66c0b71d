package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;

import com.mx.garralia.Fragments;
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

    /** Long-presses the page and picks the menu row of this command. */
    private static void longPressAndPick(WebView webView, int command) {
        // Robolectric's WebView passes no long-press to its listener: hand it over as the WebView would
        ((MxWebClientView) webView.getParent()).onLongClick(webView);
        ShadowLooper.idleMainLooper();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView list = (ListView) root.findViewById(R.id.context_menu_grid_view);
            if (list != null && root.isShown()) {
                for (int i = 0; i < list.getCount(); i++) {
                    if (((MxMenuItem) list.getItemAtPosition(i)).getCommandId() == command) {
                        list.performItemClick(null, i, i);
                        ShadowLooper.idleMainLooper();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu row " + command);
    }

    @Test
    public void longPressingAnImageSavingItAsksToConfirmTheDownloadAndViewingItOpensIt() {
        BrowsingServer.register();
        Intent intent = new Intent().putExtra("url", "http://a.example/page");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        MxBrowserActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();
            WebViewFragment fragment = Fragments.find(activity, WebViewFragment.class);
            WebView webView = ((MxWebClientView) fragment.getClientViewManager().getActiveView()).getWebView();
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://a.example/pic.png"));

            longPressAndPick(webView, R.id.download_image_context_menu_id);
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("downlaod_confirm"));

            longPressAndPick(webView, R.id.view_image_context_menu_id);
            // the image opens in the same tab
            assertEquals(1, fragment.getClientViewManager().getGroupCount());
            assertEquals("http://a.example/pic.png", ((BrowserClientView) fragment.getClientViewManager().getActiveView()).getUrl());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
