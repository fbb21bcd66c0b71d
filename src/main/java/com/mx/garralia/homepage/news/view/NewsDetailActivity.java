/*
 * Shows one news article in a NewsWebView and takes one of two paths, chosen by the item's
 * isOverseas flag. Inland items are fetched on a background task (body HTML plus related news) and
 * handed back through the handler. There they are stored in the rssReader JS object and drawn by
 * loading a local HTML template; related-news clicks push more items onto a private back stack.
 * Overseas items load their source URL directly and use the WebView's own history for back
 * navigation. WebView callbacks switch between the loading, content and error views and run page
 * scripts, while bus subscribers and menus open collect and download dialogs.
 */
package com.mx.garralia.homepage.news.view;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.downloads.DownloadConfirmFragment;
import com.mx.garralia.downloads.DownloadInfo;
import com.mx.garralia.downloads.FileNameResolver;
import com.mx.garralia.event.ImmersiveModeEvent;
import com.mx.garralia.event.ReadModeEvent;
import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.homepage.news.db.NewsDbUtils;
import com.mx.garralia.homepage.news.details.InlandNewsDetailHelper;
import com.mx.garralia.homepage.news.details.JsObjRssReader;
import com.mx.garralia.homepage.news.inlandnews.DetailNewsItem;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsApi;
import com.mx.garralia.menu.MxContextMenu;
import com.mx.garralia.menu.MxMenuInflater;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.note.collect.CollectDialogHelper;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics.session.NewsStatistics;
import com.mx.garralia.utils.WebViewUtils;
import com.mx.garralia.utils.WindowUtils;
import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.web.js.JsFileCode;
import com.mx.garralia.web.js.impl.JsSelectText;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.otto.Subscribe;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives related-news clicks from the rssReader JS object and item clicks from the image context
 * menu.
 */
public class NewsDetailActivity extends MxActivity implements JsObjRssReader.RelativeNewsClickListener, MxMenuItem.OnMenuItemClickListener {
    private final String logTag = "NewsDetailActivity";
    /**
     * Every inland article uses this same template; the article itself comes from rssReader, so
     * reloading this URL after setNews draws a different article.
     */
    private static final String NEWS_DETAIL_HTML_TEMPLATE_FILE = "file:///android_asset/rss/rss_read.html";

    /**
     * Holds inland items only; overseas pages step back through the WebView's history instead.
     */
    private NewsHistory history; // for inland news item
    private NewsWebView webView;
    private DetailNewsItem newsItem; //current detail news item
    private MxToolBar toolBar;
    private MxContextMenu contextMenu = null;
    /**
     * Starts as the item's detailUrl or sourceUrl, and shouldOverrideUrlLoading overwrites it on
     * each link navigation inside the page.
     */
    private String pageUrl; //current page url
    private String pageTitle; //web page title
    private boolean isInland = true;
    /**
     * True only between onResume and onPause.
     */
    private boolean resumed = false;

