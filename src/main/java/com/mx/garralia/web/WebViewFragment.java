/*
 * Hosts the browser's web tabs: it builds the page container, title panel, bottom toolbar,
 * floating toolbar and menus, then routes menu clicks, touch gestures, bus events and page
 * callbacks onto the active tab. createContentView must run first, because setupViews assigns
 * clientViewProvider, clientViewManager, bottomContainer, toolbar and webPanel, and most other
 * methods use them without checks. A URL arriving through OpenUrlEvent first goes to
 * handleExternalUrl; only when that returns false is it rewritten by resolveInputUrl and loaded
 * through openTabWithUrl into a new or existing tab group. Closing a tab pushes its URL onto
 * urlHistory, and the reopen gesture pops from it. When auto-fullscreen is on, vertical drags show
 * or hide the bars by animating the y positions of the panel, toolbar and content.
 */
package com.mx.garralia.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mx.garralia.DownloadActivity;
import com.mx.garralia.MxBrowser;
import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.config.UserGuideHelper;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.adblock.AdBlockManager;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.event.ClientViewActiveEvent;
import com.mx.garralia.event.CollectSuccessEvent;
import com.mx.garralia.event.MultiPageEvent;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.SettingChangeEvent;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.SwitchFragmentEvent;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.event.TracelessEvent;
import com.mx.garralia.event.WebFindDialogEvent;
import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.main.FloatToolbar;
import com.mx.garralia.menu.MainMenu;
import com.mx.garralia.menu.ModeSettingMenu;
import com.mx.garralia.menu.core.MxMenuImpl;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.collect.CollectDialogHelper;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.settings.SmartDisplayImageController;
import com.mx.garralia.settings.search.SearchEngineManager;
import com.mx.garralia.skinlib.utils.SkinUtils;
import com.mx.garralia.skinlib.listener.ILoaderListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.utils.IntentUtils;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.web.core.BrowserClientView;
import com.mx.garralia.web.core.ClientView;
import com.mx.garralia.web.core.ClientViewControl;
import com.mx.garralia.web.core.ClientViewHost;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.garralia.web.core.ClientViewManager;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.web.core.MxClientViewContainer;
import com.mx.garralia.web.gesture.GestureConfig;
import com.mx.garralia.web.gesture.GestureTracker;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.UrlUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.mx.brisarex.view.ViewUtils;
import com.mx.melvirex.PopupEvent;
import com.mx.melvirex.PushException;
import com.mx.melvirex.PushHandler;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Implements the float toolbar, web toolbar, client view and back press callbacks, so the
 * toolbars, each page view and the back key all report to this one object.
 */
