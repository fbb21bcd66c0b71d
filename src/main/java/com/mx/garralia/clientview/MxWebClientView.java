/*
 * Wraps one pooled WebView per tab group inside a browser client view and routes its page, chrome,
 * download, long-press and context-menu events to the shared ClientViewListener and to app
 * dialogs. The constructor builds the two WebView callback objects and registers on the event bus.
 * checkWebView lazily draws the WebView from a static pool the first time it is needed. onActive
 * attaches and resumes it, onDeActive pauses and detaches it, and destory hands it back to the
 * pool and unregisters from the bus. Open dialogs keep their state in fields so
 * onConfigurationChanged can dismiss and rebuild them. Link actions from the context menu come
 * back asynchronously as FOCUS_NODE_HREF messages to mHandler.
 */
package com.mx.garralia.clientview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.downloads.DownloadConfirmFragment;
import com.mx.garralia.downloads.DownloadInfo;
import com.mx.garralia.downloads.FileNameResolver;
import com.mx.garralia.event.AutoFillGetUserPassword;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.guide.GuideManager;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.menu.MxContextMenu;
import com.mx.garralia.menu.MxContextMenu.MxContextMenuListener;
import com.mx.garralia.menu.MxMenuInflater;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.note.collect.CollectDialogHelper;
import com.mx.garralia.pwdmaster.autofill.MxAutoFillManager;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.web.FileChooserManager;
import com.mx.garralia.web.MxWebView;
import com.mx.garralia.web.WebViewPool;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.website.WebViewGroupManager;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.garralia.widget.WebFindDialog;
import com.mx.garralia.widget.WebFindDialog.OnDialogDismissListener;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.reflect.Reflect;
import com.mx.brisarex.text.DebugUtils;
import com.mx.brisarex.view.ViewUtils;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Listens for WebView long clicks and downloads, answers items picked in the app's own context
 * menu, and learns when the find dialog closes; navigation itself is left to the base class, which
 * calls doLoadUrl.
 */
