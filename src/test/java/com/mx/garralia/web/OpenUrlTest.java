package com.mx.garralia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.web.core.BrowserClientView;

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
public class OpenUrlTest {

    @Test
    public void aUrlGivenToTheBrowserOpensInAWebTabAndLoads() {
        // the servers (and their certificate) before the app opens any connection
        BrowsingServer.register();
        Intent intent = new Intent().putExtra("url", "http://a.example/page");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        MxBrowserActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();

            WebViewFragment fragment = Fragments.find(activity, WebViewFragment.class);
            assertTrue(fragment != null);
            BrowserClientView view = fragment.getClientViewManager().getActiveView();
            assertTrue(view instanceof MxWebClientView);
            WebView webView = ((MxWebClientView) view).getWebView();
            assertTrue(webView instanceof MxWebView);
            assertEquals("http://a.example/page", shadowOf(webView).getLastLoadedUrl());
            assertEquals(1, fragment.getClientViewManager().getGroupCount());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
