/*
 * Shows a password-safety information page in a WebView with a progress bar and a back toolbar.
 * setupViews checks connectivity once. If online, it configures the WebView and loads the Chinese
 * or English page according to the locale. If offline, it hides the content and shows the empty
 * text, and no page is loaded. The chrome client drives the progress bar and, each time a page
 * title arrives, injects a night-mode script when the night skin is on.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.web.js.JsFactory;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;

public class PwdIsSafeFragment extends PwdFragment
{
    private static final String LOG_CAT = "PwdIsSafeFragment";

    /**
     * One fixed page per language; setupViews picks between them with AppUtils.isChineseLocale.
     */
    private static final String IS_SAFE_URL_CN = "https://www.pwdsite.example/password/p/zh-cn/safeinfo.html";
    private static final String IS_SAFE_URL_EN = "https://www.pwdsite.example/password/p/en-us/safeinfo.html";

    private WebView webView;
    private ProgressBar progressBar;
    private PwdMxToolBar toolBar;
    private View rootView;
    private LinearLayout contentLayout;
    private TextView emptyText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.pwd_is_safe_fragment, null);
        setupViews();
        return rootView;
    }

    private void setupViews()
    {
        toolBar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                activity.handleBackPress();
            }
        });
        toolBar.setmNavigationIcon(R.drawable.max_icon_back);
        toolBar.setTitle(getString(R.string.pwd_is_safe));
        contentLayout = (LinearLayout) rootView.findViewById(R.id.pwd_is_safe_ll);
        emptyText = (TextView) rootView.findViewById(R.id.history_empty_tv);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // A maximum of 100 matches the 0–100 progress range WebChromeClient reports.
        progressBar.setMax(100);
        webView = (WebView) rootView.findViewById(R.id.webview);
        // Connectivity is checked only here, so a page that fails later is left to the WebView's
        // own handling.
        if (NetworkUtils.isNetworkAvailable(ApplicationHolder.getApplicationContext()))
        {
            // Clients and settings are installed before loadUrl so they apply from the first load.
            setupWebView();
            if (AppUtils.isChineseLocale())
            {
                webView.loadUrl(IS_SAFE_URL_CN);
            }
            else
            {
                webView.loadUrl(IS_SAFE_URL_EN);
            }

        }
        else
        {
            contentLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void setupWebView()
    {
        WebViewClient client = new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false lets the WebView load clicked links itself instead of passing
                // them to another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        };
        webView.setWebViewClient(client);
        WebChromeClient webChromeClient = new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                progressBar.setProgress(newProgress);
                LogUtils.info(LOG_CAT, "progress = " + newProgress);
                // Hides the bar at 100 and shows it again when a later load reports below 100. The
                // visibility checks keep visibility from being set again when it already matches.
                if (newProgress == 100 && progressBar.getVisibility() == View.VISIBLE)
                {
                    progressBar.setVisibility(View.GONE);
                }
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onCloseWindow(final WebView window)
            {
                super.onCloseWindow(window);
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                // The script is injected on every title event while the night skin is on, so it
                // reaches each page the WebView loads.
                if (BrowserSettings.getInstance().isNightSkin())
                {
                    JsFactory.getInstance().loadJsByObjectKey(webView, "nightmode");
                }
            }
        };
        webView.setWebChromeClient(webChromeClient);
        // JavaScript is needed by the loaded page and by the injected night-mode script.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        webView.getSettings().setBuiltInZoomControls(true);
        // Together with overview mode, this fits the page width to the screen and zooms out to
        // show it whole.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
    }
}
