/*
 * Creates launcher home-screen shortcuts by broadcasting install intents, both fixed ones for the
 * search and applications pages and ones for arbitrary web pages. The fixed shortcuts are added
 * only when the launcher's favorites table has no matching entry and a SharedPreferences flag is
 * unset. The flag is then set, except that debugMode stores false so the shortcut can be added
 * again. Web page shortcuts load the page in a hidden WebView to learn its title and touch icon.
 * They fetch the icon into the cache directory on a TaskManager thread when needed, then build and
 * broadcast the shortcut intent on the main looper.
 */
package com.mx.garralia.shortcut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.HttpClient;

import java.io.File;

public class ShortcutManager {
    private static final String TAG = "ShortcutManager";
    private static final ShortcutManager INSTANCE = new ShortcutManager();
    /**
     * When true, setShortcutAdded records false, so the added flag never sticks.
     */
    public static boolean debugMode = false;
    private ShortcutManager() {
    }

    public static ShortcutManager getInstance() {
        return INSTANCE;
    }

    public void addSearchShortcut(Context context, boolean showExistMessage) {
        // A null context falls back to the application context; if that is also null, nothing
        // happens.
        if (context == null) {
            context = ApplicationHolder.getApplicationContext();
            if (context == null) {
                return;
            }
        }
        String title = context.getResources()
                .getString(R.string.search);
        Intent searchIntent = createSearchIntent(context);
        // Both the launcher database check and the stored flag must report absent; either one
        // alone blocks the add.
        if (!ShortcutUtils.shortcutExists(context, title,
                searchIntent) && !isShortcutAdded(context, "search_page_isadded")) {
            ShortcutUtils.createShortcut(context,
                    searchIntent,
                    title,
                    false,
                    BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.search_launcher_icon));
            setShortcutAdded(context, "search_page_isadded");
        } else if (showExistMessage) {
            SnackbarManager.getInstance().showText(
                    context.getString(R.string.shortcut_exist_message));
        }
    }

    private static Intent createSearchIntent(Context context) {
        // This is an explicit intent to MxBrowserActivity carrying the search action.
        // shortcutExists compares its URI form, so changing either the action or the class changes
        // the match.
        Intent searchIntent = new Intent("action_open_search_page");
        searchIntent.setClass(context, MxBrowserActivity.class);
        return searchIntent;
    }

    public void addAppsShortcut(Context context) {
        String title = context.getResources()
                .getString(R.string.quick_dial_app_title);
        Intent appsIntent = createApplicationsIntent(context);
        if (!ShortcutUtils.shortcutExists(context, title,
                appsIntent) && !isShortcutAdded(context, "appplus_page_isadded")) {
            ShortcutUtils.createShortcut(context,
                    appsIntent,
                    title,
                    false,
                    BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.applications_launcher_icon));
            setShortcutAdded(context, "appplus_page_isadded");
        } else {
            SnackbarManager.getInstance().showText(
                    context.getString(R.string.shortcut_exist_message));
        }
    }

    private static Intent createApplicationsIntent(Context context) {
        // Unlike the search intent, this one has no component, so which activity handles it
        // depends on intent filters for this action.
        Intent appsIntent = new Intent(
                "action_open_applications_page");
        appsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return appsIntent;
    }

    // SharedPreferences操作相关方法
    private boolean isShortcutAdded(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public void setShortcutAdded(Context context, String key) {
        SharedPrefUtils.putBoolean(context, key, !debugMode);
    }

    private SharedPreferences getPrefs(Context context) {
        return SharedPrefUtils.getPreferences(context);
    }

    /**
     * Builds the shortcut extras with buildShortcutIntent and sends them as the INSTALL_SHORTCUT
     * broadcast, the same action that ShortcutUtils.ACTION_ADD_SHORTCUT names.
     */
    public void installShortcut(Context context, String className, String url, String title, Bitmap bitmap) {
        Intent shortcut = buildShortcutIntent(context, className,
                url, title, bitmap);          // 设置Intent参数
        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");             // 设置发送广播
        context.sendBroadcast(shortcut);                                                // 发送广播
    }

    public void addWebPageShortcut(final String url, final String title, final Activity activity) {
        if (url == null || title == null || url.startsWith("mx://")) {
            Toast.makeText(activity, activity.getText(R.string.common_add_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        // The WebView is never attached to a layout; it exists only to load the page and report
        // its title and icon.
        final WebView webview = new WebView(activity);

        webview.setWebChromeClient(new WebChromeClient() {
            // hasAdded allows only one install per load, since onProgressChanged fires many times.
            private boolean hasAdded = false;
            private String pageTitle;
            private String touchIconUrl;
            private String preferredIconUrl;

            @Override
            public void onReceivedTouchIconUrl(WebView view,
                                               String url, boolean precomposed) {
                super.onReceivedTouchIconUrl(view, url, precomposed);
                touchIconUrl = url;
                // A URL containing "114" is kept as the preferred icon; otherwise the last touch
                // icon reported is used.
                if (touchIconUrl.contains("114")) {
                    preferredIconUrl = url;
                }
                LogUtils.warn("webview", "onReceivedTouchIconUrl：testTouchIcon url =" + touchIconUrl + "; " + System.currentTimeMillis() + "_" + precomposed);
            }

            @Override
            public void onReceivedTitle(WebView view, String t) {
                LogUtils.warn("webview", "onReceivedTitle：testTouchIcon receive title = " + t + ";" + System.currentTimeMillis());
                // Later titles overwrite earlier ones; an empty title falls back to the caller's
                // title at install time.
                pageTitle = t;
                super.onReceivedTitle(view, t);
            }

            @Override
            public void onProgressChanged(final WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                LogUtils.warn("webview", "onProgressChanged:" + newProgress);
                // Acts on the first progress event after a touch icon arrives, or at 100% if none
                // did. For example, an icon reported at 40% triggers the install at the next
                // progress event; with no icon, the fallback runs at 100.
                if (!hasAdded && (!TextUtils.isEmpty(touchIconUrl) || newProgress == 100)) {
                    final String getUrl = webView.getUrl();
                    // The touch icon is only used if the WebView still shows the requested URL;
                    // after a redirect, the default icon is used even when a touch icon exists.
                    if (getUrl != null && getUrl.equals(url) && !TextUtils.isEmpty(touchIconUrl)) {
                        TaskManager.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                String iconUrl = preferredIconUrl == null ? touchIconUrl : preferredIconUrl;
                                // The cache file name is the MD5 hex of the icon URL, so the same
                                // icon is reused from disk instead of being downloaded again.
                                String iconName = CryptoUtils.md5HexBytes(iconUrl.getBytes());
                                final String path = webView.getContext().getCacheDir().getAbsolutePath() + "/" + File.separator + iconName;
                                File file = new File(path);
                                if (!file.exists()) {
                                    LogUtils.warn("menu_add_desktop", "Acquire Bitmap From NetWork!");
                                    // Network I/O runs on the TaskManager thread. If the file is
                                    // still missing or unreadable afterwards, decodeFile returns
                                    // null and buildShortcutIntent falls back to the default icon
                                    // resource.
                                    HttpClient.downloadFile(iconUrl, path);
                                } else {
                                    LogUtils.warn("menu_add_desktop", "Acquire Bitmap From Disk!");
                                }
                                // Installing is posted back to the main looper once the download
                                // step has finished.
                                Handler handler = new Handler(activity.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.warn("menu_add_desktop", "webview.post");
                                        installShortcut(activity, activity.getClass().getName(),
                                                url, TextUtils.isEmpty(pageTitle) ? title : pageTitle,
                                                BitmapFactory.decodeFile(path));
                                    }
                                });
                            }
                        });
                    } else {
                        LogUtils.warn("menu_add_desktop", "No TouchIcon!");
                        installShortcut(activity, activity.getClass().getName(), url,
                                TextUtils.isEmpty(pageTitle) ? title : pageTitle,
                                BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_add_desktop));
                    }
                    // Set before the background download completes, so later progress events
                    // cannot start a second install.
                    hasAdded = true;
                    Toast.makeText(activity, R.string.common_add_success, Toast.LENGTH_SHORT).show();
                    // Destruction is posted rather than run inline, so it happens after this
                    // callback returns.
                    new Handler(activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            webView.destroy();
                        }
                    });
                }
            }

        });

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the hidden WebView follow redirects itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtils.warn("webview", "onPageStarted:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.warn("webview", "onPageFinished:" + url);
            }
        });
        webview.loadUrl(url);
    }


    /**
     * 构造Intent参数
     */
    @SuppressLint("NewApi")
    public static Intent buildShortcutIntent(final Context context, String activityClz, final String url, String title, final Bitmap bitmap) {
        // shortcut is the outer broadcast payload; shortcutIntent is the first launch intent
        // placed in it, which is replaced further down.
        final Intent shortcut = new Intent();
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        shortcutIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        shortcutIntent.setClassName(context, activityClz);
        shortcutIntent.putExtra("duplicate", false);
        // Shifts the URL's hash left by 32 bits, ORs in this intent's hash and stores the decimal
        // string.
        shortcutIntent.putExtra("com.android.browser.application_id", Long.toString(((long) url.hashCode()) << 32 | shortcutIntent.hashCode()));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);// 设置要快速启动的Intent对象
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);// 设置快捷方式的名称
        if (bitmap == null) {
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context,
                            R.drawable.ic_add_desktop));
        } else {
            // 按启动器图标尺寸缩放图标
            new Runnable() {
                @Override
                public void run() {
                    // The anonymous Runnable is invoked directly with run(), so scaling happens
                    // synchronously on the caller's thread before the method returns. From
                    // Honeycomb on, the size is the launcher's large icon size, otherwise the app
                    // icon dimension; both are square.
                    Bitmap scaledIconBitmap;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        int sizeForLauncher = am.getLauncherLargeIconSize();
                        scaledIconBitmap = ImageUtils.scaleTo(bitmap,sizeForLauncher,sizeForLauncher);
                    } else {
                        int iconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
                        scaledIconBitmap = ImageUtils.scaleTo(bitmap,iconSize,iconSize);
                    }
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledIconBitmap);
                }
            }.run();
        }
        // The outer duplicate flag stays, while the one on the first inner intent is lost when
        // that intent is replaced below.
        shortcut.putExtra("duplicate", false);

        // 用启动器入口的Intent替换上面设置的快捷方式Intent
        Intent shortCutStartIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        shortCutStartIntent.setClassName(context, activityClz);
        // setAction overrides the ACTION_VIEW given to the constructor; the URL stays as the data,
        // and the explicit class name decides which activity starts.
        shortCutStartIntent.setAction(Intent.ACTION_MAIN);
        shortCutStartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutStartIntent);
        return shortcut;
    }

}
