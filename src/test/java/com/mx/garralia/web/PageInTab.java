package com.mx.garralia.web;

import android.content.Intent;
import android.webkit.WebView;

import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.web.core.BrowserClientView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.BrowsingServer;

/**
 * Test support: the browser started with a page to open (the "url" extra), as the web tests begin.
 * Use in try-with-resources; closing ends the activity.
 */
public final class PageInTab implements AutoCloseable {
    public final ActivityController<MxBrowserActivity> controller;
    public final MxBrowserActivity activity;
    /** WebViewFragment on a phone, TabletBrowserFragment on a tablet. */
    public final AbstractWebViewManagerFragment fragment;

    private PageInTab(ActivityController<MxBrowserActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.fragment = Fragments.find(activity, AbstractWebViewManagerFragment.class);
    }

    public static PageInTab open(String url) {
        // the servers (and their certificate) before the app opens any connection
        BrowsingServer.register();
        try {
            run.ProcessStart.useThisTestsApplication();  // no pages an earlier test left to reopen
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent().putExtra("url", url);
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return new PageInTab(controller);
    }

    public BrowserClientView activeView() {
        return fragment.getClientViewManager().getActiveView();
    }

    /** The WebView of the tab in front. */
    public WebView webView() {
        return ((MxWebClientView) activeView()).getWebView();
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
    }
}
