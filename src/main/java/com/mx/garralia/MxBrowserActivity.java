package com.mx.garralia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.address.AddressRouter;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.core.Interface.WebViewProvider;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.SwitchFragmentEvent;
import com.mx.garralia.main.MainFragment;
import com.mx.garralia.plugin.db.DefaultPluginImporter;
import com.mx.garralia.quickdial.QuickDialHelper;
import com.mx.garralia.tablet.TabletBrowserFragment;
import com.mx.garralia.web.AbstractWebViewManagerFragment;
import com.mx.garralia.web.WebViewFragment;
import com.mx.garralia.web.core.ClientView;
import com.mx.garralia.website.WebViewGroupManager;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.melvirex.PushHandler;
import com.squareup.otto.Subscribe;

/**
 * The browser's main screen: the home (MainFragment) and the web pages (WebViewFragment, or
 * TabletBrowserFragment on a tablet), one shown at a time as SwitchFragmentEvent says. Each
 * intent that carries a URL becomes an OpenUrlEvent.
 */
public class MxBrowserActivity extends MxActivity implements WebViewProvider {
    private static final String TAG = "MxBrowserActivity";
    private static final String TAG_MAIN = "mainview";
    private static final String TAG_WEB = "webview";
    public static final String ACTION_OPEN_SEARCH_PAGE = "action_open_search_page";
    public static final String APPID_SHARE = "com.mx.garralia.share";

    private MainFragment mainFragment;
    private AbstractWebViewManagerFragment webFragment;
    private Fragment currentFragment;
    private Intent pendingIntent;
    private boolean restorePages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The browser fills a tablet's screen (its tab strip); the screens opened over it keep the
        // tablet's dialog-sized window.
        setTabletMode(false);
        FragmentManager fm = getSupportFragmentManager();
        mainFragment = (MainFragment) fm.findFragmentByTag(TAG_MAIN);
        webFragment = (AbstractWebViewManagerFragment) fm.findFragmentByTag(TAG_WEB);
        if (mainFragment == null || webFragment == null) {
            mainFragment = new MainFragment();
            boolean tablet = AppEnvironment.getInstance().isTablet();
            if (tablet) {
                webFragment = new TabletBrowserFragment();
            } else {
                webFragment = new WebViewFragment();
            }
            // The home is added last, so findFragmentById(android.R.id.content) finds it. On a tablet the
            // home is the web fragment's mx://home tab: it is added last and shown (TabletSearchPanel
            // looks for it there), and nothing switches to the phone home.
            Fragment front = tablet ? webFragment : mainFragment, back = tablet ? mainFragment : webFragment;
            fm.beginTransaction()
                    .add(android.R.id.content, back, tablet ? TAG_MAIN : TAG_WEB)
                    .add(android.R.id.content, front, tablet ? TAG_WEB : TAG_MAIN)
                    .hide(back)
                    .commitNow();
        }
        currentFragment = webFragment.isHidden() ? mainFragment : webFragment;
        BusProvider.getInstance().register(this);
        // Each new web fragment starts without tabs: the pages of the last run (and a tablet's home
        // tab) reopen at the first resume, when the fragments have their views, before the intent's page.
        restorePages = true;
        pendingIntent = getIntent();
        // The bundled default plugins go into the plugin table once per install; the bundled
        // quick-dial list (UpdateManager's "quickdial" resource) is merged when its version is new.
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DefaultPluginImporter.startImport(AccountManager.getInstance().getOnlineUser());
                QuickDialHelper.getInstance().setupQuickDialData();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        pendingIntent = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (restorePages) {
            restorePages = false;
            WebViewGroupManager.getInstance().restore();
        }
        if (pendingIntent != null) {
            Intent intent = pendingIntent;
            pendingIntent = null;
            handleIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * url extra, VIEW or MAIN data, the search shortcut and push extras.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_OPEN_SEARCH_PAGE.equals(action)) {
            AddressRouter.getInstance().openAddressBar(this, 0);
            return;
        }
        if (intent.getStringExtra("pushMID") != null) {
            PushHandler.trackPushAction(this, intent);
        }
        String appid = intent.getStringExtra("appid");
        String url = intent.getStringExtra("url");
        boolean outside = false;
        if (TextUtils.isEmpty(url) && intent.getData() != null
                && (action == null || Intent.ACTION_VIEW.equals(action) || Intent.ACTION_MAIN.equals(action))) {  // the weather panel sends data alone
            url = intent.getDataString();
            outside = Intent.ACTION_VIEW.equals(action);
        }
        LogUtils.info(TAG, "intent action=" + action + " appid=" + appid + " account_login="
                + intent.getStringExtra("account_login") + " url=" + url);
        if (!TextUtils.isEmpty(url)) {
            BusProvider.getInstance().post(new OpenUrlEvent(url, true, APPID_SHARE.equals(appid), outside));
        }
    }

    @Subscribe
    public void onSwitchFragment(SwitchFragmentEvent event) {
        Fragment target = SwitchFragmentEvent.TAG_WEBVIEW_FRAGMENT.equals(event.tag) ? webFragment : mainFragment;
        Fragment other = target == webFragment ? mainFragment : webFragment;
        currentFragment = target;
        getSupportFragmentManager().beginTransaction()
                .show(target)
                .hide(other)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (currentFragment instanceof MxFragment && ((MxFragment) currentFragment).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (currentFragment instanceof BackPressHandler && ((BackPressHandler) currentFragment).handlerBackPress()) {
            return;
        }
        if (!DialogFactory.getInstance().showExitConfirm(this)) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests started by a fragment carry its index in the upper bits and reach it through
        // super; requests started from the activity (file upload) go to the web fragment.
        if ((requestCode & 0xffff0000) == 0 && webFragment != null) {
            webFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public WebView getWebView() {
        if (webFragment == null) {
            return null;
        }
        ClientView active = webFragment.getClientViewManager().getActiveView();
        if (active instanceof MxWebClientView) {
            return ((MxWebClientView) active).getWebView();
        }
        return null;
    }
}
