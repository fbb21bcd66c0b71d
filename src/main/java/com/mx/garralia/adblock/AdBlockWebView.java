/*
 * Intercepts the WebView's resource requests, returns an empty body for those the ad block engine
 * matches, and forwards the other callbacks it overrides to the caller's client. setWebViewClient
 * wraps any client, including null, in AdBlockClient. Its onPageStarted records pageUrl and zeroes
 * blockedCount. Both shouldInterceptRequest overloads consult shouldBlock, which passes pageUrl to
 * the engine as the page the request belongs to. The fields are volatile because
 * shouldInterceptRequest runs on a WebView background thread, while onPageStarted and
 * getBlockedCount run on the UI thread.
 */
package com.mx.garralia.adblock;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.adblockplus.libadblockplus.android.AdblockEngine;

import java.io.ByteArrayInputStream;

/**
 * A WebView that answers requests matched by the ad block engine with an empty response while ad
 * block is on, and counts them for the page being shown. The client set with setWebViewClient is
 * wrapped, so every other callback reaches it unchanged.
 */
public class AdBlockWebView extends WebView {
    /**
     * ++ on a volatile field is a separate read and write, so increments and the reset take the
     * lock on this to avoid losing updates.
     */
    private volatile int blockedCount = 0;
    /**
     * URL passed to the last onPageStarted, or null before the first page starts.
     */
    private volatile String pageUrl;

    public AdBlockWebView(Context context) {
        super(context);
    }

    public AdBlockWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Requests blocked since the current page started. */
    public int getBlockedCount() {
        return blockedCount;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Because the wrapping happens here, a client set later replaces only the wrapped client,
        // and the ad blocking stays in place.
        super.setWebViewClient(new AdBlockClient(client));
    }

    /**
     * True when ad block is on and the engine blocks url requested by the page at pageUrl; the
     * page's and the global counters then go up by one.
     */
    protected boolean shouldBlock(String url, boolean mainFrame) {
        AdBlockManager manager = AdBlockManager.getInstance();
        // Main-frame requests are never blocked, so the page document itself is never answered
        // empty; only subresources are checked, and only while the manager is enabled.
        if (mainFrame || !manager.isEnabled()) {
            return false;
        }
        AdblockEngine engine = manager.getEngine();
        // Having no engine yet counts as no match.
        if (engine == null || !engine.matches(url, pageUrl)) {
            return false;
        }
        // This uses the same lock that onPageStarted takes when zeroing, so a reset and an
        // increment cannot interleave.
        synchronized (this) {
            blockedCount++;
        }
        // The global total kept by AdBlockManager rises along with the page's count.
        manager.increaseBlockedCount();
        return true;
    }

    private static WebResourceResponse emptyResponse() {
        // An empty text body. A new stream is built on each call because a consumed stream cannot
        // be served again.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    private class AdBlockClient extends WebViewClient {
        private final WebViewClient wrapped;

        AdBlockClient(WebViewClient wrapped) {
            // A null client becomes a plain WebViewClient, so forwarding never needs a null check.
            this.wrapped = wrapped != null ? wrapped : new WebViewClient();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageUrl is set before the counter is cleared and before the wrapped client hears of
            // the page, so requests for the new page match against its URL.
            pageUrl = url;
            synchronized (AdBlockWebView.this) {
                blockedCount = 0;
            }
            wrapped.onPageStarted(view, url, favicon);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // From API 21 the WebView calls this overload, where isForMainFrame tells the page
            // document apart from its subresources.
            if (shouldBlock(request.getUrl().toString(), request.isForMainFrame())) {
                return emptyResponse();
            }
            return wrapped.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The older overload has no frame flag, so a request whose URL equals pageUrl is
            // treated as the main frame.
            if (shouldBlock(url, url.equals(pageUrl))) {
                return emptyResponse();
            }
            return wrapped.shouldInterceptRequest(view, url);
        }

        /**
         * This and the remaining overrides only forward, so the caller's client keeps its own
         * handling of navigation, errors, SSL, authentication, keys and scaling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return wrapped.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return wrapped.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            wrapped.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            wrapped.onLoadResource(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            wrapped.onPageCommitVisible(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            wrapped.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            wrapped.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            wrapped.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            wrapped.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            wrapped.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The SSL decision stays with the caller's client; a plain WebViewClient cancels the
            // load.
            wrapped.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            wrapped.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            wrapped.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return wrapped.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            wrapped.onUnhandledKeyEvent(view, event);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            wrapped.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            wrapped.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The return value decides whether the app outlives the render process ending, so it
            // comes from the caller's client.
            return wrapped.onRenderProcessGone(view, detail);
        }
    }
}