public class WebViewFragment extends AbstractWebViewManagerFragment implements FloatToolbar.ToolbarListener,
                                                                               WebToolbar.ToolbarListener, ClientViewListener, BackPressHandler {
    private static final String LOGTAG = "WebViewFragment";

    /**
     * Stays null until initGestures runs, and the touch interceptor installed there is the only
     * code that uses it.
     */
    private GestureTracker gestureTracker = null;
    /**
     * Static, so every instance shares it; getMaxTabCount hands it to the superclass.
     */
    private static int maxTabCount = 19;

    /**
     * Set to true while the find-in-page dialog is open, through onWebFindDialogEvent. The drag
     * callback checks it so that auto-fullscreen leaves the bars alone while that dialog has taken
     * over the toolbar's space.
     */
    private boolean findDialogShowing = false;

    /**
     * Both menus are built again on each configuration change, so these references are replaced
     * rather than kept.
     */
    MainMenu mainMenu;
    ModeSettingMenu modeSettingMenu;

    /**
     * Builds the view that holds the page views, and wires only its drag callback here; the touch
     * interceptor is added later by initGestures, which casts clientViewProvider back to
     * MxClientViewContainer.
     */
    private ClientViewHost createClientViewContainer() {
        MxClientViewContainer contentView = new MxClientViewContainer(getActivity());
        contentView.setDragCallback(new MxClientViewContainer.Callback() {

            @Override
            public void onBeginDrag() {

            }

            @Override
            public void onDrag(float dragY) {
                // Bars move only when auto-fullscreen is on, the find dialog is closed and the
                // title panel is not GONE. The sign of dragY picks the direction: 15 shows the
                // bars, while -15 and also 0 hide them.
                if (BrowserSettings.getInstance().autoFullscreen && !findDialogShowing
                    && webPanel.getView().getVisibility() != View.GONE) {
                    if (dragY > 0) showBars();
                    else hideBars();
                }
            }

            @Override
            public void onEndDrag() {
                // This block is empty, so the end of a drag leaves the bars where the last onDrag
                // put them.
                if (BrowserSettings.getInstance().autoFullscreen) {

                }
            }
        });

        return contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The open menus are dismissed first because the init calls below replace the fields with
        // new instances, after which the old ones could no longer be reached to close them.
        if (mainMenu.isShowing()) {
            mainMenu.dismiss();
        }

        if (modeSettingMenu.isShowing()) {
            modeSettingMenu.dismiss();
        }

        // Both menus and the floating toolbar are rebuilt against the existing bottomContainer,
        // toolbar and contentView; the views themselves are not inflated again.
        initMainMenu();

        initModeSettingMenu();

        initFloatToolbar(contentView);
    }

    @DebugLog
    @Override
    public void onResume() {
        super.onResume();

        // toolbar and bottomContainer are assigned only in setupViews, so they are guarded in case
        // resume runs before the content view exists.
        if (toolbar != null) {
            toolbar.updateButtons();
        }

        // Only the active tab is resumed; tabs in the background get no lifecycle call from here.
        if (clientViewManager.getActiveView() != null) {
            clientViewManager.getActiveView().onResume();
        }

        if (bottomContainer != null) {
            updateContentPadding();
        }
    }

    /**
     * Without auto-fullscreen the bars stay on screen, so the content gets bottom padding equal to
     * the toolbar background height plus the top bar height. With auto-fullscreen the padding is
     * 0, because the bars slide away instead.
     */
    private void updateContentPadding() {
        if (!BrowserSettings.getInstance().autoFullscreen) {
            int padding = getResources().getDimensionPixelSize(R.dimen.tb_bg_height) +
                          getResources().getDimensionPixelSize(R.dimen.common_top_height);
            bottomContainer.setPadding(0, 0, 0, padding);
        }
        else {
            bottomContainer.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.warn(LOGTAG, "onPause");
        // Matches onResume: only the active view is paused, and nothing happens when no tab is
        // open.
        if (clientViewManager.getActiveView() != null) {
            clientViewManager.getActiveView().onPause();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Order matters here. The container and manager come first because MultiWindowPage and the
     * menus use them, and the menus need bottomContainer and toolbar. The container view is added
     * before the float toolbar, which targets the toolbar's home view. Gestures come last because
     * they cast clientViewProvider back to the container type created here.
     */
    @DebugLog
    private void setupViews(FrameLayout contentView) {
        clientViewProvider = createClientViewContainer();
        clientViewManager = createClientViewManager();
        bottomContainer = (ViewGroup) contentView.findViewById(R.id.container);
        toolbar = (WebToolbar) contentView.findViewById(R.id.main_toolbar);
        webPanel = (TitlePanelView) contentView.findViewById(R.id.progress_panel);

        webPanel.setTitlePanelListener(new TitlePanelView.TitlePanelListener() {
            @Override
            public void onCollect(int color) {
                // The int from the panel is passed straight through as a menu id, so it lands in
                // the same branches as a menu click; for example, 2 opens the collect dialog.
                // menuItem is null here, and every branch that touches it checks for that.
                onMenuItemSelected(color, null);
            }

            @Override
            public void onRefresh() {
                // Assumes an active tab exists, as the panel's refresh and stop controls act on
                // the current page.
                getClientViewManager().getActiveView().reload();
                FlurryAnalytics.logEvent("web_menu_reload");
            }

            @Override
            public void onStopLoading() {
                getClientViewManager().getActiveView().stopLoading();
                FlurryAnalytics.logEvent("web_menu_reload");
            }

            @Override
            public void onAdblockClick() {

            }

        });

        // The multi-window page is a shared instance; it is given this fragment's manager and
        // listener each time the views are set up.
        MultiWindowPage.getInstance().init(this.getActivity(), getClientViewManager());
        MultiWindowPage.getInstance().setListener(this.multiWindowListener);
        initMainMenu();
        initModeSettingMenu();
        toolbar.setToolbarListener(this);
        // Places the page container inside bottomContainer, which is also the parent both menus
        // are built on.
        bottomContainer.addView(clientViewProvider.getView());
        ClientViewControl.getInstance().registerDefaultViews(this);

        initFloatToolbar(contentView);
        initGestures();
        // Pushes the content down by the top bar height so it starts below the title panel, the
        // same offset showBars uses when the bars are visible.
        animateContentTop();
    }

    @DebugLog
    private void animateContentTop() {
        int toolBarHeight = this.getActivity().getResources().getDimensionPixelSize(R.dimen.common_top_height);
        // Animates to an absolute y, so calling this again does not stack offsets.
        bottomContainer.animate().y(toolBarHeight).start();
    }

    /**
     * Rebuilt by initFloatToolbar on creation and on each configuration change.
     */
    FloatToolbar floatToolbar;

    @DebugLog
    private void initFloatToolbar(FrameLayout containerView) {
        // The old instance is unregistered from the bus before the field is overwritten, so it
        // stops receiving events; onDestroy does the same for the last one.
        if (floatToolbar != null) {
            floatToolbar.unregisterBus();
        }
        floatToolbar = new FloatToolbar(getContext());
        floatToolbar.setupView(containerView);
        // Anchors the floating toolbar to the bottom toolbar's home view, so toolbar must already
        // be assigned.
        floatToolbar.setTargetView(toolbar.getHomeView());
        floatToolbar.setFloatListener(this);
    }

    @DebugLog
    private void initModeSettingMenu() {
        modeSettingMenu = new ModeSettingMenu((FrameLayout) bottomContainer,
                                              -1,
                                              -1);

        // Clicks are passed on to onMenuItemSelected, so this menu and the main menu share one
        // dispatcher.
        modeSettingMenu.setMenuListener(new MxMenuImpl.MxMenuListener() {

            @Override
            public void onMenuShow() {
                // Raises bottomContainer, the menu's parent, so the menu is drawn above the
                // sibling panel and toolbar.
                ViewUtils.bringToFront(WebViewFragment.this.bottomContainer);
                LogUtils.warn("MxModeSettingMenu", "onMenuShow");
            }

            @Override
            public void onMenuItemClick(int id,
                                        MxMenuItem item) {
                onMenuItemSelected(id, item);
                LogUtils.warn("MxModeSettingMenu", "onItemClickListener");
            }

            @Override
            public void onMenuDismiss() {
                LogUtils.warn("MxModeSettingMenu", "onMenuDismiss");
            }
        });
    }

    @DebugLog
    private void initMainMenu() {
        mainMenu = new MainMenu(
                (FrameLayout) bottomContainer,
                toolbar.getMenu(),
                -1,
                -1);

        mainMenu.setMenuListener(new MxMenuImpl.MxMenuListener() {

            @Override
            public void onMenuShow() {
                ViewUtils.bringToFront(WebViewFragment.this.bottomContainer);
                // The menu button shows its selected drawable while the menu is open;
                // onMenuDismiss puts back the normal one, and both come from the active skin.
                WebViewFragment.this.toolbar.getMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_tabbar_menu_selecet));
            }

            @Override
            public void onMenuItemClick(int id,
                                        MxMenuItem item) {
                onMenuItemSelected(id, item);
            }

            @Override
            public void onMenuDismiss() {
                WebViewFragment.this.toolbar.getMenu().setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_tabbar_menu_normal));
            }
        });
    }

    /**
     * Dispatches on id through one if/else chain; the first match wins and the rest are skipped.
     * Ids matched nowhere go to the active view's handleCommand, and reach super only when that
     * returns false. If no tab is active, an unmatched id does nothing.
     */
    @Override
    protected void onMenuItemSelected(int id, final MxMenuItem menuItem) {
        if (id == 2) {
            // Hands the active page's URL and title to the collect dialog under the keys web_url
            // and web_title.
            Bundle data = new Bundle();
            BrowserClientView currentView = getClientViewManager().getActiveView();
            data.putString("web_url", currentView.getUrl());
            data.putString("web_title", currentView.getTitle());
            CollectDialogHelper.showChooseDialog(getActivity(), data);
            FlurryAnalytics.logEvent("web_add_molebox");
        }
        else if (id == R.drawable.tb_btn_forward) {
            clientViewManager.getActiveView().goForward();
        }
        else if (id == R.drawable.notify_icon) {
            // Arguments are attached only when the URL is not empty, so for a blank page the info
            // fragment opens with no bundle at all.
            WebViewInfoFragment fragment = new WebViewInfoFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MxFullScreenStyle);
            String url = getClientViewManager().getActiveView().getUrl();
            String title = getClientViewManager().getActiveView().getTitle();
            if (!TextUtils.isEmpty(url)) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                bundle.putString("title", title);
                fragment.setArguments(bundle);
            }

            fragment.show(getActivity().getSupportFragmentManager(), "info");
        }
        else if (id == R.string.menu_np) {
            // Acts as a toggle. When images are not restricted, a dialog picks a policy and the
            // effects run in its callback. When they are restricted, every image is allowed again
            // at once.
            if (!SmartDisplayImageController.getInstance().isImagePolicyRestricted()) {
                SmartDisplayImageController.getInstance().showPolicyDialog(getActivity(), new SmartDisplayImageController.ImagePolicyListener() {
                    @Override
                    public void onPolicyChanged(int policy) {
                        String changedMessage = getString(R.string.common_changed, getString(R.string.menu_np));
                        SnackbarManager.getInstance().showText(changedMessage);
                        WebSettings2.getInstance().reloadSettings();
                        if (menuItem != null) {
                            menuItem.setSelectState(SmartDisplayImageController.getInstance().isImagePolicyRestricted());
                        }
                    }
                });
            }
            else {
                String cancelMessage = getString(R.string.common_canceled, getString(R.string.menu_np));
                SmartDisplayImageController.getInstance().allowAllImages();
                SnackbarManager.getInstance().showText(cancelMessage);
                WebSettings2.getInstance().reloadSettings();
                // Pages are reloaded only on releases before KitKat (API 19); from KitKat on, only
                // the settings are reloaded.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    getClientViewManager().getActiveView().reload();
                }
                if (menuItem != null) {
                    menuItem.setSelectState(SmartDisplayImageController.getInstance().isImagePolicyRestricted());
                }
            }
            FlurryAnalytics.logEvent("web_menu_no_image");
        }
        else if (id == R.string.menu_moon) {
            // Toggles the night skin and picks the skin to switch to. When night is on, the target
            // is the current skin, or skin_default if the current one is nightskin.skin;
            // skin_default is applied after a 600 ms delay. When night is off, the target is
            // nightskin.skin. Any target other than skin_default is then loaded by SkinLoader
            // below.
            final String current;
            if (BrowserSettings.getInstance().isNightSkin()) {
                DialogFactory.getInstance().showThemedDialogAsync(this.getActivity(), bottomContainer, false);
                final String unload = SkinUtils.getCurrentSkin(getContext());
                final String dskin;
                // Example: with the current skin "nightskin.skin", dskin becomes "skin_default",
                // so the delayed default switch runs and the loader step further down is skipped.
                if ("nightskin.skin".equals(unload)) {
                    dskin = "skin_default";
                } else {
                    dskin = unload;
                }
                if (dskin.equals("skin_default")) {
                    Handler handlerLoadNightSkin = new Handler();
                    handlerLoadNightSkin.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SkinLoader.getInstance().useDefaultSkin();
                            BusProvider.getInstance().post(new SkinEvent(dskin));
                        }
                    }, 600);
                }
                current = dskin;
            } else {
                SkinUtils.saveSkin(getContext(), SkinUtils.getSavedSkin(getContext()));
                current = "nightskin.skin";
            }

            // Only non-default skins go through the loader; the default skin was already handled
            // by the delayed runnable above.
            if (!current.equals("skin_default")) {
                final String loadSkin = current;
                SkinLoader.getInstance().load(current, new ILoaderListener() {
                    @Override
                    public void onStart() {
                        DialogFactory.getInstance().showThemedDialogAsync(WebViewFragment.this.getActivity(), bottomContainer, true);
                    }

                    @Override
                    public void onSuccess() {
                        Handler handlerLoadDefaultSkin = new Handler();
                        // After a successful load, the SkinEvent is posted and the skin applied
                        // 600 ms later, the same delay used for the switch back to the default
                        // skin.
                        handlerLoadDefaultSkin.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                BusProvider.getInstance().post(new SkinEvent(loadSkin));
                                SkinLoader.getInstance().applySkin();
                            }
                        }, 600);
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }

            if (menuItem != null) {
                menuItem.setSelectState(BrowserSettings.getInstance().isNightSkin());
            }
        }
        else if (id == R.string.menu_bulb) {
            // Flips the keep-screen-on setting in memory, then stores it under
            // browser_default_wakelock so it survives a restart.
            BrowserSettings.getInstance().defaultWakelock = !BrowserSettings.getInstance().defaultWakelock;
            SharedPrefUtils.getPreferences(getContext()).edit().putBoolean("browser_default_wakelock",
                                                                           BrowserSettings.getInstance().defaultWakelock).apply();

            String message = getString(R.string.common_changed, getString(R.string.menu_bulb));
            // The snackbar says "changed" when the feature is now on and "canceled" when it is now
            // off.
            String state = BrowserSettings.getInstance().defaultWakelock
                           ? message
                           : getString(R.string.common_canceled, getString(R.string.menu_bulb));

            SnackbarManager.getInstance().showText(state);
            if (menuItem != null) {
                menuItem.setSelectState(BrowserSettings.getInstance().defaultWakelock);
            }

            // FLAG_KEEP_SCREEN_ON is set on the hosting activity's window, so it covers every view
            // in that window, not just this page.
            if (BrowserSettings.getInstance().defaultWakelock) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            FlurryAnalytics.logEvent("web_menu_blub");
        }
        else if (id == R.string.menu_ghost) {
            // Flips traceless mode, stores it, then posts a TracelessEvent so other bus
            // subscribers can react to the new value.
            WebSettings2.getInstance().traceless = !WebSettings2.getInstance().traceless;
            SharedPrefUtils.getPreferences(getContext())
                           .edit()
                           .putBoolean("traceless", WebSettings2.getInstance().traceless).apply();
            String message = getString(R.string.common_changed, getString(R.string.menu_ghost));

            String state = WebSettings2.getInstance().traceless
                           ? message
                           : getString(R.string.common_canceled, getString(R.string.menu_ghost));

            SnackbarManager.getInstance().showText(state);
            if (menuItem != null) {
                menuItem.setSelectState(WebSettings2.getInstance().traceless);
            }
            BusProvider.getInstance().post(new TracelessEvent());
            FlurryAnalytics.logEvent("web_menu_ghost");
        }
        else if (id == R.string.menu_launcher) {
            // Opens the quick-add dialog prefilled with the active page's URL and title.
            QuickAddFragment quickAddFragment = new QuickAddFragment();
            Bundle args = new Bundle();
            args.putString("url", getClientViewManager().getActiveView().getUrl());
            args.putString("title", getClientViewManager().getActiveView().getTitle());
            quickAddFragment.setArguments(args);
            quickAddFragment.show(getFragmentManager(), "quick");
            FlurryAnalytics.logEvent("web_menu_launcher");
        }
        else if (id == R.string.menu_pc_mode) {
            // Toggles desktop mode. On, the desktop user-agent string is stored under ua_type;
            // off, ua_type is set to null. syncSharedPreferences then reads the preferences back
            // into WebSettings2, and the active page reloads so it is fetched again with the new
            // agent.
            WebSettings2.getInstance().pcMode = !WebSettings2.getInstance().pcMode;
            if (WebSettings2.getInstance().pcMode) {
                SharedPrefUtils.putString(getContext(), "ua_type", getString(R.string.menu_pc_ua));
                String message = getString(R.string.common_changed, getString(R.string.menu_pc_mode));
                SnackbarManager.getInstance().showText(message);
            }
            else {

                SharedPrefUtils.putString(getContext(), "ua_type", null);
                String message = getString(R.string.common_changed, getString(R.string.menu_phone_mode));
                SnackbarManager.getInstance().showText(message);
            }

            WebSettings2.getInstance().syncSharedPreferences(SharedPrefUtils.getPreferences(getContext()));
            if (menuItem != null) {
                menuItem.setSelectState(WebSettings2.getInstance().pcMode);
            }
            BrowserClientView currentView = getClientViewManager().getActiveView();
            currentView.reload();
            FlurryAnalytics.logEvent("web_menu_mode");
        }
        else if (id == R.string.menu_share) {
            shareCurrentPage();
            FlurryAnalytics.logEvent("web_menu_share");
        }
        else if (id == R.string.account_setting) {
            openSettings();
        }
        else if (id == R.string.menu_note) {
            NoteLauncher.openNoteHome(getActivity(), true);
            FlurryAnalytics.logEvent("menu_molebox");
        }
        else if (id == R.string.account_history) {
            HistoryManager.getInstance().openHistory(getActivity());
            FlurryAnalytics.logEvent("user_center_history");
        }
        else if (id == R.string.account_download) {
            getActivity().startActivity(new Intent(getActivity(), DownloadActivity.class));
            FlurryAnalytics.logEvent("user_center_download");
        }
        else if (getClientViewManager().getActiveView() != null &&
                 !getClientViewManager().getActiveView().handleCommand(id, null)) {
            super.onMenuItemSelected(id, menuItem);
        }
    }

    @DebugLog
    private void initGestures() {
        // Loads the configured stroke patterns before the tracker starts, since onGesture walks
        // GestureConfig.getGestures on every gesture.
        GestureConfig.load(getActivity().getApplicationContext());
        gestureTracker = new GestureTracker(getActivity().getApplicationContext(), new GestureTracker.GestureCallback() {
            @Override
            public void onGesture(String gestures) {
                LogUtils.warn(LOGTAG, "current gesture:" + gestures);
                // Compares stroke strings ignoring case and stops at the first match, so if two
                // entries share a stroke, the one listed earlier wins.
                for (GestureConfig.GestureEntry gesture : GestureConfig.getGestures()) {
                    if (gestures.equalsIgnoreCase(gesture.strokes)) {
                        handleGesture(gesture.id);
                        break;
                    }
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1,
                                    MotionEvent e2,
                                    float distanceX,
                                    float distanceY) {
                return false;
            }
        });

        ((MxClientViewContainer) clientViewProvider).setTouchInterceptor(new MxClientViewContainer.TouchInterceptor() {
            @Override
            public boolean onInterceptTouch(MotionEvent target) {
                if (WebSettings2.getInstance().isGestureEnabled()) {
                    gestureTracker.processTouchEvent(target);
                }

                return false;
            }
        });
    }

    /**
     * Maps a gesture id to a tab action. Previous and next stay within bounds: with 3 tabs and
     * index 2 active, next does nothing, and at index 0, previous does nothing. Each branch also
     * asks UserGuideHelper to show its tip.
     */
    private void handleGesture(int gestureId) {
        switch (gestureId) {
            case R.id.gesture_prev_tab:
                UserGuideHelper.getInstance().showGuide(UserGuideHelper.GESTURE_PRE_TAB_TIP, true);
                int index = getClientViewManager().getActiveIndex();
                if (index > 0) {
                    getClientViewManager().activateGroup(index - 1);
                }
                break;
            case R.id.gesture_next_tab:
                LogUtils.warn(LOGTAG, "gesture_next_tab");
                UserGuideHelper.getInstance().showGuide(UserGuideHelper.GESTURE_NEXT_TAB_TIP, true);
                int current = getClientViewManager().getActiveIndex();
                if (current < getClientViewManager().getGroupCount() - 1) {
                    getClientViewManager().activateGroup(current + 1);
                }
                break;
            case R.id.gesture_close_tab:
                LogUtils.warn(LOGTAG, "gesture_close_tab");
                closeCurrentTab();
                UserGuideHelper.getInstance().showGuide(UserGuideHelper.GESTURE_CLOSE_TAB_TIP, true);
                break;
            case R.id.gesture_redo_close_tab:
                LogUtils.info(LOGTAG, "gesture_undo_close_tab");
                UserGuideHelper.getInstance().showGuide(UserGuideHelper.GESTURE_UNDO_TIP, true);
                // Reopens the most recently saved URL from urlHistory in a new tab to the right of
                // the current one, opened in the background and tagged as local. An empty result
                // only logs.
                String url = urlHistory.pop();
                if (!TextUtils.isEmpty(url)) {
                    this.openUrlInTab(url, TabPosition.RIGHT, "com.mx.garralia.local", true);
                }
                else {
                    LogUtils.warn(LOGTAG, "has no more close tab");
                }
                break;

        }
    }

    @Subscribe
    public void onNetworkChanged(NetworkEvent event) {
        String action = event.getAction();
        if ("com.mx.action.mobile.enabled".equals(action) || "com.mx.action.wifi.enabled".equals(action)) {
            if (SmartDisplayImageController.getInstance().isWifiOnlyPolicy()) {
                WebSettings2.getInstance().reloadSettings();
            }
        }
    }

    /**
     * Activates a neighbour before removing, preferring the tab on the left. Example: with tabs
     * 0..2 and 0 active, tab 1 is activated and tab 0 removed. With a single tab, the home page is
     * shown instead. currentIndex is read before activation, so the removal still targets the
     * closed tab.
     */
    private void closeCurrentTab() {
        int currentIndex = getClientViewManager().getActiveIndex();
        int priorIndex = currentIndex - 1;
        int nexIndex = currentIndex + 1;
        if (priorIndex > -1) {
            getClientViewManager().activateGroup(priorIndex);
        }
        else if (nexIndex < getClientViewManager().getGroupCount()) {
            getClientViewManager().activateGroup(nexIndex);
        }
        else {
            returnToHomePage();
        }
        removeTab(currentIndex, true);
    }

    private void openSettings() {
        getActivity().startActivity(new Intent(getActivity(), SettingPage.class));
        FlurryAnalytics.logEvent("user_center_settings");
    }

    @Override
    protected void handleQrLogin(String query) {
        if (query.startsWith("mx://qrlogin")) {
            query = query.length() > "mx://qrlogin".length() ? query.substring("mx://qrlogin".length() + 1) : "";
        }
        LogUtils.warn(LOGTAG, "query=" + query);
        try {
            String decryptedValue = CryptoUtils.decryptUrl(query, "YOUR_QR_LOGIN_KEY");
            AccountManager.getInstance().loginByToken(decryptedValue);
            LogUtils.warn(LOGTAG, "value decrypted");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareCurrentPage() {
        String url = getClientViewManager().getActiveView().getUrl();
        if (url == null || !url.startsWith("mx://")) {
            AppUtils.shareFormattedText(getContext(),
                                        getClientViewManager().getActiveView().getTitle(), url, getString(R.string.app_name));
        }
    }

    @DebugLog
    @Override
    protected boolean handleExternalUrl(String url) {
        boolean handled = true;
        LogUtils.warn(LOGTAG, "checkUrlForOtherActivity url = " + url);
        if (url.equals("mx://game_center")) {
            try {
                Intent intent = new Intent();
                intent.setAction("com.calsano.mge.action.open_gamecenter");
                startActivity(intent);
            }
            catch (ActivityNotFoundException gameNotFound) {
                LogUtils.warn(LOGTAG, gameNotFound.getMessage(), gameNotFound.fillInStackTrace());
            }
        }
        else if (url.equals("mx://didi_taxi")) {

        }
        else if (url.equals("mx://anr")) {
            String anrInfo = FileUtils.readFile(new File("/data/anr/traces.txt"));
            LogUtils.writeToFile(anrInfo, "MxBrowserAnr.txt");
        }
        else if (url.startsWith("mge://")) {
            Intent openSchemeIntent = new Intent("android.intent.action.VIEW");
            openSchemeIntent.setData(Uri.parse(url));
            if (openSchemeIntent.resolveActivity(getContext().getPackageManager()) != null) {
                try {
                    startActivity(openSchemeIntent);
                }
                catch (ActivityNotFoundException mgeNotFound) {
                    LogUtils.warn(LOGTAG, mgeNotFound.getMessage(), mgeNotFound.fillInStackTrace());
                }
            }
        }
        else if (url.equals("mx://info")) {
            String info = AppEnvironment.getInstance().getDeviceInfoString();
            SnackbarManager.getInstance().showText(info);
            Log.e("info", info);
        }
        else if (url.equals("mx://error")) {
            int i = 1 / 0;
        }
        else if (url.equals("mx://log")) {
            try {
                Process p = Runtime.getRuntime().exec("logcat -d");
                LogUtils.dumpLogcatToFile(p.getInputStream(), "MxBrowserLogCat.txt");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (url.startsWith("mx://qrlogin")) {
            handleQrLogin(url);
        }
        else if (url.equals("mx://gift_box")) {

        }
        else {
            Intent intent;
            // A parsed intent URI gets the BROWSABLE category and a cleared component, and so does
            // its selector. Android can then only start activities that declare themselves
            // browsable, and never a class named in the link. A URI that fails to parse is left
            // for the page to load.
            if (url.startsWith("intent:") || url.startsWith("#Intent;")) {
                intent = IntentUtils.parseIntentUri(url);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    Intent selector = intent.getSelector();
                    if (selector != null) {
                        selector.addCategory(Intent.CATEGORY_BROWSABLE);
                        selector.setComponent(null);
                    }
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    handled = false;
                }
            }
            else if (url.startsWith("rtsp://")) {
                intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() == 0) {
                }
                else startActivity(intent);
            }
            else if (url.equalsIgnoreCase("mx://login") || url.equalsIgnoreCase("mx://fav") || url.equalsIgnoreCase("about:favorites") ||
                     url.equalsIgnoreCase("mx://help") || url.equalsIgnoreCase("mx://feedback")) {
                // handled without opening anything
            }
            else if (url.startsWith("wtai://wp/")) {
                try {
                    if (url.startsWith("wtai://wp/mc;")) {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("tel:" + url.substring("wtai://wp/mc;".length()))));
                    }
                    else {
                        handled = false;
                    }
                }
                catch (ActivityNotFoundException urlNotSupported) {
                    LogUtils.warn(LOGTAG, urlNotSupported.getMessage(), urlNotSupported.fillInStackTrace());
                    handled = false;
                }
            }
            else if (url.startsWith("tel:")) {
                // A failed dial is only printed; handled stays true, so the link is still not
                // loaded in the page.
                try {
                    startActivity(new Intent("android.intent.action.VIEW",
                                             Uri.parse(url)));
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else if (url.startsWith("mailto:")) {
                // A mail link opens with SENDTO; if no app can take it, handled becomes false and
                // the page tries to load it.
                try {
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent("android.intent.action.SENDTO", uri);
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    handled = false;
                }
            }
            else if (url.endsWith(".mp3")
                     || url.endsWith(".wav")
                     || url.endsWith(".mid")
                     || url.endsWith(".amr")) {
                handled = false;
            }
            else if (url.startsWith("rtsp:") || url.endsWith(".sdp") || url.endsWith(".m3u8") || url.endsWith(".3gp") || url.endsWith(".mp4")) {
                handled = false;
            }
            else if (url.matches("^(https?|mx|file|content)://.*")) {
                handled = false;
            }
            else if (url.startsWith("javascript:")) {
                handled = false;
            }
            else if (url.startsWith("about:")) {
                // Only about:last, about:history, about:plugins and about:config are claimed,
                // matched ignoring case; about:blank, for example, returns false.
                handled = (url.equalsIgnoreCase("about:last") || url.equalsIgnoreCase("about:history")
                           || url.equalsIgnoreCase("about:plugins") || url.equalsIgnoreCase("about:config"));
            }
            else if ((url.contains("://") && !url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")) ||
                     url.startsWith("magnet:") ||
                     url.startsWith("thunder:") ||
                     url.startsWith("flashget:") ||
                     url.startsWith("ed2k:")) {
                try {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                catch (ActivityNotFoundException | NullPointerException e) {
                    e.printStackTrace();
                    handled = false;
                }
            }
            else {
                handled = false;
            }
        }
        return handled;
    }

    private String trimUrlSpaces(String url) {
        if (url == null || !url.startsWith("http")) return url;

        int space = url.indexOf(" ");
        if (space > 0) {
            String s[] = url.split("\\?");
            if (s.length == 2) {
                s[0] = s[0].replaceAll(" ", "");
                url = s[0] + "?" + s[1];
            }
            else {
                url = url.replaceAll(" ", "");
            }
        }

        return url;
    }

    @Override
    protected String resolveInputUrl(String url) {
        boolean isInternalUrl = url.startsWith("file:") ||
                                url.startsWith("mx:");
        String searchedUrl = trimUrlSpaces(url);

        if (isInternalUrl) {
            if (searchedUrl.startsWith("mx://search?word=")) {
                String word = searchedUrl.substring("mx://search?word=".length(), searchedUrl.length());
                searchedUrl = SearchEngineManager.getInstance().buildSearchUrl(word);
            }
        }
        else {
            if (UrlUtils.isWebUrl(searchedUrl)) {
                Uri uri = Uri.parse(searchedUrl);
                boolean addHttp = false;
                if (!UrlUtils.isHttpUrl(searchedUrl)) {
                    addHttp = UrlUtils.hasPort(searchedUrl);
                }

                if (TextUtils.isEmpty(uri.getScheme()) || UrlUtils.isPhoneNumber(uri.getScheme()) || addHttp) {
                    searchedUrl = "http://" + searchedUrl;
                }
            }
            else {
                searchedUrl = SearchEngineManager.getInstance().buildSearchUrl(searchedUrl);
            }
        }

        return searchedUrl;
    }

    private MxBrowserClientView createClientView(String url,
                                                 String appId) {
        MxBrowserClientView mxBrowserClientView = null;
        // Untagged views get the appId "com.mx.garralia.others". A null return means
        // ClientViewControl made no view, and openTabWithUrl then goes to the home page.
        if (appId == null) {
            appId = "com.mx.garralia.others";
        }
        mxBrowserClientView = ClientViewControl.getInstance().createNewClientView(url);
        if (mxBrowserClientView == null) {
            mxBrowserClientView = null;
        }
        else {
            mxBrowserClientView.setAppId(appId);
        }
        return mxBrowserClientView;
    }

    /**
     * For CURRENT, the same URL as the active page just reloads, any other URL replaces the active
     * tab in place, and with no tabs a new tab opens at 0. Other positions compute an insert
     * index. FIRST is 0. LEFT is active minus one, floored at 0, so with index 3 active it gives
     * 2. RIGHT is active plus one, and LAST is the tab count. Any other position inserts at 0.
     */
    private void openUrlInTab(String url,
                              TabPosition position,
                              String appId,
                              boolean openInBackground) {
        LogUtils.warn(LOGTAG, "openUrlInTab: url" + url);

        String verifiedUrl = resolveInputUrl(url);
        int index = 0;

        if (position == TabPosition.CURRENT) {
            if (getClientViewManager().getGroupCount() > 0) {
                if (getClientViewManager().getActiveView() != null &&
                    verifiedUrl.equals(getClientViewManager().getActiveView().getUrl())) {
                    getClientViewManager().getActiveView().reload();
                }
                else {
                    openTabAt(verifiedUrl, appId, false, openInBackground, getClientViewManager().getActiveIndex());
                }
            }
            else {
                index = 0;
                openTabAt(verifiedUrl, appId, true, openInBackground, index);
            }
        }
        else {
            if (position == TabPosition.FIRST) {
                index = 0;
            }
            else if (position == TabPosition.LEFT) {
                index = getClientViewManager().getActiveIndex() - 1;
                if (index < 0) {
                    index = 0;
                }
            }
            else if (position == TabPosition.RIGHT) {
                index = getClientViewManager().getActiveIndex() + 1;
            }
            else if (position == TabPosition.LAST) {
                index = getClientViewManager().getGroupCount();
            }
            openTabAt(verifiedUrl, appId, true, openInBackground, index);
        }
    }

    private void openTabWithUrl(String url,
                                String appId,
                                boolean newTab,
                                boolean openInBackground,
                                int newTabIndex,
                                String playlist) {
        // The tab limit applies only when a new group would be created; loading into the existing
        // tab is never blocked.
        if (newTab && isTabLimitReached()) return;

        // resolveInputUrl runs here as well, so every opening path, including onOpenUrlEvent which
        // passes raw URLs, ends up with a resolved and trimmed address.
        url = resolveInputUrl(url);
        if (url != null) {
            url = url.trim();
        }

        MxBrowserClientView view = createClientView(url, appId);
        if (view != null) {
            LogUtils.warn(LOGTAG, "before: openURLInTab url:" + url);
            if (newTab) {
                // The URL is loaded only if the manager returns a group; a null group leaves the
                // new view unloaded.
                if (getClientViewManager().createNewGroup(view, openInBackground, newTabIndex, playlist) != null) {
                    view.loadUrl(url);
                }
            }
            else {
                // Replacing the current page makes the new view active in the current group, then
                // loads it.
                getClientViewManager().activeClientView(view);
                view.loadUrl(url);
            }
        }
        else {
            // With no view to show, the user is sent home rather than left on an empty tab.
            returnToHomePage();
        }

    }

    private void openTabAt(String url,
                           String appId,
                           boolean newTab,
                           boolean openInBackground,
                           int newTabIndex) {
        // Fixed-index variant with no playlist; used by openUrlInTab.
        openTabWithUrl(url, appId, newTab, openInBackground, newTabIndex, null);
    }

    private void openTabAfterCurrent(String url,
                                     String appId,
                                     boolean newTab,
                                     boolean openInBackground,
                                     String playlist) {
        // Always inserts right after the active tab, so opened links cluster next to the page they
        // came from.
        openTabWithUrl(url, appId, newTab, openInBackground, getClientViewManager().getActiveIndex() + 1, playlist);
    }

    @Subscribe
    public void onSettingChanged(SettingChangeEvent event) {
        // Only the website-scale setting triggers a reload, and only while this fragment is shown.
        // Other setting changes are ignored here.
        if (BrowserSettings.getInstance().websiteScale) {
            if (!isHidden()) {
                getClientViewManager().getActiveView().reload();
            }
        }
    }

    @Subscribe
    public void onOpenUrlEvent(OpenUrlEvent event) {
        if (event != null) {
            String url = event.mUrl;
            // Events with no URL are dropped, and so are events for a new tab once the tab limit
            // is reached. External URLs stop at handleExternalUrl and never open a tab.
            if (url != null && !(event.mNew && isTabLimitReached())) {
                if (!handleExternalUrl(url.trim())) {
                    // The appId records where the URL came from: share, outside, or the browser
                    // itself.
                    if (event.mIsShare) {
                        openTabAfterCurrent(url.trim(), "com.mx.garralia.share", event.mNew, event.mActive, event.mGroupId);
                    }
                    else if (event.mIsOutside) {
                        openTabAfterCurrent(url.trim(), "com.mx.garralia.outside", event.mNew, event.mActive, event.mGroupId);
                    }
                    else {
                        openTabAfterCurrent(url.trim(), "com.mx.garralia.local", event.mNew, event.mActive, event.mGroupId);
                    }
                    // Brings the web fragment to the front after loading, even when the tab was
                    // opened in the background.
                    postSwitchFragmentEvent();
                    if (event.mNew && !event.mActive) {
                        SnackbarManager.getInstance().showTextResource(R.string.open_url_in_background_tip);
                    }
                }
            }
        }
    }

    /**
     * The tag "webview" names the fragment that receivers should switch to; returnToHomePage posts
     * a SwitchFragmentEvent without setting a tag.
     */
    private void postSwitchFragmentEvent() {
        SwitchFragmentEvent e = new SwitchFragmentEvent();
        e.tag = "webview";
        BusProvider.getInstance().post(e);
    }

    @DebugLog
    @Subscribe
    public void onClientViewActive(ClientViewActiveEvent event) {
        // An index of -1 means keep the current tab. Out-of-range indexes are ignored, so with 3
        // tabs, 3 changes nothing. The active view, if any, still gets afterActive and a toolbar
        // refresh.
        if (event.activeIndex != -1) {
            int count = getClientViewManager().getGroupCount();
            if (event.activeIndex >= 0 && event.activeIndex < count) {
                LogUtils.warn("WebsiteRecorder", "active client view");
                getClientViewManager().activateGroup(event.activeIndex);
            }
        }
        BrowserClientView mxBrowserClientView = getClientViewManager().getActiveView();
        if (mxBrowserClientView != null) {
            mxBrowserClientView.afterActive();
            refreshToolbarState();
        }
        else {
            LogUtils.warn("debug", "####not has active client view ");
        }
    }

    @DebugLog
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Kept so that configuration changes can rebuild the floating toolbar and popups can attach to
     * the same root.
     */
    private FrameLayout contentView;

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {
        // Inflated with no parent, and the superclass's onCreateView returns it; setupViews must
        // run before anything else touches the toolbar fields.
        contentView = (FrameLayout) inflater.inflate(R.layout.activity_web2, null);

        setupViews(contentView);

        return contentView;
    }

    @Override
    public void onDestroy() {
        // Menu item states are refreshed before teardown, and the floating toolbar is unregistered
        // so the bus drops its handlers.
        if (modeSettingMenu != null) {
            modeSettingMenu.refreshItemStates();
        }

        if (floatToolbar != null) {
            floatToolbar.unregisterBus();
        }

        super.onDestroy();
    }

    @Override
    public void onPageStarted(BrowserClientView clientView,
                              String url,
                              Bitmap icon,
                              boolean isUpdate) {
        // isUpdate marks callbacks that should not redraw the panel. For those, a web view is only
        // measured to the display size. Otherwise the panel shows the new URL and its loading flag
        // is set to false, the value that refreshToolbarState uses while progress is below 100.
        if (isUpdate) {
            if (clientView instanceof MxWebClientView) {
                DisplayMetrics metrics = clientView.getView().getResources().getDisplayMetrics();
                ScreenUtils.measureView(((MxWebClientView) clientView).getWebView(), metrics.widthPixels, metrics.heightPixels);
            }
        }
        else {
            webPanel.setUrl(url);
            webPanel.setLoading(false);
        }
        // The ad-block count is reset at the start of every load, so a page never shows the
        // previous page's count.
        webPanel.showAdblockCount(false, 0);
    }

    @Override
    public void onPageFinished(BrowserClientView clientView,
                             String url,
                             boolean isUpdate) {
        // On a normal finish the panel title falls back to the URL when the stripped title is null
        // or empty, and the loading flag is set to true, the value used at progress 100.
        if (!isUpdate) {
            webPanel.setUrl(url);
            String title = ActivityUtils.stripUnsupportedChars(clientView.getTitle());
            if (title == null || title.isEmpty()) {
                webPanel.setTitle(url);
            }
            else {
                webPanel.setTitle(title);
            }
            webPanel.setLoading(true);
        }

        // The blocked count is read only from MxWebView instances, and only when AdBlockManager
        // reports ARM support; otherwise the count stays hidden.
        MxWebView mxWebView = clientView instanceof MxWebClientView ? (MxWebView) ((MxWebClientView) clientView).getWebView() : null;
        if (mxWebView != null && AdBlockManager.getInstance().isArmSupported()) {
            int count = mxWebView.getBlockedCount();
            webPanel.showAdblockCount(AdBlockManager.getInstance().isEnabled(), count);
        }
    }

    @Override
    public void onProgressChanged(BrowserClientView clientView,
                                  int progress,
                                  boolean isUpdate) {
        // Update callbacks do not move the progress bar, the same rule as the other page
        // callbacks.
        if (!isUpdate) {
            webPanel.setProgress(progress);
        }
    }

    @Override
    public void onVisitedHistoryUpdate(BrowserClientView clientView,
                                 String url,
                                 boolean isReload,
                                 boolean isUpdate) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(BrowserClientView clientView,
                                            String url) {
        // These two URLs are claimed without calling handleExternalUrl.
        if (url.startsWith("mx://qrlogin") || url.equals("mx://error")) {
            return true;
        }

        // handleExternalUrl runs first, so its side effects happen for every other URL. Loading is
        // taken from the view only when it returned true and the URL does not start with "http".
        // For example, "tel:123" starts the dialer and returns true, while http(s) URLs always
        // load in the view.
        return handleExternalUrl(url) && !url.startsWith("http");
    }

    @Override
    public void onReceivedTouchIconUrl(BrowserClientView clientView,
                               String url,
                               boolean precomposed,
                               boolean isUpdate) {

    }

    @Override
    public void onReceivedTitle(BrowserClientView clientView,
                               String title,
                               boolean isUpdate) {
        if (!isUpdate) {
            // A newly received title also brings the bars back, even in auto-fullscreen.
            showBars();
            webPanel.setTitle(ActivityUtils.stripUnsupportedChars(title));
        }
    }

    @Override
    public void onReceivedIcon(BrowserClientView clientView,
                                 Bitmap icon,
                                 boolean isUpdate) {
        if (!isUpdate) {
            // The panel icon changes only for normal callbacks, but the favicon is stored for the
            // view's URL either way.
            showIconSized(icon, getClientViewManager().indexOfView(clientView));
        }

        FaviconDb.FaviconStore.saveFaviconAsync(clientView.getUrl(), icon);
    }

    @Override
    protected void applyIcon(Bitmap icon,
                             int index) {
        // Ignores index: the panel only ever shows a single icon.
        webPanel.setIcon(icon);
    }

    @Override
    public void onAdblockStateChanged(BrowserClientView clientView) {

        // Any change to the ad-block state hides the count until the next page finishes or the tab
        // changes.
        webPanel.showAdblockCount(false, 0);
    }

    @Override
    public void onClientViewChanged(ClientView clientView) {
        refreshToolbarState();

    }

    /**
     * Redraws the panel from the active view after a tab switch: ad-block count, progress, title
     * with URL fallback, URL and favicon. Progress 100 sets the loading flag to true; any other
     * value, such as 40, shows that progress with the flag false.
     */
    private void refreshToolbarState() {
        BrowserClientView mxBrowserClientView = getClientViewManager().getActiveView();
        if (mxBrowserClientView != null) {
            MxWebView mxWebView = mxBrowserClientView instanceof MxWebClientView ? (MxWebView) ((MxWebClientView) mxBrowserClientView).getWebView() : null;
            if (mxWebView != null && AdBlockManager.getInstance().isArmSupported()) {
                int count = mxWebView.getBlockedCount();
                webPanel.showAdblockCount(AdBlockManager.getInstance().isEnabled(), count);
            }

            int progress = mxBrowserClientView.getLoadingProgress();
            if (progress != 100) {
                webPanel.setProgress(progress);
                webPanel.setLoading(false);
            }
            else {
                webPanel.setProgress(100);
                webPanel.setLoading(true);
            }

            toolbar.updateButtons();

            String title = getClientViewManager().getActiveView().getTitle();
            String url = getClientViewManager().getActiveView().getUrl();
            if (title == null || title.isEmpty()) {
                webPanel.setTitle(url);
            }
            else {
                webPanel.setTitle(title);
            }
            webPanel.setUrl(url);

            this.showIconSized(mxBrowserClientView.getFavicon(), getClientViewManager().getActiveIndex());
        }
    }

    @Override
    public void onClientViewGroupChange() {
        refreshToolbarState();
        // Tells subscribers how many windows the multi-window page now lists.
        MultiPageEvent event = new MultiPageEvent(MultiWindowPage.getInstance().getItemCount());
        BusProvider.getInstance().post(event);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Results are forwarded only to the active tab, which is assumed to have started the
        // request.
        if (getClientViewManager().getActiveView() != null) {
            getClientViewManager().getActiveView().onClientViewResult(data, resultCode, requestCode);
        }
    }

    @Subscribe
    public void onWebFindDialogEvent(WebFindDialogEvent event) {
        // Acts only while the title panel is VISIBLE. Opening the find dialog hides the toolbar
        // and grows bottomContainer by the toolbar's height, for example 600 plus 56 giving 656;
        // dismissing shrinks it back to 600. The toolbar height is read before its visibility
        // changes.
        if (webPanel.getView().getVisibility() == View.VISIBLE) {
            if (event.mAction == WebFindDialogEvent.CREATE) {
                int height = toolbar.getHeight();
                toolbar.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = bottomContainer.getLayoutParams();
                params.height = height + bottomContainer.getHeight();
                bottomContainer.setLayoutParams(params);
                floatToolbar.setVisibility(View.GONE);
                findDialogShowing = true;
            }
            else if (event.mAction == WebFindDialogEvent.DISMISS) {
                int height = toolbar.getHeight();
                toolbar.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = bottomContainer.getLayoutParams();
                params.height = bottomContainer.getHeight() - height;
                bottomContainer.setLayoutParams(params);
                floatToolbar.setVisibility(View.VISIBLE);
                findDialogShowing = false;
            }
        }
    }

    public boolean returnToHomePage() {
        // a home page set in Settings other than the quick dial (mx://home) opens as a page
        if (!"mx://home".equals(BrowserSettings.getInstance().homepage)) {
            BusProvider.getInstance().post(new OpenUrlEvent(BrowserSettings.getInstance().homepage));
            return false;
        }
        BusProvider.getInstance().post(new SwitchFragmentEvent());
        BusProvider.getInstance().post(new SwitchHomePageEvent("home"));
        return false;
    }

    /**
     * Receives user actions from the multi-window page and maps them onto tab operations in this
     * fragment.
     */
    private MultiWindowPage.MultiWindowEventListener multiWindowListener = new MultiWindowPage.MultiWindowEventListener() {
        @Override
        public void onNewTab() {
            returnToHomePage();
        }

        @Override
        public void onGroupSelected(ClientViewManager.ClientViewGroup group) {
            int index = getClientViewManager().indexOfGroup(group);
            // A group the manager does not know gives -1, which is only logged; no tab is
            // selected.
            if (index != -1) {
                if (group != null && group.equals(getClientViewManager().getActiveGroup())) {
                    FlurryAnalytics.logEvent("multi_window_select_current_item");
                }
                else {
                    FlurryAnalytics.logEvent("multi_window_select_non_current_item");
                }

                selectTab(index);
            }
            else {
                LogUtils.error(LOGTAG, "select windowsItem failed index is -1");
            }
        }

        @Override
        public void onGroupClosed(final ClientViewManager.ClientViewGroup group,
                                    boolean is_transparent_item) {
            // Closing is posted to the view's queue so it runs after the current callback returns,
            // and the group's index is looked up at that moment rather than when the callback was
            // called.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    closeTab(getClientViewManager().indexOfGroup(group));
                    FlurryAnalytics.logEvent("multi_window_up_slide_to_delete");
                }
            });
        }

        @Override
        public void onCloseAllWindow() {
            onCloseAllClientView();
        }
    };

    public void selectTab(int position) {
        getClientViewManager().activateGroup(position);
        postSwitchFragmentEvent();
    }

    public void closeTab(int position) {
        // With a single tab left, home is shown first and the tab is then removed; otherwise
        // removal lets the manager pick the next tab.
        if (getClientViewManager().getGroupCount() == 1) {
            returnToHomePage();
        }
        removeTab(position, true);
    }

    public void onCloseAllClientView() {
        // Each tab's URL is saved to urlHistory in tab order, and animations are cleared before
        // all groups go. Each group's current view is cast to MxBrowserClientView.
        for (int i = 0; i < getClientViewManager().getGroupCount(); i++) {
            MxBrowserClientView mxBrowserClientView = (MxBrowserClientView) getClientViewManager().getGroup(i).getCurrentView();
            if (mxBrowserClientView != null) {
                mxBrowserClientView.clearAnimation();
            }

            if (urlHistory != null) {
                saveTabUrl(i);
            }
        }

        getClientViewManager().clearGroups();
        returnToHomePage();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.warn(LOGTAG, "onHiddenChanged:" + hidden);
        // Hiding pauses the active tab and showing resumes it, in line with onPause and onResume;
        // null checks allow this before the views exist.
        if (hidden) {
            if (clientViewManager != null && clientViewManager.getActiveView() != null) {
                clientViewManager.getActiveView().onPause();
            }
        }
        else {
            if (clientViewManager != null && clientViewManager.getActiveView() != null) {
                clientViewManager.getActiveView().onResume();
            }
        }
    }

    @Subscribe
    public void onNotifyNewsInfo(final PopupEvent popupEvent) {
        // Popups are shown only while the app is in the foreground. Visibility is checked again on
        // the main thread, because the fragment may be hidden by the time the runnable runs.
        if (MxBrowser.ActivityForegroundTracker.isInForeground()) {
            TaskManager.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        int width = 0;
                        try {
                            // On tablets, the popup width is the dialog content width plus a
                            // common_s3 margin on each side. On phones the width stays 0.
                            if (AppEnvironment.getInstance().isTablet()) {
                                width = DialogWindowUtils.getTabletContentWidth(ApplicationHolder
                                                                                        .getApplicationContext()) + 2 *
                                        (int) getResources().getDimension(R.dimen.common_s3);
                            }
                            PushHandler.showPopupAdaptive(contentView, popupEvent, width);
                        }
                        catch (PushException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Subscribe
    public void onCollectSuccessEvent(CollectSuccessEvent event) {
        // Refreshes the collect icon for the URL the panel currently shows, after a successful
        // collect.
        webPanel.setCollectIcon(webPanel.getUrl());
    }

    // The bus finds the subscribing methods a class declares itself, not those of its superclass.
    @Subscribe
    @Override
    public void onWebSelectEvent(WebSelectEvent event) {
        super.onWebSelectEvent(event);
    }

    public void removeTab(int position,
                          boolean animate) {
        // The URL is saved before the group is removed, while its view can still be read.
        saveTabUrl(position);
        getClientViewManager().removeGroup(position, animate);
    }

    private void saveTabUrl(int position) {
        if (getClientViewManager().getGroup(position) != null) {
            BrowserClientView view = getClientViewManager().getGroup(position).getCurrentView();
            if (view != null && urlHistory != null) {
                urlHistory.push(view.getUrl());
            }
        }
    }

    @Override
    public boolean handlerBackPress() {
        if (canGoBack()) {
            onBack();
        }
        else {
            onClose();
        }
        return true;
    }

    @Override
    public void onBack() {
        if (clientViewManager.getActiveView() != null) {
            clientViewManager.getActiveView().goBack();
        }

    }

    @Override
    public void onPrevious() {

        // Assumes an active view exists; the forward button is expected to act only on an open
        // page.
        clientViewManager.getActiveView().goForward();
    }

    @Override
    public boolean canGoBack() {
        // With no active tab, back and forward both report false.
        return clientViewManager.getActiveView() != null ? clientViewManager.getActiveView().canGoBack() : false;
    }

    @Override
    public boolean canGoForward() {
        return clientViewManager.getActiveView() != null ? clientViewManager.getActiveView().canForward() : false;
    }

    @Override
    public void onHome() {
        returnToHomePage();
    }

    @Override
    public void onMenu() {
        // Shows the main menu; mainMenu must have been built by setupViews.
        mainMenu.show(true);
    }

    @Override
    public void onClose() {
        // Same neighbour choice as closeCurrentTab: the left tab first, then the right, then the
        // home page; the captured index is removed last.
        int currentIndex = getClientViewManager().getActiveIndex();
        int priorIndex = currentIndex - 1;
        int nexIndex = currentIndex + 1;
        if (priorIndex > -1) {
            getClientViewManager().activateGroup(priorIndex);
        }
        else if (nexIndex < getClientViewManager().getGroupCount()) {
            getClientViewManager().activateGroup(nexIndex);
        }
        else {
            returnToHomePage();
        }
        removeTab(currentIndex, true);
    }

    @Override
    public boolean isFullscreen() {
        // These state queries report fixed values to the toolbar and never reflect the page.
        return false;
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onClose2() {
        // The floating toolbar's close button uses the same path as the close gesture.
        closeCurrentTab();
    }

    @Override
    public void onMultiPage() {
        // The multi-window page opens only when a group is active.
        if (getClientViewManager().getActiveGroup() != null) {
            MultiWindowPage.getInstance().show(MultiWindowPage.SOURCE_FROM_WEB);
        }
    }

    @Override
    public void onHome2() {
        returnToHomePage();
        FlurryAnalytics.logEvent("web_tb_home");
    }

    @Override
    public void onMenu2() {
        LogUtils.warn("float_menu", "web fragment show");
        // The floating toolbar's menu opens the mode-settings menu, not the main menu.
        modeSettingMenu.show(true);
    }

    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        ClientView clientView = clientViewManager.getActiveView();
        // Key events go to the active page first; only with no page does the superclass handle
        // them.
        return clientView != null ? clientView.onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getMaxTabCount() {
        return maxTabCount;
    }

    /**
     * Slides the panel to y 0, places the content just below it, and bottom-aligns the toolbar.
     * Example, not immersive: screen 1920, status bar 60, panel 100, toolbar 120 gives
     * outScreenHeight 1960 and toolbar y 1960 - 120 - 100 = 1740, which is 1860 - 120, the visible
     * bottom.
     */
    private void showBars() {
        int statusHeight = ScreenUtils.getStatusBarHeight(getContext());
        int webPanelHeight = webPanel.getView().getHeight();
        int bottomHeight = toolbar.getHeight();
        int outScreenHeight = BrowserSettings.getInstance().immersiveMode
                              ? ScreenUtils.getScreenHeight(getContext()) + webPanelHeight
                              : ScreenUtils.getScreenHeight(getContext()) - statusHeight + webPanelHeight;
        webPanel.getView().animate().y(0).start();
        toolbar.animate().y(outScreenHeight - bottomHeight - webPanelHeight).start();
        bottomContainer.animate().y(webPanelHeight).start();
    }

    /**
     * Moves the content to the top, lifts the panel off screen except for its progress strip, and
     * drops the toolbar just past the bottom. With the same numbers and a 6 px strip, the panel y
     * is -94 and the toolbar y is 1960 - 100 = 1860, the visible bottom edge.
     */
    private void hideBars() {

        int statusHeight = ScreenUtils.getStatusBarHeight(getContext());
        int webPanelHeight = webPanel.getView().getHeight();
        int outScreenHeight = BrowserSettings.getInstance().immersiveMode
                              ? ScreenUtils.getScreenHeight(getContext()) + webPanelHeight
                              : ScreenUtils.getScreenHeight(getContext()) - statusHeight + webPanelHeight;
        bottomContainer.animate().y(0).start();
        webPanel.getView().animate().y(-webPanelHeight + webPanel.getProgressHeight()).start();
        toolbar.animate().y(outScreenHeight - webPanelHeight).start();
    }
}
