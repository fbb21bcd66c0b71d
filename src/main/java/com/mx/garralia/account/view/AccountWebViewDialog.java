package com.mx.garralia.account.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountListeners;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.LogUtils;

public class AccountWebViewDialog extends MxDialog implements AccountListeners.ExtendedCallback {
    private static final String LOG_CAT = "AccountWebViewDialog";
    /**
     * Both WebView callbacks use this prefix to recognise the sign-in redirect.
     */
    private static final String ACCOUNT_CALLBACK_URL = "mx://account";
    /**
     * Appended to each sign-in request URL so that the remote flow finishes by redirecting to the
     * account callback URL.
     */
    private static final String SNS_CALLBACK = "&callback=mx://account/oauth.php&from=mxadoridphone";

    private static final String LOGIN_SNS_URL_CN = "https://sns.account-cn.example/v1/request_token?command=";
    private static final String LOGIN_SNS_URL_COM = "https://sns.account-intl.example/v1/request_token?command=";
    private static final String REGITSTER_AGREEMENT_CN = "https://my.account-cn.example/convention.html";
    private static final String REGITSTER_AGREEMENT_COM = "https://my.account-intl.example/convention.html";
    private static final String QQ_WEIBO_TOKEN = "QQWeiBoRequestTokenV2";
    private static final String SINA_WEIBO_TOKEN = "SinaWeiBoRequestToken";
    private static final String TWITTER_TOKEN = "TwitterRequestToken";
    private static final String FACEBOOK_TOKEN = "FacebookRequestToken";

    private static final String SNS_KEY = "sns_key";
    private static final String SNS_ID = "sns_id";
    private static final String SNS_TYPE = "sns_type";
    private static final String SNS_NICKNAME = "nickname";
    private static final String SNS_ACCOUNT = "account";
    private MxToolBar toolBar;
    private WebView webView;
    private ProgressBar progressBar;
    private SnsPageInfo pageInfo;
    /**
     * When false, callback URLs are not parsed and only get stopped in onPageStarted.
     */
    private boolean handleAccountCallback;
    private SnsLoginListener snsLoginListener;
    public interface SnsLoginListener {
        void onSnsLoginSuccess();
    }

    @Override
    public void onSuccess(int id) {
        // Code 0 means the sign-in succeeded and is forwarded to the listener. Code -1 shows a
        // failure notice, and any other code is ignored.
        if (id == 0) {
            if (snsLoginListener != null) {
                snsLoginListener.onSnsLoginSuccess();
            }
        }else if (id == -1) {
            SnackbarManager.getInstance().showText("login failed");
        }
    }

    @Override
    public void onFail(int reason) {

    }

    @Override
    public void onCode(int code) {

    }

    public void setSnsLoginListener(SnsLoginListener snsLoginListener) {
        this.snsLoginListener = snsLoginListener;
    }