@SuppressWarnings("deprecation")
public class MxWebClientView extends MxBrowserClientView implements OnLongClickListener, DownloadListener,
        MxContextMenuListener, OnDialogDismissListener {

    public static final String LOG_TAG = "MxWebClientView";

    private static final String WEBVIEW_CACHE_PIC = "/sdcard/MxBrowser/Temp/cachepic.jpg";

    /**
     * Static and shared by every instance: the first constructor call creates it, and each client
     * view obtains and releases its WebView through it, keyed by its group id.
     */
    private static WebViewPool mWebViewManager = null;

    /**
     * Filled lazily by checkWebView and set to null by destory; most methods test it for null, but
     * stopLoading and onLongClick dereference it directly, so they need a WebView to exist.
     */
    protected MxWebView mWv = null;

    /**
     * Built once in the constructor and installed by setupWebViewListener;
     * openCurrentFocusImageLink swaps in a temporary client, and both that client and
     * RESET_WEBVIEW_CLIENT put this one back.
     */
    WebViewClient mWebViewClient = null;

    /**
     * Delayed message that reinstalls mWebViewClient three seconds after a simulated tap, covering
     * the case where the temporary client sees no navigation.
     */
    private static final int RESET_WEBVIEW_CLIENT = 105;

    WebChromeClient mChromeClient = null;

    /**
     * Set true in onPageStarted and false in onPageFinished; while true, shouldOverrideUrlLoading
     * lets http URLs load in place instead of offering them to the listener.
     */
    private boolean mIsRedirect = true;

    /**
     * Reset on page start and set once a title arrives; until then http navigations also load in
     * place, even after the page has finished.
     */
    private boolean mReceiveTitle = false;

    /**
     * Set on each page start; onPageFinished clears it on phones when it schedules the single
     * snapshot update for that load.
     */
    private boolean mNeedUpdateSnapshot = false;

    /**
     * Copy of the latest touch event, kept only on KitKat and newer; openCurrentFocusImageLink
     * replays its coordinates as a synthetic tap.
     */
    private MotionEvent lastTouchME;

    protected FrameLayout mContentView;

    /**
     * The full-screen view handed over by onShowCustomView; while non-null, a second custom view
     * is refused and setFullscreen changes its flags instead of mContentView's.
     */
    private View mCustomView;

    /**
     * Black container placed in the window's decor view while a custom view shows;
     * getFullScreenHolder creates it and hideCustomView drops it.
     */
    protected FrameLayout mFullscreenContainer;

    /**
     * Callback of the current custom view; hideCustomView calls it so the WebView learns the view
     * is gone.
     */
    WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * Single-file upload callback; onClientViewResult answers it once and then clears it.
     */
    ValueCallback<Uri> mUploadMessage;

    /**
     * Shared match-parent params, used both for the custom view inside its container and for the
     * container inside the decor view.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * True while a custom view is on screen; onPause hides the view when this is set.
     */
    private boolean mIsVideoViewOnSurface;

    private CharSequence mHttpAuthDialogTitle;

    private HttpAuthHandler mHttpAuthHandler;

    private String mHttpAuthHost, mHttpAuthRealm;

    /**
     * View, error and handler of the SSL error being inspected; kept so the error certificate
     * dialog can be rebuilt after a configuration change and so page info opened from it can
     * return to it.
     */
    private WebView mSSLCertificateOnErrorView;

    private SslError mSSLCertificateOnErrorError;

    private SslErrorHandler mSSLCertificateOnErrorHandler;

    /**
     * A non-null field means that dialog is showing; onConfigurationChanged dismisses and
     * recreates each one that is set, and each dialog's buttons and cancel handler clear its
     * field.
     */
    private MxAlertDialog mPageInfoDialog, mHttpAuthDialog, mSSLCertificateOnErrorDialog, mSSLCertificateDialog;

    /**
     * Records whether page info was opened from the SSL error certificate dialog, so a rebuilt
     * page info dialog still returns there.
     */
    private boolean mPageInfoFromShowSSLCertificateOnError;

    /**
     * 查找
     */
    private WebFindDialog mWebFindDialog;

    /**
     * Menu being shown, stored when it is built and cleared when an item is picked;
     * onConfigurationChanged dismisses it if it is still up.
     */
    private MxContextMenu mContextMenu;

    /**
     * Output file of the last camera capture; onClientViewResult falls back to this path when the
     * result carries no data URI.
     */
    private String mCameraFilePath;

    /**
     * Orientation the activity requested before a custom view forced landscape; hideCustomView
     * restores it.
     */
    private int mOriginalOrientation;

    /**
     * True from searchInPage until the find dialog reports its dismissal through onDialogDismiss;
     * onConfigurationChanged reads it.
     */
    private boolean mWebFindDialogIsShow;

    private static final String WEBVIEW_DEBUG_LOGTAG = "MxWebViewDebug";

    /**
     * The what value of messages built by openCurrentFocusLink and openCurrentFocusImageLink;
     * their arg1 holds the menu command id that picks the action on the returned link.
     */
    private static final int FOCUS_NODE_HREF = 102;

    private static final String HTTP_PREFIX = "http://";

    /**
     * Built without a looper argument, so it runs on the looper of the thread that constructs this
     * view; it receives the WebView's asynchronous focus-node results and the delayed client
     * reset.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESET_WEBVIEW_CLIENT:
                    if (mWv != null)
                        mWv.setWebViewClient(mWebViewClient);
                    break;

                // Expects a Boolean in obj and shows the success snackbar when it is true, the
                // failure snackbar otherwise.
                case 1000:
                    boolean isAdd = (Boolean) msg.obj;
                    if (isAdd)
                        SnackbarManager.getInstance().showTextResource(R.string.collect_save_success_message);
                    else
                        SnackbarManager.getInstance().showTextResource(R.string.collect_save_failure_message);
                    break;

                // The WebView fills the message's data bundle, including url and title entries,
                // before sending it; a missing or empty url ends the case with no action.
                case FOCUS_NODE_HREF:
                    String url = (String) msg.getData().get("url");
                    LogUtils.warn(LOG_TAG, "url=" + url);
                    if (url == null || url.length() == 0)
                        break;
                    else {
                        // arg1 is the command id captured when the message was built; ids other
                        // than these four do nothing here.
                        switch (msg.arg1) {
                            case R.id.open_newtab_context_menu_id:
                                if (!TextUtils.isEmpty(url))
                                    openNewUrl(url, true);
                                break;

                            // Same as the case above, except that openNewUrl receives an extra
                            // false argument.
                            case R.id.open_newtab_background_context_menu_id:
                                if (!TextUtils.isEmpty(url))
                                    openNewUrl(url, true, false);
                                break;

                            case R.id.copy_link_context_menu_id:
                                AppUtils.copyToClipboard(getContext(), url);
                                SnackbarManager.getInstance().showTextResource(R.string.copied_to_clipboard);
                                break;
                            // Copies the data's title entry rather than the url.
                            case R.id.copy_text_context_menu_id:
                                String text = (String) msg.getData().get("title");
                                AppUtils.copyToClipboard(getContext(), text);
                                SnackbarManager.getInstance().showTextResource(R.string.copied_to_clipboard);
                        }
                    }
                    break;
                default:
            }
        }

    };

    /**
     * Only builds the two WebView callback objects and registers on the bus; the WebView itself
     * comes later through checkWebView. destory undoes the bus registration.
     */
    public MxWebClientView(MxFragment fragment, ClientViewListener listener) {
        super(fragment, listener, 30);
        if (mWebViewManager == null)
            mWebViewManager = new WebViewPool();
        initClientViewListener();
        BusProvider.getInstance().register(this);
    }

    private void initClientViewListener() {
        createWebViewClientIml();
        createWebChromeClientIml();
    }

    /**
     * Protected so a subclass can supply its own client; whatever is assigned here is what
     * setupWebViewListener installs on each WebView.
     */
    protected void createWebViewClientIml() {
        this.mWebViewClient = new ClientWebViewClient();
    }

    /**
     * Overridable in the same way as createWebViewClientIml; the result becomes the chrome client
     * of each WebView.
     */
    protected void createWebChromeClientIml() {
        this.mChromeClient = new MxWebChromeClient();
    }

    /**
     * Creates the WebView on demand, so this returns null only while no activity is attached.
     */
    public WebView getWebView() {
        checkWebView();
        return mWv;
    }

    /**
     * Runs for each WebView obtained from the pool, so that page, chrome, long-click and download
     * events from it all reach this view.
     */
    private void setupWebViewListener(WebView webview) {
        LogUtils.warn("clientView", "clientview:" + toString() + "webview:" + webview.toString());
        webview.setWebViewClient(mWebViewClient);
        webview.setWebChromeClient(mChromeClient);
        webview.setOnLongClickListener(this);
        webview.setDownloadListener(this);
    }

    /**
     * Views are removed before the WebView goes back to the pool, so the pool receives it without
     * this layout as its parent; mWv is then nulled so later calls here stop using it.
     */
    public void destory() {
        super.destory();
        WebViewGroupManager.getInstance().removeWebsite(getGroupId());
        removeAllViews();
        this.mWebViewManager.release(getGroupId(), this.mWv);
        this.mWv = null;
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Falls back to the bundled earth drawable when there is no WebView or it has no favicon, so
     * both cases yield a bitmap.
     */
    public Bitmap getFavicon() {
        Bitmap iconbitmap = null;
        if (this.mWv != null) {
            Bitmap temp = this.mWv.getFavicon();
            if (temp != null)
                iconbitmap = temp;
        }
        if (iconbitmap == null) {
            BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.max_browse_title_icon_earth);
            iconbitmap = d.getBitmap();
        }
        return iconbitmap;
    }

    /**
     * Strips unsupported characters from the WebView's title; returns null when no WebView exists.
     */
    public String getTitle() {
        return (this.mWv != null) ? ActivityUtils.stripUnsupportedChars(this.mWv.getTitle()) : null;
    }

    public String getUrl() {
        return super.getUrl();
    }

    /**
     * Obtains a WebView from the shared pool for this group the first time it is needed, restarts
     * its timers and wires the listeners; while no activity is attached it does nothing and mWv
     * stays null.
     */
    private void checkWebView() {
        if (this.mWv == null && this.mActivity != null) {
            LogUtils.warn("test", "============== create new webview in group" + getGroupId() + "==========");
            this.mWv = (MxWebView) this.mWebViewManager.obtain(getGroupId(), getActivity());
            this.mWv.resumeTimers();
            setupWebViewListener(this.mWv);
        }
    }

    @Override
    public void onActive() {
        LogUtils.warn(LOG_TAG, "onActive");
        checkWebView();
        // Clears this layout, then detaches the WebView from any other parent, because addView
        // throws when the child already has one; failures during the detach are only logged.
        removeAllViews();
        try {
            ViewGroup webParent = (ViewGroup) mWv.getParent();
            if (webParent != null)
                webParent.removeView(mWv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugUtils.enableWebDebugging(this.mWv);

        ViewUtils.prepareView(this.mWv);

        // Both the WebView and this layout take the skin's background color, so blank areas during
        // loading match the app.
        mWv.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        this.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        addView(mWv);

        // The WebView is resumed before the base class runs its own activation.
        onResume();
        super.onActive();
    }

    @Override
    public void onDeActive() {
        // Failures while clearing children are caught so the pause below still runs.
        try {
            removeAllViews();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.warn(LOG_TAG, "onDeActive");
        if (this.mWv != null) {
            this.onPause();
            this.removeView(mWv);
        }
    }

    /**
     * A custom view still on screen is hidden first; hideCustomView only acts while this view is
     * active. The WebView is then paused and guide overlays are dismissed.
     */
    public void onPause() {
        LogUtils.warn(LOG_TAG, "onWebPause");
        super.onPause();
        if (this.mIsVideoViewOnSurface) {
            hideCustomView();
        }
        if (this.mWv != null) {
            LogUtils.error("MxWebClientView", "onWebPause" + this.mWv.hashCode());
            this.mWv.onPause();
        }
        GuideManager.getInstance().dismissWebInnerPages();
    }

    /**
     * WebView.resumeTimers is process-wide, so resuming this tab also restarts JavaScript timers
     * paused for any other WebView.
     */
    public void onResume() {
        LogUtils.warn(LOG_TAG, "onWebResume");
        super.onResume();
        if (this.mWv != null) {
            LogUtils.error("MxWebClientView", "onWebResume2" + this.mWv.hashCode());
            this.mWv.onResume();
            this.mWv.resumeTimers();
        }
        super.onResume();
    }

    public void afterActive() {
        super.afterActive();
    }

    /**
     * True when either the base class or the WebView's own history can step back.
     */
    public boolean canGoBack() {
        return (super.canGoBack()) || (this.mWv != null && this.mWv.canGoBack());
    }

    public boolean canForward() {
        return (super.canForward()) || (this.mWv != null && this.mWv.canGoForward());
    }

    /**
     * The WebView's history is tried first; the base class steps back only when the WebView
     * cannot, and only while this view is active.
     */
    public void goBack() {
        if (this.mWv != null && this.mWv.canGoBack()) {
            this.mWv.goBack();
        }
        else if (this.isActive())
            super.goBack();
    }

    public void goForward() {
        if (this.mWv != null && this.mWv.canGoForward()) {
            this.mWv.goForward();
        }
        else
            if (this.isActive())
                super.goForward();
    }

    @Override
    protected void doLoadUrl(String url) {
        // Ensures a WebView exists before loading; getLoadUrl returns the URL unchanged.
        checkWebView();
        LogUtils.warn(LOG_TAG, "doLoadUrl:" + url);
        this.mWv.loadUrl(getLoadUrl(url));
    }

    private String getLoadUrl(String url) {
        LogUtils.warn("clientView", "load url: " + url);
        return url;
    }

    /**
     * Picks what to reload: the current URL, else the original URL, else mUrl from the last page
     * start. Example: a WebView that has reported no URL yet gets loadUrl(mUrl) instead of
     * reload().
     */
    public void reload() {
        if (mWv != null) {
            String url = mWv.getUrl();
            if (TextUtils.isEmpty(url))
                url = mWv.getOriginalUrl();
            LogUtils.warn(LOG_TAG, "reload url =" + url);
            if (TextUtils.isEmpty(url))
                mWv.loadUrl(mUrl);
            else
                mWv.reload();
        }
        else {
            LogUtils.debug(LOG_TAG, "WebView is null");
        }
    }

    /**
     * Reports the load as finished immediately, so listeners stop showing progress; a WebView must
     * already exist.
     */
    public void stopLoading() {
        this.mWv.stopLoading();
        this.notifyLoadFinish();
    }

    @Override
    public void onDialogDismiss() {
        mWebFindDialogIsShow = false;
    }

    /**
     * Carries the WebView hit test from getContextMenuInfo to onCreateMxContextMenu and
     * onMxMenuItemClick; the private constructor means only this outer class creates it.
     */
    public static class HitTestContextMenuInfo implements ContextMenuInfo {

        public HitTestResult hitTestResult;

        private HitTestContextMenuInfo() {
        }

    }

    @Override
    protected ContextMenuInfo getContextMenuInfo() {
        LogUtils.verbose("MxWeClientbView", "getContextMenuInfo();");
        HitTestContextMenuInfo hitTestMenuInfo = null;
        if (this.mWv != null) {
            hitTestMenuInfo = new HitTestContextMenuInfo();
            HitTestResult hittestResult = this.mWv.getHitTestResult();
            hitTestMenuInfo.hitTestResult = hittestResult;
            if (hittestResult != null) {
                LogUtils.info(LOG_TAG, "HitTestResult.Type=" + hittestResult.getType() + "\n" + "HitTestResult.Extra=" + hittestResult.getExtra());
            }
        }
        return hitTestMenuInfo;
    }

    /**
     * Inflates menu entries from the hit type; a null hit test returns true with an empty menu.
     * The menu is kept in mContextMenu so a configuration change can dismiss it.
     */
    public boolean onCreateMxContextMenu(MxContextMenu menu, View view, ContextMenuInfo menuInfo) {
        mContextMenu = menu;
        MxMenuInflater inflater = new MxMenuInflater(getActivity());
        LogUtils.info(LOG_TAG, view.toString());
        boolean isOnCreateContextMenu = true;
        HitTestContextMenuInfo info = (HitTestContextMenuInfo) menuInfo;
        HitTestResult result = info.hitTestResult;
        if (result == null)
            return isOnCreateContextMenu;

        // An image link gets link entries and then image entries. Every type not listed, including
        // unknown, gets the blank-page menu.
        switch (result.getType()) {
            case HitTestResult.IMAGE_TYPE:
                inflater.inflate(R.xml.browser_contextmenu_image, menu);
                break;

            case HitTestResult.PHONE_TYPE:
            case HitTestResult.EMAIL_TYPE:
            case HitTestResult.SRC_ANCHOR_TYPE:
                inflater.inflate(R.xml.browser_contextmenu_link, menu);
                break;
            // No entries for text fields; the return is false on Jelly Bean and newer and true on
            // older versions.
            case HitTestResult.EDIT_TEXT_TYPE:
                isOnCreateContextMenu = (!(AppEnvironment.SDK_VER >= Build.VERSION_CODES.JELLY_BEAN));
                break;
            case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                inflater.inflate(R.xml.browser_contextmenu_link, menu);
                inflater.inflate(R.xml.browser_contextmenu_image, menu);
                break;
            default:
                inflater.inflate(R.xml.browser_contextmenu_blank, menu);
                break;
        }

        return isOnCreateContextMenu;
    }

    @Override
    public boolean handleCommand(int command, View view) {
        boolean isCommandHandled = true;
        switch (command) {
            case R.string.menu_find:
                searchInPage("", true);
                 FlurryAnalytics.logEvent("web_menu_find");
                break;
            default:
                isCommandHandled = false;
                break;
        }
        return isCommandHandled;
    }

    /**
     * mContextMenu is cleared first because picking an item ends the menu. Image commands use the
     * hit test's extra directly, while link commands fetch the link asynchronously.
     */
    public void onMxMenuItemClick(MxMenuItem menuItem, ContextMenuInfo menuInfo) {
        Map<String, String> eventMap = new HashMap<String, String>();
        mContextMenu = null;
        HitTestContextMenuInfo hitTestContextMenuInfo = (HitTestContextMenuInfo) menuInfo;
        HitTestResult result = (hitTestContextMenuInfo != null) ? hitTestContextMenuInfo.hitTestResult : null;
        // A missing info or hit test leaves imageUrl null, and the image cases then do nothing
        // because of their emptiness checks.
        String imageUrl = (result == null) ? null : result.getExtra();

        switch (menuItem.getCommandId()) {

            // Both link commands, and the copy command below, need the link URL, which arrives
            // later through requestFocusNodeHref and mHandler.
            case R.id.open_newtab_context_menu_id:
            case R.id.open_newtab_background_context_menu_id:
                openCurrentFocusLink(menuItem);
                break;

            case R.id.copy_link_context_menu_id:
                openCurrentFocusLink(menuItem);
                break;

            case R.id.menu_tab_page_search:
                searchInPage(null, true);
                break;

            case R.id.menu_tab_page_share:
                break;

            case R.id.download_image_context_menu_id:
                if (!TextUtils.isEmpty(imageUrl)) {
                    downloadImage(imageUrl);
                }
                break;

            case R.id.collect_image_context_menu_id:
                if (!TextUtils.isEmpty(imageUrl))
                    collectImage(imageUrl);
                break;

            case R.id.view_image_context_menu_id:
                if (!TextUtils.isEmpty(imageUrl))
                    openNewUrl(imageUrl);
                break;

            case R.id.share_image_context_menu_id:
                if (!TextUtils.isEmpty(imageUrl)) {
                    AppUtils.shareFormattedText(getContext(), getTitle(), imageUrl ,getContext().getResources().getString(R.string.app_name));
                }
                break;

            // Commands not listed are dispatched by hit type: image-anchor hits go through the
            // simulated tap path, other non-image, non-unknown hits through requestFocusNodeHref;
            // mHandler then acts only on its four command ids.
            default:
                eventMap.put("url", imageUrl);
                eventMap.put("from", getContext().getString(R.string.share_from));
                if (result.getType() == HitTestResult.UNKNOWN_TYPE) {
                    eventMap.put("url", this.mWv.getUrl());
                    eventMap.put("title", this.mWv.getTitle());
                }
                else
                    if (result.getType() == HitTestResult.IMAGE_TYPE
                            || result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        if (exprotImageElement(imageUrl)) {
                            eventMap.put("imagepath", WEBVIEW_CACHE_PIC);
                        }
                            if (result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                openCurrentFocusImageLink(menuItem);
                            }
                    }
                    else {
                        openCurrentFocusLink(menuItem);
                    }
                break;
        }
    }

    /**
     * The message's what is FOCUS_NODE_HREF and arg1 is the command id; the WebView fills its data
     * and sends it to mHandler.
     */
    private void openCurrentFocusLink(MxMenuItem menuItem) {
        Map<String, WebView> imageItem = new HashMap<String, WebView>();
        imageItem.put("webview", this.mWv);
        Message message = mHandler.obtainMessage(FOCUS_NODE_HREF, menuItem.getCommandId(), 0, imageItem);
        mWv.requestFocusNodeHref(message);
    }

    /**
     * On KitKat and newer the link is found by replaying a tap at the last touch position and
     * capturing the URL it navigates to; older versions ask the WebView for the focused node's
     * href.
     */
    private void openCurrentFocusImageLink(final MxMenuItem menuItem) {
        Map<String, WebView> imageItem = new HashMap<String, WebView>();
        imageItem.put("webview", this.mWv);
        final Message message = mHandler.obtainMessage(FOCUS_NODE_HREF, menuItem.getCommandId(), 0, imageItem);
        if (AppEnvironment.SDK_VER >= Build.VERSION_CODES.KITKAT) {
            // A throwaway client takes the first navigation the tap triggers, forwards its URL in
            // the message, reinstalls the normal client and returns true so the WebView does not
            // load it.
            mWv.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    message.setData(bundle);
                    message.sendToTarget();
                    view.setWebViewClient(mWebViewClient);
                    return true;
                }
            });
            // Simulate a tap at the last touch position so the link URL reaches shouldOverrideUrlLoading
            long downTime = System.currentTimeMillis();
            long eventTime = downTime;
            MotionEvent event = lastTouchME;
            MotionEvent evDown = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, event.getX(), event.getY(), event.getMetaState());
            mWv.dispatchTouchEvent(evDown);
            // The up event keeps the down event's position and is stamped 500 ms after it.
            eventTime = downTime + 500;
            MotionEvent evUp = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, event.getX(), event.getY(), event.getMetaState());
            mWv.dispatchTouchEvent(evUp);
            // Fallback for a tap that triggers no navigation: the normal client is reinstalled
            // three seconds later.
            mHandler.sendEmptyMessageDelayed(RESET_WEBVIEW_CLIENT, 3000);
        }
        else {
            mWv.requestFocusNodeHref(message);
        }
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // obtainNoHistory makes a copy, because the framework may recycle the event after dispatch
        // while the copy must outlive it.
        if (AppEnvironment.SDK_VER >= Build.VERSION_CODES.KITKAT)
            lastTouchME = MotionEvent.obtainNoHistory(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Null text becomes empty, and a new find dialog is built on each call. This view is the
     * dismiss listener, so onDialogDismiss resets mWebFindDialogIsShow.
     */
    private void searchInPage(String text, boolean directFocus) {
        if (text == null) {
            text = "";
        }
        mWebFindDialog = new WebFindDialog(getActivity(), directFocus);
        mWebFindDialog.setWebView(mWv);
        mWebFindDialog.showWithText(text);
        // Before Jelly Bean the WebView's setFindIsUp is invoked by reflection, because that
        // method is not public there.
        if (AppEnvironment.SDK_VER < Build.VERSION_CODES.JELLY_BEAN)
            Reflect.wrap(this.mWv).invoke("setFindIsUp", true);
        mWebFindDialogIsShow = true;
        this.mWebFindDialog.setDismissListener(this);
    }

    private boolean exprotImageElement(String url) {
        return false;
    }

    /**
     * The default name is the page title plus the URL's extension, cut at the first "/", "?" or
     * "%2f". Example: an extension text of "jpg?w=100" becomes "jpg", so a title "Cats" gives
     * "Cats.jpg"; slashes are then stripped from the resolved name.
     */
    private void downloadImage(String url) {
        LogUtils.warn(LOG_TAG, "downloadWebImage extra=" + url);
        String fileName = FileUtils.getExtension(url).split("/|\\?|%2f")[0];
        String name = FileNameResolver.getInstance().resolveFileName(url, null, null, getTitle() + "." + fileName);
        if (name != null)
            name = name.replaceAll("/", "");
        DownloadInfo builder = new DownloadInfo.Builder().setUrl(url).setFileName(name).build();
        DownloadConfirmFragment downloadConfirmDialog = new DownloadConfirmFragment();
        downloadConfirmDialog.setDownloadInfo(builder);
        // The confirm dialog owns the download from here; the activity must be a FragmentActivity
        // for the cast to succeed.
        downloadConfirmDialog.showDialog(((FragmentActivity) getActivity()).getSupportFragmentManager(), "downlaod_confirm");
    }

    private boolean viewImage(String url) {
        boolean isIntent = true;
        if (exprotImageElement(url)) {
            File file = new File(WEBVIEW_CACHE_PIC);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            getContext().startActivity(intent);
        }
        else {
            isIntent = false;
        }
        return isIntent;
    }

    private boolean collectImage(String imageUrl) {
        LogUtils.info(LOG_TAG, "collectImage:" + imageUrl);
        boolean isCollect = true;
        if (exprotImageElement(imageUrl)) {
            isCollect = false;
        }
        else {
            // Packs the image URL and the page URL and title into a bundle for the collect
            // selection dialog.
            Bundle bundle = new Bundle();
            bundle.putInt("key_collect_type", 6);
            bundle.putString("key_image_url", imageUrl);
            bundle.putString("web_url", getUrl());
            bundle.putString("web_title", getTitle());
            CollectDialogHelper.showSelectDialog((FragmentActivity) getActivity(), bundle);
        }
        return isCollect;
    }

    /**
     * Shows the app context menu only for link, image, phone, email and geo hits and returns true;
     * other hit types return false, leaving the long press to the WebView's own handling.
     */
    public boolean onLongClick(View view) {
        boolean longClickHandled = false;
        switch (mWv.getHitTestResult().getType()) {
            case HitTestResult.ANCHOR_TYPE:
            case HitTestResult.EMAIL_TYPE:
            case HitTestResult.GEO_TYPE:
            case HitTestResult.IMAGE_ANCHOR_TYPE:
            case HitTestResult.IMAGE_TYPE:
            case HitTestResult.PHONE_TYPE:
            case HitTestResult.SRC_ANCHOR_TYPE:
            case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                showContextMenu();
                longClickHandled = true;
        }
        return longClickHandled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With volume scrolling enabled and a WebView present, volume up and down move one page
        // and consume the key. Example: volume down calls pageDown(false), which scrolls one page
        // rather than to the bottom; any other key goes to super.
        boolean quickScrollByVolume = BrowserSettings.getInstance().quickScrollByVolume;
        boolean isKeyDownHandled = (quickScrollByVolume) && (mWv != null);
        if (isKeyDownHandled) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                LogUtils.warn(LOG_TAG, "Volume PangUp  is " + mWv.pageUp(false));
                return isKeyDownHandled;
            }
            else
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    LogUtils.warn(LOG_TAG, "Volume PangDown  is " + mWv.pageDown(false));
                    return isKeyDownHandled;
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The handler, title, host and realm are stored so onConfigurationChanged can rebuild this dialog. OK,
     * cancel and back each answer the handler once and then clear all three fields.
     */
    private void showHttpAuthentication(final HttpAuthHandler handler, final String host, final String realm,
            String title, String username, String password, int autoFocusViewId) {
        Context context = this.getContext();
        final View v = View.inflate(context, R.layout.http_authentication, null);

        final EditText usernameEdit = (EditText) v.findViewById(R.id.username_edit);
        final EditText passwordEdit = (EditText) v.findViewById(R.id.password_edit);
        if (username != null) {
            usernameEdit.setText(username);
        }
        if (password != null) {
            passwordEdit.setText(password);
        }

        // Default title when none is passed in. Example: host "example.com" and realm "Admin"
        // give: example.com : "Admin".
        if (title == null) {
            title = host + " : \"" + realm + "\"";
        }
        mHttpAuthDialogTitle = title;

        mHttpAuthHandler = handler;
        mHttpAuthHost = host;
        mHttpAuthRealm = realm;

        MxAlertDialog dialog = new MxAlertDialog.Builder(context).setActivityWidth((Activity) context).setTitle(title).setView(v)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String username = usernameEdit.getText().toString();
                        String password = passwordEdit.getText().toString();
                        if (mWv != null) {
                            // The credentials are saved in the WebView, so
                            // onReceivedHttpAuthRequest can reuse them for the same host and realm
                            // without asking again.
                            mWv.setHttpAuthUsernamePassword(host, realm, username, password);
                        }
                        handler.proceed(username, password);
                        mHttpAuthDialog = null;
                        mHttpAuthHandler = null;
                        mHttpAuthDialogTitle = null;
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.cancel();
                        mHttpAuthDialog = null;
                        mHttpAuthHandler = null;
                        mHttpAuthDialogTitle = null;
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                        mHttpAuthDialog = null;
                        mHttpAuthHandler = null;
                        mHttpAuthDialogTitle = null;
                    }
                }).create();

        // Asks for the soft keyboard as the dialog opens, since the dialog exists to collect typed
        // credentials.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
        // A non-zero id comes from a rebuild after a configuration change and restores focus to
        // the field that had it; otherwise the username field takes focus.
        if (autoFocusViewId != 0) {
            dialog.findViewById(autoFocusViewId).requestFocus();
        }
        else {
            usernameEdit.requestFocus();
        }
        // Assigned only after show, so a non-null value means this dialog is on screen.
        mHttpAuthDialog = dialog;
    }

    /**
     * Lists the certificate's subject, issuer, dates and one warning row per SSL error flag. A
     * null certificate returns with no dialog; the view, handler and error are stored only after
     * that check.
     */
    private void showSSLCertificateOnError(final WebView view, final SslErrorHandler handler, final SslError error) {
        View certificateView = inflateCertificateView(error.getCertificate());
        if (certificateView == null) {
            return;
        }

        LayoutInflater factory = LayoutInflater.from(getContext());

        LinearLayout placeholder = (LinearLayout) certificateView.findViewById(R.id.placeholder);

        // Each error flag that is set adds a warning row to the placeholder, using the same layout
        // with its own message.
        if (error.hasError(SslError.SSL_UNTRUSTED)) {
            LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, placeholder);
            TextView warningTextView = (TextView) ll.findViewById(R.id.warning);
            warningTextView.setText(R.string.ssl_untrusted);
        }

        if (error.hasError(SslError.SSL_IDMISMATCH)) {
            LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, placeholder);
            TextView warningTextView = (TextView) ll.findViewById(R.id.warning);
            warningTextView.setText(R.string.ssl_mismatch);
        }

        if (error.hasError(SslError.SSL_EXPIRED)) {
            LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, placeholder);
            TextView warningTextView = (TextView) ll.findViewById(R.id.warning);
            warningTextView.setText(R.string.ssl_expired);
        }

        if (error.hasError(SslError.SSL_NOTYETVALID)) {
            LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, placeholder);
            TextView warningTextView = (TextView) ll.findViewById(R.id.warning);
            warningTextView.setText(R.string.ssl_not_yet_valid);
        }

        // Stored for rebuilding after a configuration change and for the page info dialog to come
        // back here.
        mSSLCertificateOnErrorHandler = handler;
        mSSLCertificateOnErrorView = view;
        mSSLCertificateOnErrorError = error;

        mSSLCertificateOnErrorDialog = new MxAlertDialog.Builder(getContext()).setActivityWidth((Activity) getContext())
                .setTitle(R.string.ssl_certificate).setView(certificateView)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    // Clears the stored state before passing back to onReceivedSslError, which
                    // builds a fresh security warning for the same view, handler and error.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSSLCertificateOnErrorDialog = null;
                        mSSLCertificateOnErrorView = null;
                        mSSLCertificateOnErrorHandler = null;
                        mSSLCertificateOnErrorError = null;
                        mWebViewClient.onReceivedSslError(view, handler, error);
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.page_info_view, new DialogInterface.OnClickListener() {
                    // Leaves the stored view, handler and error in place, so the page info dialog
                    // can reopen this one.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSSLCertificateOnErrorDialog = null;
                        showPageInfo(true);
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mSSLCertificateOnErrorDialog = null;
                        mSSLCertificateOnErrorView = null;
                        mSSLCertificateOnErrorHandler = null;
                        mSSLCertificateOnErrorError = null;
                        // Back, like OK, returns to the security warning, which answers the handler.
                        mWebViewClient.onReceivedSslError(view, handler, error);
                    }
                }).create();
        mSSLCertificateOnErrorDialog.show();
    }

    /**
     * Shows the page URL and title, each shown as empty when null. When opened from the SSL error
     * dialog, closing it in any way returns to that dialog.
     */
    private void showPageInfo(final boolean fromShowSSLCertificateOnError) {
        LayoutInflater factory = LayoutInflater.from(getContext());

        final View pageInfoView = factory.inflate(R.layout.page_properties, null);

        WebView view = mWv;

        final String url = this.getUrl();
        final String title = this.getTitle();

        ((TextView) pageInfoView.findViewById(R.id.page_url)).setText(url != null ? url : "");
        ((TextView) pageInfoView.findViewById(R.id.page_title)).setText(title != null ? title : "");

        // Saved so onConfigurationChanged rebuilds page info with the same return path.
        mPageInfoFromShowSSLCertificateOnError = fromShowSSLCertificateOnError;
        MxAlertDialog.Builder alertDialogBuilder = new MxAlertDialog.Builder(getContext()).setActivityWidth((Activity) getContext())
                .setTitle(R.string.page_info_dialog_title).setView(pageInfoView)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mPageInfoDialog = null;
                        if (fromShowSSLCertificateOnError) {
                            showSSLCertificateOnError(mSSLCertificateOnErrorView, mSSLCertificateOnErrorHandler,
                                    mSSLCertificateOnErrorError);
                        }
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mPageInfoDialog = null;
                        if (fromShowSSLCertificateOnError) {
                            showSSLCertificateOnError(mSSLCertificateOnErrorView, mSSLCertificateOnErrorHandler,
                                    mSSLCertificateOnErrorError);
                        }
                        dialog.dismiss();
                    }
                });
        // The certificate button appears when coming from an SSL error or when the loaded page has
        // a certificate; from an error it goes back to the error dialog, otherwise to the valid
        // certificate dialog.
        if (fromShowSSLCertificateOnError || (view != null && view.getCertificate() != null)) {
            alertDialogBuilder.setNeutralButton(R.string.view_certificate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mPageInfoDialog = null;
                    if (fromShowSSLCertificateOnError) {
                        showSSLCertificateOnError(mSSLCertificateOnErrorView, mSSLCertificateOnErrorHandler,
                                mSSLCertificateOnErrorError);
                    }
                    else {
                        if (mWv.getCertificate() != null) {
                            showSSLCertificate();
                        }
                    }
                    dialog.dismiss();
                }
            });
        }
        final MxAlertDialog dialog = alertDialogBuilder.create();
        // The copy button puts the URL, or an empty string, on the clipboard and closes the dialog
        // without returning to any SSL dialog.
        pageInfoView.findViewById(R.id.page_url_copy_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPageInfoDialog = null;
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(url != null ? url : "");

                dialog.dismiss();
            }
        });
        dialog.show();
        // Assigned after show, like the other dialog fields.
        mPageInfoDialog = dialog;
    }

    /**
     * Shows the loaded page's certificate with a single success row; it returns silently when
     * there is no WebView or no certificate.
     */
    private void showSSLCertificate() {
        final WebView view = mWv;
        if (view == null) {
            return;
        }

        View certificateView = inflateCertificateView(mWv.getCertificate());
        if (certificateView == null) {
            return;
        }

        LayoutInflater factory = LayoutInflater.from(getContext());

        LinearLayout placeholder = (LinearLayout) certificateView.findViewById(R.id.placeholder);

        LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_success, placeholder);
        TextView successTextView = (TextView) ll.findViewById(R.id.success);
        successTextView.setText(R.string.ssl_certificate_is_valid);

        mSSLCertificateDialog = new MxAlertDialog.Builder(getContext()).setActivityWidth((Activity) getContext())
                .setTitle(R.string.ssl_certificate).setView(certificateView)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    // Closing the certificate dialog by OK or back reopens page info in its
                    // non-error form.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSSLCertificateDialog = null;
                        showPageInfo(false);
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mSSLCertificateDialog = null;
                        showPageInfo(false);
                    }
                }).create();
        mSSLCertificateDialog.show();
    }

    /**
     * Fills the certificate layout from the subject and issuer names and both validity dates. A
     * null certificate gives null, and the callers then show nothing.
     */
    private View inflateCertificateView(SslCertificate certificate) {
        if (certificate == null) {
            return null;
        }

        LayoutInflater factory = LayoutInflater.from(getContext());

        View certificateView = factory.inflate(R.layout.ssl_certificate, null);

        // issued to
        SslCertificate.DName issuedTo = certificate.getIssuedTo();
        if (issuedTo != null) {
            ((TextView) certificateView.findViewById(R.id.to_common)).setText(issuedTo.getCName());
            ((TextView) certificateView.findViewById(R.id.to_org)).setText(issuedTo.getOName());
            ((TextView) certificateView.findViewById(R.id.to_org_unit)).setText(issuedTo.getUName());
        }

        // issued by
        SslCertificate.DName issuedBy = certificate.getIssuedBy();
        if (issuedBy != null) {
            ((TextView) certificateView.findViewById(R.id.by_common)).setText(issuedBy.getCName());
            ((TextView) certificateView.findViewById(R.id.by_org)).setText(issuedBy.getOName());
            ((TextView) certificateView.findViewById(R.id.by_org_unit)).setText(issuedBy.getUName());
        }

        // issued on
        String issuedOn = reformatCertificateDate(certificate.getValidNotBefore());
        ((TextView) certificateView.findViewById(R.id.issued_on)).setText(issuedOn);

        // expires on
        String expiresOn = reformatCertificateDate(certificate.getValidNotAfter());
        ((TextView) certificateView.findViewById(R.id.expires_on)).setText(expiresOn);

        return certificateView;
    }

    /**
     * Parses with the default short date-time format and reformats with the device's date format.
     * A string that fails to parse is returned unchanged, and a null date gives an empty string.
     */
    private String reformatCertificateDate(String certificateDate) {
        String reformattedDate = null;
        if (certificateDate != null) {
            Date result = null;
            try {
                result = DateFormat.getInstance().parse(certificateDate);
            } catch (ParseException e) {
            }
            if (result != null) {
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
                reformattedDate = dateFormat.format(result);
            }
        }
        return (reformattedDate != null) ? reformattedDate : (certificateDate != null) ? certificateDate : "";
    }

    /**
     * Each dialog still open is dismissed and rebuilt from its stored fields so it is laid out for
     * the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPageInfoDialog != null) {
            mPageInfoDialog.dismiss();
            showPageInfo(mPageInfoFromShowSSLCertificateOnError);
        }
        if (mSSLCertificateDialog != null) {
            mSSLCertificateDialog.dismiss();
            showSSLCertificate();
        }
        if (mSSLCertificateOnErrorDialog != null) {
            mSSLCertificateOnErrorDialog.dismiss();
            showSSLCertificateOnError(mSSLCertificateOnErrorView, mSSLCertificateOnErrorHandler,
                    mSSLCertificateOnErrorError);
        }
        // Carries over the typed username, password and focused field. The title, host and realm
        // are passed again, so OK still stores the credentials under the right host and realm.
        if (mHttpAuthDialog != null) {
            String title = mHttpAuthDialogTitle.toString();
            TextView usernameView = (TextView) mHttpAuthDialog.findViewById(R.id.username_edit);
            String username = usernameView.getText().toString();
            TextView passwordView = (TextView) mHttpAuthDialog.findViewById(R.id.password_edit);
            String password = passwordView.getText().toString();
            int focusId = mHttpAuthDialog.getCurrentFocus().getId();
            mHttpAuthDialog.dismiss();
            showHttpAuthentication(mHttpAuthHandler, mHttpAuthHost, mHttpAuthRealm, title, username, password, focusId);
        }

        // The context menu and, in landscape only, the find dialog are just dismissed rather than
        // rebuilt.
        if (mContextMenu != null && mContextMenu.isShowing())
            mContextMenu.dismiss();

        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation && mWebFindDialogIsShow) {
            if (mWebFindDialog != null)
                mWebFindDialog.dismiss();
        }
    }

    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        LogUtils.warn("copy", w + " " + h + " " + ow + " " + oh);
    }

    /**
     * The cookie for the URL is attached so the download can reuse the page's session. After the
     * confirm dialog is shown, goBack runs, which steps back in the WebView's history if possible,
     * or otherwise in the base class while active.
     */
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        DownloadInfo.Builder builder = new DownloadInfo.Builder();
        DownloadInfo downloadInfo = builder.setUrl(url).setCookie(android.webkit.CookieManager.getInstance().getCookie(url)).setContentDisposition(contentDisposition)
                .setMimeType(mimeType).setFileSize(contentLength).build();
        DownloadConfirmFragment downloadConfirmFragment = new DownloadConfirmFragment();
        downloadConfirmFragment.setDownloadInfo(downloadInfo);
        downloadConfirmFragment.showDialog(((FragmentActivity) getActivity()).getSupportFragmentManager(), "downlaod_confirm");
        goBack();
    }

    private boolean checkCanBeDirectView(String url, String mimeType) {
        boolean canBeDirectView = false;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(url), mimeType);
        intent.addFlags(268435456);
        PackageManager pm = this.getActivity().getPackageManager();
        ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        canBeDirectView = (ri != null)
                && (!this.getActivity().getComponentName().getPackageName().equals(ri.activityInfo.packageName));
        return canBeDirectView;
    }

    /**
     * The base state is written before the WebView's back/forward list, which is added only when a
     * WebView exists.
     */
    public void saveState(Bundle outState) {
        super.saveState(outState);
        if (mWv != null)
            mWv.saveState(outState);
    }

    /**
     * checkWebView runs first so a WebView exists to restore into. The result is true when the
     * WebView returns a restored history list, and false when it returns null.
     */
    public boolean restore(Bundle inState) {
        super.restore(inState);
        checkWebView();
        return mWv.restoreState(inState) != null;
    }

    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, getActivity().getString(R.string.web_choose_upload));
        return chooser;
    }

    private Intent createOpenableIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        return intent;
    }

    private Intent createCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
        cameraDataDir.mkdirs();
        mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        return intent;
    }

    private Intent createCamcorderIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    /**
     * Turning fullscreen on sets the window's fullscreen flag and a low-profile system UI on the
     * custom view, or on the content view when none is showing. Turning it off is skipped entirely
     * while immersive mode is on, so the window stays fullscreen. The attributes are written back
     * in both cases.
     */
    public void setFullscreen(boolean enabled) {
        LogUtils.info(LOG_TAG, "setFullScreen:" + enabled);
        Window win = getActivity().getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            winParams.flags |= bits;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            else {
                mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
        else {
            if (!BrowserSettings.getInstance().immersiveMode) {
                winParams.flags &= ~bits;
                if (mCustomView != null) {
                    mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                else {
                    mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onClientViewResult(Intent data, int resultCode, int requestCode) {
        // A result URI counts only when the activity returned OK with data. Example: a camera
        // capture that returns no data URI makes the single-file callback receive the stored
        // camera file instead.
        Uri result = data != null && resultCode == Activity.RESULT_OK ? data.getData() : null;
        if (mUploadMessage != null) {
            if (result == null) {
                result = Uri.fromFile(new File(mCameraFilePath));
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        else {
            // Without a pending single-file callback, the result goes to the file chooser manager,
            // but only while that manager is busy.
            if (!FileChooserManager.getInstance().isIdle()) {
                FileChooserManager.getInstance().onResult(resultCode, data);
            }
        }
    }

    /**
     * Does nothing when this view is inactive or no custom view is showing. Otherwise it leaves
     * fullscreen, removes the container from the decor view, clears the state, notifies the
     * WebView and restores the saved orientation.
     */
    private void hideCustomView() {
        LogUtils.warn(LOG_TAG, "hideCustomView()");
        if (!this.isActive())
            return;

        if (mCustomView == null)
            return;
        setFullscreen(false);
        FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
        {
            mIsVideoViewOnSurface = false;
            if (decor != null) {
                try {
                    decor.removeView(mFullscreenContainer);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            mFullscreenContainer = null;
            mCustomView = null;
            try {
                mCustomViewCallback.onCustomViewHidden();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            getActivity().setRequestedOrientation(mOriginalOrientation);
        }
    }

    /**
     * Creates the container once, using double-checked locking on the container class;
     * hideCustomView nulls the field, so the next custom view gets a new container.
     */
    public FrameLayout getFullScreenHolder(Context activity) {
        if (mFullscreenContainer == null)
            synchronized (FullscreenContainer.class) {
                if (mFullscreenContainer == null)
                    mFullscreenContainer = new FullscreenContainer(activity, MxWebClientView.this);
            }
        return mFullscreenContainer;
    }

    /**
     * Holds the client through a weak reference, so the container attached to the decor view does
     * not keep a destroyed client view alive.
     */
    static class FullscreenContainer extends FrameLayout {
        WeakReference<MxWebClientView> clientRef = null;

        public FullscreenContainer(Context context, MxWebClientView client) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
            this.clientRef = new WeakReference<MxWebClientView>(client);
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean result;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (this.clientRef.get() != null) {
                        this.clientRef.get().hideCustomView();
                    }
                }
                result = true;
            }
            else {
                result = super.dispatchKeyEvent(event);
            }
            return result;
        }
    }

    /**
     * Relays progress, title, icons and new windows to the ClientViewListener, with a flag telling
     * whether this view was in the background, and also handles JavaScript dialogs, storage
     * quotas, geolocation, fullscreen video and file choosing.
     */
    class MxWebChromeClient extends WebChromeClient {
        @Override
        @DebugLog
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is stored for the base class; at 100 with the night skin active the
            // night-mode script is injected before listeners are told.
            mLoadingProgress = newProgress;
            LogUtils.warn(LOG_TAG, "onProgressChanged " + newProgress);
            if (newProgress == 100 && BrowserSettings.getInstance().isNightSkin()) {
                JsFactory.getInstance().loadJsByObjectKey(mWv, "nightmode");
            }
            notifyUpdateProgress(newProgress);
        }

        @Override
        @DebugLog
        public void onReceivedTitle(WebView view, String title) {
            // Setting mReceiveTitle changes how shouldOverrideUrlLoading treats later http links.
            // The visit is recorded in history only when traceless mode is off, and the toolbar is
            // updated only for the active view.
            String stripedTitle = ActivityUtils.stripUnsupportedChars(title);
            LogUtils.warn(LOG_TAG, "onReceivedTitle");
            boolean isFromBackGround = !isActive();
            mReceiveTitle = true;
            // set title
            getClientViewListener().onReceivedTitle(MxWebClientView.this, stripedTitle, isFromBackGround);
            // add to history
            LogUtils.warn(LOG_TAG, "title:" + stripedTitle);
            if (!WebSettings2.getInstance().traceless) {
                HistoryManager.getInstance().recordVisitAsync(stripedTitle, view.getUrl());
            }

            if(!isFromBackGround)
                updateToolbarStatus();

            if(BrowserSettings.getInstance().isNightSkin() && mWv != null){
                JsFactory.getInstance().loadJsByObjectKey(mWv, "nightmode");
            }
            // With website scaling enabled, a script from a raw resource is run through loadUrl
            // after each title.
            if (BrowserSettings.getInstance().websiteScale) {
                view.loadUrl(JsFactory.getInstance().loadJsByRes(getContext(), R.raw.modify_meta));
            }
        }

        @Override
        @DebugLog
        public void onReceivedIcon(WebView view, Bitmap icon) {
            LogUtils.warn(LOG_TAG, "onReceivedIcon");
            boolean isFromBackGround = !isActive();
            getClientViewListener().onReceivedIcon(MxWebClientView.this, icon, isFromBackGround);
        }

        @Override
        @DebugLog
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            boolean isFromBackGround = !isActive();
            getClientViewListener().onReceivedTouchIconUrl(MxWebClientView.this, url, precomposed, isFromBackGround);
        }
        @Override
        @DebugLog
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Builds a single log line, for example: [ERROR:CONSOLE(12)] "msg", source: page.js.
            // Returning true marks the message as handled.
            String message = "[" + cm.messageLevel() + ":CONSOLE(" + cm.lineNumber() + ")] \"" +
                    cm.message() + "\", source: " + cm.sourceId();
            LogUtils.warn(WEBVIEW_DEBUG_LOGTAG, message);
            return true;
        }

        @Override
        @DebugLog
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            LogUtils.warn(LOG_TAG, "onCreateWindow WebView=" + view + ",url=" + view.getUrl()
                    + ",url2=" + view.getOriginalUrl() + ";dialog=" + dialog + ";userGesture="
                    + userGesture + ";resultMsg=" + resultMsg);
            getClientViewListener().onCreateWindow(MxWebClientView.this);
            if(userGesture){
                WebView childView = new WebView(view.getContext());
                childView.setId(R.id.app_add_cb);
                WebSettings settings = childView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSupportMultipleWindows(true);
                childView.setWebChromeClient(this);
                childView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        LogUtils.error("MxWebClientView", "createDialog.url=" + url);
                        openNewUrl(url, false);
                        return true;
                    }

                });
                // The child is attached to this layout, handed over through the transport and the
                // message is sent, which lets the WebView continue opening the window.
                WebView.WebViewTransport trasport = (WebView.WebViewTransport) resultMsg.obj;
                addView(childView);
                trasport.setWebView(childView);
                resultMsg.sendToTarget();
                return true;
            }
            return false;
        }

        @Override
        @DebugLog
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            LogUtils.warn(LOG_TAG, "onCreateWindow.closeWindows");
            View childV = findViewById(R.id.app_add_cb);
            if(childV != null){
                removeView(childV);
            }

        }

        @Override
        @DebugLog
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            SnackbarManager.getInstance().showText(message);
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            LogUtils.warn(LOG_TAG, "onJsPrompt " + url + " " + message + " default:Value"
                    + defaultValue);
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            LogUtils.warn(LOG_TAG,
                    "onJsConfirm " + url + " " + message + " default:Value");
            MxAlertDialog.Builder builder = new MxAlertDialog.Builder(view.getContext());
            builder.setActivityWidth((Activity) view.getContext());
            builder.setTitle(
                    String.format(Locale.ENGLISH, ApplicationHolder.getString(R.string.web_js_confirm), url))
                    .setMessage(message)
                    .setPositiveButton(ApplicationHolder.getString(R.string.common_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                    dialog.dismiss();
                                }
                            })
                    .setNeutralButton(ApplicationHolder.getString(R.string.common_cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                    dialog.dismiss();
                                }
                            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                    dialog.dismiss();

                }
            });
            MxAlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }

        @Override
        @DebugLog
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            LogUtils.warn(LOG_TAG, "onExceededDatabaseQuota database: "
                    + databaseIdentifier);
            WebSettings2.getInstance().getWebStorageSizeManager().onExceededDatabaseQuota(url, databaseIdentifier,
                    currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
        }

        @Override
        @DebugLog
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
                                             WebStorage.QuotaUpdater quotaUpdater) {
            LogUtils.warn(LOG_TAG, "onReachedMaxAppCacheSize");
            WebSettings2.getInstance().getWebStorageSizeManager().onReachedMaxAppCacheSize(requiredStorage, quota,
                    quotaUpdater);
        }

        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            DialogFactory.getInstance().createGeolocationDialog(getActivity(), origin, callback)
                    .show();
        }

        @Override
        @DebugLog
        public void onGeolocationPermissionsHidePrompt() {
            LogUtils.warn(LOG_TAG, "onGeolocationPermissionsHidePrompt");
        }

        @Override
        @DebugLog
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Passes the activity's current requested orientation through to the three-argument
            // overload.
            LogUtils.warn(LOG_TAG, "onShowCustomView");
            onShowCustomView(view, getActivity().getRequestedOrientation(),
                    callback);
        }

        /**
         * Ignored while this view is inactive. A second custom view is told it was hidden right
         * away, so only one shows at a time.
         */
        public void onShowCustomView(View view, int requestedOrientation,
                                     WebChromeClient.CustomViewCallback callback) {
            if (!isActive())
                return;

            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // Store the view and its callback for later, so we can
            // shut it down if necessary.
            LogUtils.warn(LOG_TAG, "onShowCustomView: "
                    + view.getClass().getName());
            LogUtils.warn(LOG_TAG,
                    "working thread = " + Thread.currentThread().getName());

            // If play h5 video with full screen.
            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                View focusView = frameLayout.getFocusedChild();
                if (focusView != null
                        && (focusView instanceof SurfaceView || focusView
                        .getClass().getName()
                        .equals("android.webkit.HTML5VideoFullScreen"))) {
                    LogUtils.error(LOG_TAG,
                            "focusedChild:" + focusView.getClass().getName());
                    Map<String, String> event = new HashMap<>();
                    event.put("className", focusView.getClass().getName());
                    event.put("url", getUrl());
                    event.put("title", getTitle());
                    AppEnvironment appEnvironment = AppEnvironment
                            .getInstance();
                    event.put("sdk", AppEnvironment.SDK_VER + "");
                    FlurryAnalytics.logEventWithParams("event_h5", event);

                }
            }
            // The orientation is saved before landscape is forced, so hideCustomView can restore
            // it.
            mOriginalOrientation = getActivity()
                    .getRequestedOrientation();
            FrameLayout decor = (FrameLayout) getActivity()
                    .getWindow().getDecorView();
            {
                mFullscreenContainer = getFullScreenHolder(getActivity());
                mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
                mCustomView = view;
                setFullscreen(true);
                mCustomViewCallback = callback;
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mIsVideoViewOnSurface = true;
            }
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            Bitmap poster = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.web_list_down_start);
            return poster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            return inflater.inflate(R.layout.web_video_loading_progress, null);
        }

        /**
         * Returning true hands the callback to the file chooser manager, which must answer it
         * once; onClientViewResult passes results on while the manager is busy.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            FileChooserManager.getInstance().setActivity(getActivity());
            FileChooserManager.getInstance().showFileChooser(mFragment, filePathCallback, fileChooserParams);
            return true;
        }
    }

    /**
     * Tracks the page lifecycle for the redirect and title flags, injects scripts when pages
     * finish, and handles HTTP auth, SSL errors and form resubmission with dialogs when this view
     * is active.
     */
    private class ClientWebViewClient extends WebViewClient {
        @Override
        @DebugLog
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.warn(LOG_TAG, "shouldOverrideUrlLoading url=" + url
                    + " back=" + view.canGoBack() + ",isRedirect=" + mIsRedirect
                    + ",receiveTitle=" + mReceiveTitle);

            // URLs starting with ucweb: or, during a load or before a title arrives, with http are
            // not overridden and load in place; everything else goes to the listener. Example:
            // after a page finishes with a title, a clicked http link reaches the listener.
            boolean override = url.startsWith("ucweb:");
            override |= (url.startsWith("http") && (mIsRedirect || !mReceiveTitle));

            return !override ? getClientViewListener().shouldOverrideUrlLoading(MxWebClientView.this, url) : false;
        }

        @Override
        @DebugLog
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtils.warn(LOG_TAG, "onPageStarted "
                    + String.format("url=%s;PageLoadCost =", url));
            DebugUtils.startTimer("open_url_cost_time");
            // Resets per-page state: redirect mode on, no title yet, progress 0, and one snapshot
            // update owed for this load.
            mIsRedirect = true;
            mReceiveTitle = false;
            mUrl = url;
            mLoadingProgress = 0;
            mNeedUpdateSnapshot = true;
            notifyLoadStart();
            if (GuideManager.getInstance().shouldShowWebInnerPage() && isShown()) {
                GuideManager.getInstance().showWebInnerPage(getActivity());
            }
            // For pages whose URL starts with one fixed forum address, wide viewport is turned off
            // on this WebView.
            if (url.startsWith("http://bbs.flyme.cn")) {
                view.getSettings().setUseWideViewPort(false);
            }
        }

        @Override
        @DebugLog
        public void onPageFinished(WebView view, String url) {
            LogUtils.warn(LOG_TAG, "onPageFinished " + url);

            // Progress is forced to 100 and redirect mode ends before listeners hear the load
            // finished; the registered scripts and autofill run after that.
            mLoadingProgress = 100;
            mIsRedirect = false;
            notifyLoadFinish();
            DebugUtils.endTimer("open_url_cost_time");
            if(view != null) {
                JsFactory.getInstance().loadAllJs(view);
                MxAutoFillManager.getInstance().runAutoFillJs(view);

                // On phones the snapshot is taken 500 ms later and at most once per page start,
                // because the flag is cleared here.
                if(mNeedUpdateSnapshot && AppEnvironment.getInstance().isPhone()) {
                    mNeedUpdateSnapshot = false;
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.warn(LOG_TAG, "update snapshot start");
                            MultiWindowPage.getInstance().updateSnapshot(MxWebClientView.this);
                            LogUtils.warn(LOG_TAG, "update snapshot end");
                        }
                    }, 500);
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @DebugLog
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            getClientViewListener().onVisitedHistoryUpdate(MxWebClientView.this, url, isReload, !isActive());
        }

        @Override
        @DebugLog
        public void onReceivedHttpAuthRequest(final WebView view,
                                              final HttpAuthHandler handler, final String host, final String realm) {
            // Stored credentials are used only when the handler allows reuse and the WebView
            // returns exactly a username and password pair; otherwise the active view prompts and
            // a background view cancels.
            String username = null;
            String password = null;

            boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword()
                    && view != null;

            if (reuseHttpAuthUsernamePassword) {
                String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                if (credentials != null && credentials.length == 2) {
                    username = credentials[0];
                    password = credentials[1];
                }
            }

            if (username != null && password != null) {
                handler.proceed(username, password);
            }
            else {
                if (isActive()) {
                    showHttpAuthentication(handler, host, realm, null, null, null, 0);
                }
                else {
                    handler.cancel();
                }
            }
        }

        private boolean isSameHost(WebView view, SslError error) {
            String url = view.getUrl();
            boolean flag = false;
            if (url == null || url.startsWith("https")) {
                if (url != null) {
                    Uri uriUrl = Uri.parse(url);
                    Uri uriError = Uri.parse(error.getUrl());
                    flag = (uriUrl.getHost().equals(uriError.getHost()));
                }
            }
            return flag;
        }

        @Override
        @DebugLog
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                       final SslError error) {
            boolean flag = isSameHost(view, error);
            LogUtils.warn(LOG_TAG, "flag=" + flag + "url=" + view.getOriginalUrl() + ",url2="
                    + view.getUrl() + "onReceiverSSLError error" + error);

            // A prompt appears only for the active view and a same-host error; when security
            // warnings are switched off the request is cancelled without a dialog.
            if (isActive() && flag) {
                if (WebSettings2.getInstance().showSecurityWarnings) {
                    LayoutInflater factory = LayoutInflater.from(getContext());

                    final View sslWarningsView = factory.inflate(R.layout.ssl_warnings, null);

                    LinearLayout placeholder = (LinearLayout) sslWarningsView
                            .findViewById(R.id.placeholder);

                    // Here each warning row is inflated separately and added to the placeholder,
                    // one per error flag set.
                    if (error.hasError(SslError.SSL_UNTRUSTED)) {
                        LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
                        TextView warningTextView = (TextView) ll.findViewById(R.id.warning);
                        warningTextView.setText(R.string.ssl_untrusted);
                        placeholder.addView(ll);
                    }

                    if (error.hasError(SslError.SSL_IDMISMATCH)) {
                        LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
                        TextView warningTextView = (TextView) ll.findViewById(R.id.warning);
                        warningTextView.setText(R.string.ssl_mismatch);
                        placeholder.addView(ll);
                    }

                    if (error.hasError(SslError.SSL_EXPIRED)) {
                        LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
                        TextView warningTextView = (TextView) ll.findViewById(R.id.warning);
                        warningTextView.setText(R.string.ssl_expired);
                        placeholder.addView(ll);
                    }

                    if (error.hasError(SslError.SSL_NOTYETVALID)) {
                        LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
                        TextView warningTextView = (TextView) ll.findViewById(R.id.warning);
                        warningTextView.setText(R.string.ssl_not_yet_valid);
                        placeholder.addView(ll);
                    }

                    new MxAlertDialog.Builder(getContext())
                            .setActivityWidth((Activity) getContext())
                            .setTitle(R.string.security_warning).setView(sslWarningsView)
                            .setPositiveButton(R.string.ssl_continue,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            handler.proceed();
                                            dialog.dismiss();
                                        }
                                    }).setNeutralButton(R.string.view_certificate,
                            new DialogInterface.OnClickListener() {
                                // View certificate hands the same view, handler and error to the
                                // certificate dialog, which later returns here to get the final
                                // answer.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showSSLCertificateOnError(view, handler, error);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    handler.cancel();
                                    dialog.dismiss();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            handler.cancel();
                        }
                    }).create().show();
                }
                else {
                    handler.cancel();
                }
            }
            else {
                // No prompt can be shown here, so do not accept the invalid certificate
                handler.cancel();
            }
        }

        /**
         * Messages of the pending resubmission dialog; a non-null dontResendMessage means that
         * dialog is still up.
         */
        private Message dontResendMessage;

        private Message resendMessage;

        @Override
        @DebugLog
        public void onFormResubmission(WebView view, final Message dontResend,
                                       final Message resend) {
            // A background view declines resubmission silently. While a dialog is already up, a
            // new request is declined; otherwise OK sends resend, and cancel or back send
            // dontResend, each clearing both fields.
            if (!isActive()) {
                dontResend.sendToTarget();
            }
            else {
                if (dontResendMessage != null) {
                    LogUtils.debug(LOG_TAG,
                            "onFormResubmission should not be called again while dialog is still up");
                    dontResend.sendToTarget();
                    return;
                }
                dontResendMessage = dontResend;
                resendMessage = resend;
                new MxAlertDialog.Builder(getContext()).setActivityWidth((Activity) getContext())
                        .setTitle(R.string.common_confirm).setMessage(R.string.browserFormResubmitMessage)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (resendMessage != null) {
                                    resendMessage.sendToTarget();
                                    resendMessage = null;
                                    dontResendMessage = null;
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dontResendMessage != null) {
                            dontResendMessage.sendToTarget();
                            resendMessage = null;
                            dontResendMessage = null;
                        }
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (dontResendMessage != null) {
                            dontResendMessage.sendToTarget();
                            resendMessage = null;
                            dontResendMessage = null;
                        }
                    }
                }).create().show();
            }
        }

        @Override
        @DebugLog
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

            // Errors are only logged; no error page or listener call follows.
            LogUtils.info(LOG_TAG, "onReceivedError(); \n" + "view = " + view.toString() + "\n"
                    + "errorCode = " + errorCode + "\n" + "description = " + description + "\n"
                    + "failingUrl = " + failingUrl);
        }
    }

    /**
     * Resumes timers, reapplies the skin background, injects the night or day script to match the
     * current skin and redraws; nothing happens without a WebView.
     */
    public void changeSkin(String curSkin) {
        LogUtils.warn(LOG_TAG, getLoadingProgress() + "changeSkin: " + curSkin
                + " night:" + BrowserSettings.getInstance().isNightSkin() + " "
                + getUrl());

        if (this.mWv != null) {
            this.mWv.resumeTimers();
            this.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
            mWv.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
            if(BrowserSettings.getInstance().isNightSkin()) {
                JsFactory.getInstance().loadJsByObjectKey(mWv, "nightmode");
            }else {
                JsFactory.getInstance().loadJsByObjectKey(mWv, "daytimemode");
            }
            mWv.invalidate();
            invalidate();
        }
    }

    @Subscribe
    public void onSkinEvent(SkinEvent skinEvent) {
        if(skinEvent != null) {
            LogUtils.warn(LOG_TAG, new Gson().toJson(skinEvent));
            changeSkin(skinEvent.mSkinType);
        }
    }

    @Subscribe
    public void onAutoFillGetUserPasswordEvent(AutoFillGetUserPassword autoFillPassword) {
        if (autoFillPassword != null && mWv != null && isActive()) {
            LogUtils.warn(LOG_TAG, "onAutoFillGetUserPasswordEvent:" + autoFillPassword.url + " " + mWv.getUrl());
            MxAutoFillManager.getInstance().fillFromDatabase(mWv, mWv.getUrl());
        }
    }
}