    @Subscribe
    public void onWebSelectEvent(WebSelectEvent event) {
        // The bus registration lasts from onCreate to onDestroy, so without this check a paused
        // instance would also open a dialog.
        if (resumed) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_collect_type", 3);
            bundle.putString("key_collect_content", event.getContent());
            // For inland items the WebView shows the local template, so pageUrl and pageTitle
            // would describe the template; the item's own URL and title are used instead.
            bundle.putString("web_url", isInland ? newsItem.detailUrl : pageUrl);
            bundle.putString("web_title", isInland ? newsItem.title : pageTitle);
            CollectDialogHelper.showSelectDialog(this, bundle);
        }
    }


    @Subscribe
    public void onReadModeEvent(ReadModeEvent event) {
        // Only body type 1 is handled, and only for overseas pages; inland items are collected
        // from newsItem.content in the middle-menu handler.
        if (event.getBodyType() == 1) {
            if(!isInland) {
                Bundle bundle = new Bundle();
                bundle.putInt("key_collect_type", 3);
                bundle.putString("key_collect_content", event.getBody());
                bundle.putString("web_url", pageUrl);
                bundle.putString("web_title", pageTitle);
                CollectDialogHelper.showSelectDialog(this, bundle);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_details_layout);
        history = new NewsHistory();
        // The intent must carry a DetailNewsItem under this key, because newsItem is dereferenced
        // straight away.
        newsItem = getIntent().getParcelableExtra("news_detail_data");
        // Passed later as the last argument of fetchRelatedNews.
        newsId = newsItem.typeName;
        // Runs before isInland is set, which is why initWebView reads newsItem.isOverseas rather
        // than the field, which still holds its default true.
        initViews();
        isInland = !newsItem.isOverseas;
        pageUrl = isInland ? newsItem.detailUrl : newsItem.sourceUrl;
        pageTitle = newsItem.title;

        // Registered before any load starts, so events raised by the first page are delivered.
        BusProvider.getInstance().register(this);
        // With no network nothing is loaded and the error layout is shown; the reload button
        // retries later.
        if(!NetworkUtils.isNetworkAvailable()){
            showError();
        } else {
            showLoading();
            if (isInland) {
                // true pushes this first item onto history when the fetch succeeds, making it the
                // bottom of the stack.
                fetchDetails(newsItem, true);
            } else {
                webView.loadUrl(newsItem.sourceUrl);
            }
        }
        LogUtils.info(logTag, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        LogUtils.info(logTag, "onDestroy()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        webView.onResume();
        // pauseTimers and resumeTimers act on every WebView in the process, so each pause in
        // onPause must be undone here.
        webView.resumeTimers();
        // Runs on every resume and marks the item read unless its hasRead flag is set.
        reportExposure();
        NewsStatistics.incrementSessionCount();
    }


    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        webView.onPause();
        webView.pauseTimers();
    }

    private void initViews() {
        toolBar = (MxToolBar)findViewById(R.id.toolbar);
        toolBar.initViews();
        toolBar.getRightMenu().setVisibility(View.VISIBLE);
        toolBar.getRightMenu().setImageResource(R.drawable.max_tabbar_menu_share);
        toolBar.getRightMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share works only once pageLoaded is set. The shared link is the item's own URL,
                // not pageUrl, so an overseas share sends the original article even after the user
                // has followed links.
                if(pageLoaded){
                    FlurryAnalytics.logEvent("news_details_share");
                    AppUtils.shareFormattedText(NewsDetailActivity.this.getApplicationContext(), newsItem.title, isInland ? newsItem.detailUrl : newsItem.sourceUrl, getResources().getString(R.string.app_name));
                }
            }
        });
        toolBar.getNavigationView().setImageResource(R.drawable.max_icon_back);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes one back step through the inland stack or the WebView history, and closes
                // the activity only when no step was possible, as onBackPressed does.
                boolean canGoBack = applyWindowFlags();

                if(!canGoBack){
                    NewsDetailActivity.this.finish();
                }
            }
        });
        
        errorReloadLayout = (RelativeLayout)findViewById(R.id.error_reload_layout);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        Button reloadButton = (Button)findViewById(R.id.reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newsItem is only null if the intent carried no item; there is then nothing to
                // retry.
                if(newsItem == null){ // detail news item is not ready
                    return;
                }
                showLoading();
                if(!newsItem.isOverseas){  // inland news
                    // false means a retry never adds a history entry.
                    fetchDetails(newsItem, false);
                } else { // overseas news
                    // Retries the last URL the page navigated to, not necessarily the original
                    // source.
                    webView.loadUrl(pageUrl);
                }
            }
        });
        initWebView();
        initMiddleMenu();
    }

    /**
     * Takes one back step and returns whether it could. false tells the caller to close the
     * screen.
     */
    private boolean applyWindowFlags() {
        boolean canGoBack;

        if(isInland) {
            // hasPrevious needs at least two entries because the top is the article on screen.
            // Example: with stack [A, B] showing B, B is popped and A is drawn again; with [A] the
            // result is false.
            if(history.hasPrevious()) {
                history.pop(); // drop current news
                newsItem = history.peek();
                rssReader.setNews(newsItem);
                showLoading();
                // No fetch is needed, because the earlier item still carries its content; the
                // template is simply drawn again from rssReader.
                webView.loadUrl(NEWS_DETAIL_HTML_TEMPLATE_FILE);
                canGoBack = true;
            } else {
                canGoBack = false;
            }
        } else {
            canGoBack = webView.canGoBack();
            if(canGoBack) {
                showLoading();
                webView.goBack();
            }
        }

        return canGoBack;
    }

    private void showLoading(){
        LogUtils.warn(logTag, "start load ....");
        errorReloadLayout.setVisibility(View.GONE);
        // The WebView stays hidden until showContent runs from onPageFinished, or until showError
        // replaces the spinner.
        webView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showContent(){
        LogUtils.warn(logTag, "end load success!");
        errorReloadLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showError(){
        LogUtils.warn(logTag, "end load failed!");
        errorReloadLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void initMiddleMenu() {
        toolBar.getMiddleMenu().setVisibility(View.VISIBLE);
        toolBar.getMiddleMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_title_moerku_focused));
        toolBar.getMiddleMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collect is ignored until a page has loaded.
                if (pageLoaded) {
                    if(isInland){
                        // Inland items already hold the full article HTML, which is collected
                        // directly with type 2.
                        Bundle bundle = new Bundle();
                        bundle.putInt("key_collect_type", 2);
                        bundle.putString("key_collect_content", newsItem.content);
                        bundle.putString("web_url", newsItem.detailUrl);
                        bundle.putString("web_title", newsItem.title);
                        CollectDialogHelper.showSelectDialog(NewsDetailActivity.this, bundle);
                    } else {
                        // Overseas pages keep no stored body, so the read-mode script is run
                        // inside the page instead.
                        JsFactory.getInstance().loadJs(webView, JsFactory.getInstance().getJsObject("mxreadmode").getJsScript());
                    }
                }
            }
        });
    }

    /**
     * Does the network calls on a TaskManager worker and reports back through handler, which runs
     * on the main thread. A null item does nothing, so the loading view stays up.
     */
    private void fetchDetails(final DetailNewsItem item, final boolean needPushHistory) {
        if (item != null) {
            // Disables share and collect until the new template page finishes.
            pageLoaded = false;
            // Each call fills and sends its own Message exactly once, either on success or on
            // failure.
            final Message message = Message.obtain();
            TaskManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Anonymous online users are identified by the cloud device id, all others
                        // by their account id.
                        String uId = AccountManager.getInstance().isOnlineAnonymous() ? AppEnvironment.getCloudDeviceId() : AccountManager.getInstance().getUserId();
                        InlandNewsDetailHelper.NewsDetailContent newsData = InlandNewsDetailHelper.fetchDetail(item);
                        //fetchRelatedNews for current detail
                        String relatedNewsItems = InlandNewsApi.fetchRelatedNews(FETCH_RELATIVE_COUNT, uId, item.itemId, newsId);

                        // A null result or empty HTML counts as a failure, and the related-news
                        // string is then dropped.
                        if(newsData == null || TextUtils.isEmpty(newsData.html)){
                            message.what = FETCH_DETAILS_FAIL;
                        } else {
                            // The item is changed on the worker thread before the message is sent,
                            // so the main thread sees it filled when it takes the message.
                            item.content = newsData.html;
                            item.imageUrls = newsData.imageUrls;
                            item.relatedNewsData = relatedNewsItems;
                            message.obj = item;
                            // arg1 tells the handler whether to push the item onto history.
                            message.arg1 = needPushHistory ? NEED_PUSH_TO_STACK : NO_NEED_PUSH_TO_STACK;
                            message.what = FETCH_DETAILS_SUCCESS;
                        }
                        handler.sendMessage(message);
                    } catch (Exception e){
                        e.printStackTrace();
                        message.what = FETCH_DETAILS_FAIL;
                        handler.sendMessage(message);
                    }
                }
            });
        }
    }

    private static final int FETCH_DETAILS_SUCCESS = 0;
    private static final int FETCH_DETAILS_FAIL = 1;
    private static final int NEED_PUSH_TO_STACK = 2;
    private static final int NO_NEED_PUSH_TO_STACK = 3;
    /**
     * Progress of 60 or more counts as loaded, earlier than onPageFinished.
     */
    private static final int PROGRESS_THRESHOLD_FOR_SHOW_WEBVIEW = 60;
    private RelativeLayout errorReloadLayout;
    private ProgressBar progressBar;
    private JsObjRssReader rssReader;
    private String newsId;
    /**
     * Gates share, collect and page scripts. It is set by onPageFinished or by progress of at
     * least 60, and cleared by onPageStarted and fetchDetails.
     */
    private boolean pageLoaded = false;
    /**
     * Keeps setClickListener from running more than once per overseas page; onPageStarted clears
     * it.
     */
    private boolean jsInjected = false;

    /**
     * Created during construction on the main thread, so it is bound to the main looper and its
     * messages run on the UI thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            // The base call goes to an empty handleMessage; the switch below does the actual work.
            super.dispatchMessage(msg);
            switch (msg.what) {
                case FETCH_DETAILS_SUCCESS:
                    final DetailNewsItem newsItemData = (DetailNewsItem)msg.obj;
                    boolean needPushHistory = msg.arg1 == NEED_PUSH_TO_STACK;
                    if(needPushHistory) {
                        // Pushed before display so the top of the stack always matches the article
                        // shown; retries pass NO_NEED_PUSH_TO_STACK and cannot add duplicates.
                        history.push(newsItemData);
                    }

                    newsItem = newsItemData;
                    newsItem.isOverseas = false; // inland news flag
                    rssReader.setNews(newsItemData);
                    // Loading the template fires onPageStarted and then onPageFinished, where
                    // addData puts the new content into the page.
                    webView.loadUrl(NEWS_DETAIL_HTML_TEMPLATE_FILE);
                    break;
                case FETCH_DETAILS_FAIL:
                    showError();
                    break;
            }
        }
    };

    private void initWebView(){
        if(webView == null){
            webView = (NewsWebView)findViewById(R.id.news_web_view);
        }
        // Reads newsItem.isOverseas because isInland is not yet set when this runs from onCreate.
        String rssJSName = !newsItem.isOverseas ? "rssRead" : "rssReadOverseas";
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        //js object injection
        JsFactory.getInstance().injectJsObject(webView, JsFactory.getInstance().getJsObject(rssJSName));

        if(!newsItem.isOverseas) {
            // The same object is injected above under this key. It holds the item the template
            // reads and sends related-news clicks back to this activity.
            rssReader = (JsObjRssReader)JsFactory.getInstance().getJsObject("rssRead");
            rssReader.setNews(newsItem); // init with the first news
            rssReader.setRelativeNewsClickListener(this);
        } else {
            // Only overseas pages get the read-mode object, which the middle menu runs.
            JsFactory.getInstance().injectJsObject(webView, JsFactory.getInstance().getJsObject("mxreadmode"));
        }

        // Both kinds of page get the text-selection object.
        JsSelectText jsSelectText = new JsSelectText(getApplicationContext(), new JsFileCode(getApplicationContext(), R.raw.select_text));
        JsFactory.getInstance().injectJsObject(webView, jsSelectText);

        webView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        webView.setWebChromeClient(new WebChromeClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Content debugging is turned on only in debuggable builds, and only from KitKat on,
            // where the method exists.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                webView.setWebContentsDebuggingEnabled(true);
            }
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start, including template reloads and goBack, resets both flags and
                // shows the spinner.
                jsInjected = false;
                pageLoaded = false;
                showLoading();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only overseas pages switch to the error view here; inland failures come from the
                // fetch as FETCH_DETAILS_FAIL.
                if(!isInland) { // overseas
                    showError();
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Records each link navigation, then returns the default so the WebView still
                // loads it.
                pageUrl = url;
				LogUtils.warn(logTag, "current url = " + pageUrl);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Must be set before applyPageScripts, which does nothing while it is false.
                pageLoaded = true;
                loadPageScripts(view);
                applyPageScripts(view);
                showContent();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response;
                if(isInland) {
                    LogUtils.warn(logTag, "shouldInterceptRequest " + url);
                    // For inland pages, requests whose URL contains "mx5_assets" are answered by
                    // WebViewUtils.getAssetImageResponse; null lets the WebView fetch all other
                    // URLs as usual.
                    if (url.indexOf("mx5_assets") >= 0) {
                        response = WebViewUtils.getAssetImageResponse(url);
                    } else {
                        response = null;
                    }
                } else {
                    response = super.shouldInterceptRequest(view, url);
                }
                return response;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                LogUtils.warn(logTag, "onReceivedTitle:" + title);
                pageTitle = title;
                // Scripts also run here, so night mode and the reader script can take effect
                // before onPageFinished runs them again.
                loadPageScripts(view);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                LogUtils.warn(logTag, "onProgressChanged = " + newProgress);
                // Each progress update at or above 60 marks the page loaded, and on overseas pages
                // it runs the scripts again, so they may run several times per page.
                if(newProgress >= PROGRESS_THRESHOLD_FOR_SHOW_WEBVIEW){
                    pageLoaded = true;
                    if(!isInland) {
                        loadPageScripts(view);
                    }
                }
            }
        });

        webView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                LogUtils.warn(logTag, "onCreateContextMenu:");
                int type = webView.getHitTestResult().getType();
                // Only image hits open the menu; all other long presses show nothing.
                if(type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    NewsDetailActivity.this.showContextMenu(menuInfo);
                }
            }
        });
    }

    private void loadPageScripts(WebView view) {
        // The night-mode script runs only while the night skin is active.
        if(BrowserSettings.getInstance().isNightSkin()) {
            JsFactory.getInstance().loadJsByObjectKey(webView, "nightmode");
        }
        String rssJSName = isInland ? "rssRead" : "rssReadOverseas";
        JsFactory.getInstance().loadJsByObjectKey(view, rssJSName);
    }

    private void applyPageScripts(WebView webView) {
        // For inland pages addData runs only when rssReader has content; overseas pages get
        // setClickListener once per load.
        if(pageLoaded){
            if(!newsItem.isOverseas) { //add page's content for inland news
                if(!TextUtils.isEmpty(rssReader.getContent())){
                    webView.loadUrl("javascript:addData()");
                }
            } else {
                if (!jsInjected) {
                    webView.loadUrl("javascript:setClickListener()");
                }
            }
            jsInjected = true;
        }
        // Runs on every finished page, whether or not it is loaded, and tells the page the current
        // skin name.
        webView.loadUrl("javascript:changeLoading('" + SkinLoader.getInstance().getSkinName() + "');");
    }

    @Override
    public void onRelatedNewsClick(final DetailNewsItem newsItem) {
        if(newsItem != null){
            // Posted to the WebView so showLoading runs on the UI thread, whatever thread the
            // callback comes from.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });

            // true pushes the related item on success, so back returns to the article the user
            // came from.
            fetchDetails(newsItem, true);
            FlurryAnalytics.logEvent("news_fetch_relative_news");
        }
    }

    private class NewsHistory {
        public boolean hasPrevious() {
            // More than one entry, because the top is the article currently shown.
            return items.size() > 1;
        }

        private Stack<DetailNewsItem> items = new Stack<DetailNewsItem>();

        public DetailNewsItem peek() {
            return items.peek();
        }

        public DetailNewsItem pop() {
            return items.pop();
        }

        public void push(DetailNewsItem item) {
            // Stack.add appends to the same end that push uses, so peek and pop return this item
            // next.
            items.add(item);
        }
    }

    @Override
    public void onBackPressed() {
        boolean canGoBack = applyWindowFlags();
        if(!canGoBack) {
            super.onBackPressed();
        }
    }

    /**
     * The menu is built on the first call and cleared on later ones, so its items are not added
     * twice.
     */
    public void showContextMenu(final ContextMenu.ContextMenuInfo info) {
        if(contextMenu == null){
            contextMenu = new MxContextMenu(webView, null, (int)getResources().getDimension(R.dimen.context_menu_width), ViewGroup.LayoutParams.WRAP_CONTENT) {
                @Override
                protected void onItemSelected(MxMenuItem item) {
                    onMxMenuItemClick(item, info);
                }
            };
        } else {
            contextMenu.clear();
        }
        final MxMenuInflater inflater = new MxMenuInflater(this);
        int type = webView.getHitTestResult().getType();
        switch (type) {
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                // Only image hits get the image menu items and this activity as their listener.
                contextMenu.setListener(this);
                inflater.inflate(R.xml.news_contextmenu_image, contextMenu);
                break;
        }
        // Opens at the last touch point the WebView recorded.
        contextMenu.show(Gravity.TOP | Gravity.LEFT,webView.getLastMotionX(),webView.getLastMotionY());
    }

    @Override
    public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo info) {
        // Read again at click time from the latest hit test; an empty extra makes both actions do
        // nothing.
        String extra = webView.getHitTestResult().getExtra();
        switch (item.getCommandId()) {
            case R.id.download_image_context_menu_id:
                if (!TextUtils.isEmpty(extra)) {
                    downloadImage(extra);
                }
                break;
            case R.id.collect_image_context_menu_id:
                if (!TextUtils.isEmpty(extra)) {
                    collectImage(extra);
                }
                break;
        }
    }

    private boolean collectImage(final String extra) {
        LogUtils.info(logTag, "collectImage:" + extra);
        Bundle bundle = new Bundle();
        // Collect type 6 carries an image URL instead of text; the page URL and title follow the
        // same inland rule as text selection.
        bundle.putInt("key_collect_type", 6);
        bundle.putString("key_image_url", extra);
        bundle.putString("web_url", isInland ? newsItem.detailUrl : pageUrl);
        bundle.putString("web_title", isInland ? newsItem.title : pageTitle);
        CollectDialogHelper.showSelectDialog(NewsDetailActivity.this, bundle);
        return true;
    }

    private void downloadImage(final String extra) {
        LogUtils.warn(logTag,"downloadWebImage extra=" + extra);
        String id = extractId(extra);
        String title = isInland ? newsItem.title : pageTitle;
        // The title gives a default name, for example "Storm" gives "Storm.jpeg"; FileNameResolver
        // may replace it based on the URL.
        String fileName = title + ".jpeg";
        fileName = FileNameResolver.getInstance().resolveFileName(extra, null, null, fileName);
        final DownloadInfo downloadInfo = new DownloadInfo.Builder()
                .setUrl(extra)
                .setFileName(fileName)
                .build();

        DownloadConfirmFragment editDfg = new DownloadConfirmFragment();
        editDfg.setDownloadInfo(downloadInfo);
        editDfg.showDialog(getSupportFragmentManager(), "downlaod_confirm");
    }

    /**
     * Returns the word characters after the last "id=" in the URL, or "" if there is none. For
     * example, "a?id=ab1&id=cd-2" gives "cd".
     */
    public String extractId(String url){
        String imageUrl= "";
        String regex  = "id=(\\w+)";
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(url.toString());

        while (matcher.find()) {
            imageUrl= matcher.group(1);
        }
        return  imageUrl;
    }


    /**
     * Number of related items asked for with each detail fetch.
     */
    private static final int FETCH_RELATIVE_COUNT = 5;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the setting is on, volume keys page the article up and down and are consumed, so
        // the volume does not change.
        if (BrowserSettings.getInstance().quickScrollByVolume) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                webView.pageUp(false);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                webView.pageDown(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void reportExposure() {
        if (!newsItem.hasRead) {
            // The first argument tells the database whether the item is inland.
            NewsDbUtils.markNewsRead(!newsItem.isOverseas, newsItem.itemId);
        }
    }

    @Subscribe
    public void onImmersiveModeEvent(ImmersiveModeEvent immersiveModeEvent) {
        // Follows the current setting each time the event arrives, whatever the event carries.
        if (BrowserSettings.getInstance().immersiveMode) {
            WindowUtils.enterImmersiveMode(getWindow());
        } else {
            WindowUtils.exitImmersiveMode(getWindow());
        }
    }
}