    public AccountWebViewDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public AccountWebViewDialog(Context context, int viewId, boolean handleCallback) {
        // pageInfo comes from buildPageInfo, which returns null for unknown ids. initViews reads
        // pageInfo without a check, so the dialog needs one of the three known ids and this
        // constructor.
        this(context, R.style.MxAccountDialogStyle);
        this.pageInfo = buildPageInfo(viewId);
        this.handleAccountCallback = handleCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_webview_layout);
        initViews();
        AccountManager.getInstance().setAccountListener(this);
    }

    private void initViews() {
        toolBar = (MxToolBar) findViewById(R.id.toolbar);
        toolBar.getTitleView().setTextColor(
                getContext().getResources().getColor(R.color.common_text_black_dark));
        toolBar.setBackgroundColor(getContext().getResources().getColor(R.color.common_app_bg));
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // This is the first use of pageInfo.
        toolBar.setTitle(pageInfo.title);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // A maximum of 100 matches the 0–100 range WebChromeClient reports.
        progressBar.setMax(100);
        logPageInfo();
        webView = (WebView) findViewById(R.id.webview);
        setupWebView();
        webView.loadUrl(pageInfo.snsUrl);

    }

    private void logPageInfo() {
        if (pageInfo != null) {
            LogUtils.info(LOG_CAT, "title =" + pageInfo.title + " snsUrl=" + pageInfo.snsUrl);
        }

    }

    private SnsPageInfo buildPageInfo(int viewId) {
        SnsPageInfo pageInfo = new SnsPageInfo();
        // For example, this id with a "zh" language gives the QQ title and the URL
        // LOGIN_SNS_URL_CN + "QQWeiBoRequestTokenV2" + SNS_CALLBACK. With any other language it
        // gives Twitter on the international host.
        if (viewId == R.id.sns_qq_or_twitter) {
            if (AppEnvironment.getSystemLanguage().contains("zh")) {
                pageInfo.title = resolveString(R.string.account_3rd_party_login_with_qq);
                pageInfo.snsUrl = LOGIN_SNS_URL_CN + QQ_WEIBO_TOKEN + SNS_CALLBACK;
            } else {
                pageInfo.title = resolveString(R.string.account_3rd_party_login_with_twitter);
                pageInfo.snsUrl = LOGIN_SNS_URL_COM + TWITTER_TOKEN + SNS_CALLBACK;
            }
        } else if (viewId == R.id.sns_sina_or_facebook) {
            if (AppEnvironment.getSystemLanguage().contains("zh")) {
                pageInfo.title = resolveString(R.string.account_3rd_party_login_with_sina);
                pageInfo.snsUrl = LOGIN_SNS_URL_CN + SINA_WEIBO_TOKEN + SNS_CALLBACK;
            } else {
                pageInfo.title = resolveString(R.string.account_3rd_party_login_with_facebook);
                pageInfo.snsUrl = LOGIN_SNS_URL_COM + FACEBOOK_TOKEN + SNS_CALLBACK;
            }
        } else if (viewId == R.id.user_agreement_id) {
            pageInfo.title = resolveString(R.string.account_register_checkbox);
            if (AppEnvironment.getSystemLanguage().contains("zh")) {
                pageInfo.snsUrl = REGITSTER_AGREEMENT_CN;
            } else {
                pageInfo.snsUrl = REGITSTER_AGREEMENT_COM;
            }
        } else {
            pageInfo = null;
        }
        return pageInfo;
    }

    private void setupWebView() {
        WebViewClient wvClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The custom-scheme callback URL is never meant to render, so any load of it is
                // stopped as soon as it starts.
                if (url.startsWith(ACCOUNT_CALLBACK_URL)) {
                    webView.stopLoading();
                }
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The callback URL carries the SNS credentials, so its query is not logged.
                String logUrl = url != null && url.startsWith(ACCOUNT_CALLBACK_URL) ? ACCOUNT_CALLBACK_URL : url;
                LogUtils.info(LOG_CAT, "url = " + logUrl);
                boolean loadUrl = true;
                // A callback URL is parsed and false is returned, and onPageStarted then stops
                // that load. Any other URL is loaded into this WebView, and true is returned.
                if (handleAccountCallback && url.startsWith(ACCOUNT_CALLBACK_URL)) {
                    handleLoginCallback(url);
                    loadUrl = false;
                } else {
                    view.loadUrl(url);
                }
                return loadUrl;
            }

        };
        webView.setWebViewClient(wvClient);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                LogUtils.info(LOG_CAT, "progress = " + progress);
                // The bar is hidden when a load completes and shown again whenever a new load
                // reports progress below 100. The visibility checks avoid redundant changes.
                if (progress == 100 && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }

        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    private void handleLoginCallback(String url) {
        String id = getQueryParam(url, SNS_ID);
        // Without sns_id nothing happens. If type or key is missing, a notice is shown, but
        // loginBySns is still called with whatever values were parsed.
        if (!TextUtils.isEmpty(id)) {
            String type = getQueryParam(url, SNS_TYPE);
            String key = getQueryParam(url, SNS_KEY);
            String account = getQueryParam(url, SNS_ACCOUNT);
            String nickName = getQueryParam(url, SNS_NICKNAME);
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(key)) {
                SnackbarManager.getInstance().showTextResource(R.string.account_sns_login_params_invaid);
            }
            AccountManager.getInstance().loginBySns(id, type, key, account, nickName);
        }
    }

    private String resolveString(int id) {
        return getContext().getString(id);
    }

    private String getQueryParam(String url, String queryKey) {
        String value = null;
        if (!TextUtils.isEmpty(url)) {
            String splitKey = queryKey + "=";
            int start = url.indexOf(splitKey);
            if (-1 != start) {
                int idLen = splitKey.length();
                int end = url.indexOf('&', start + idLen);
                if (-1 != end) {
                    value = url.substring(start + idLen, end);
                } else {
                    value = url.substring(start + idLen);
                }
            }
        }
        return value == null ? null : Uri.decode(value);
    }

    public static class SnsPageInfo {
        String title;
        String snsUrl;
    }
}
