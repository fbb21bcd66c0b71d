package com.mx.garralia.web;

import android.app.Activity;
import android.webkit.WebView;

import com.mx.garralia.adblock.AdBlockManager;
import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.web.settings.WebSettings2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Hands out the WebViews of the browsing tabs. A new WebView gets the web settings bound and the
 * JS objects injected; a released one is cleared and kept under its group id for the next view of
 * that group. At most {@link #MAX_IDLE} released WebViews are kept; older ones are destroyed.
 */
public class WebViewPool {
    static final int MAX_IDLE = 3;

    private final LinkedList<Entry> idle = new LinkedList<>();
    private static boolean started = false;

    private static class Entry {
        final String groupId;
        final MxWebView webView;

        Entry(String groupId, MxWebView webView) {
            this.groupId = groupId;
            this.webView = webView;
        }
    }

    public WebView obtain(String groupId, Activity activity) {
        Iterator<Entry> it = idle.iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            if (entry.groupId.equals(groupId)) {
                it.remove();
                return entry.webView;
            }
        }
        return create(activity);
    }

    public void release(String groupId, WebView webView) {
        if (!(webView instanceof MxWebView)) {
            return;
        }
        webView.stopLoading();
        webView.clearHistory();
        if (webView.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) webView.getParent()).removeView(webView);
        }
        idle.addLast(new Entry(groupId, (MxWebView) webView));
        while (idle.size() > MAX_IDLE) {
            destroy(idle.removeFirst().webView);
        }
    }

    /** Destroys every kept WebView. */
    public void clear() {
        List<Entry> entries = new ArrayList<>(idle);
        idle.clear();
        for (Entry entry : entries) {
            destroy(entry.webView);
        }
    }

    private MxWebView create(Activity activity) {
        if (!started) {
            // settings and ad block are set up once, before the first browsing WebView
            WebSettings2.getInstance().reloadSettings();
            AdBlockManager.getInstance().start(activity.getApplicationContext());
            started = true;
        }
        MxWebView webView = new MxWebView(activity);
        WebSettings2 settings2 = WebSettings2.getInstance();
        settings2.getSettingsProvider().bindSettings(webView.getSettings(), settings2).update(settings2, null);
        JsFactory.getInstance().injectAllJsObject(webView);
        return webView;
    }

    private void destroy(MxWebView webView) {
        WebSettings2.getInstance().getSettingsProvider().unbindSettings(webView.getSettings(), WebSettings2.getInstance());
        webView.destroy();
    }
}
