/*
 * Hosts the browser home screen: a child container with three pages (quick dial, note and
 * account), a bottom MainToolbar, a FloatToolbar and a mode-setting menu. Only one page is shown
 * at a time. The fragment registers with the event bus in onCreate and unregisters in onDestroy.
 * Bus events and toolbar callbacks both end in switchFragment, which hides and shows the child
 * pages and records currentFragment. Back presses and key events are forwarded to currentFragment
 * when it supports them. The menu toggles night skin, keep-screen-on and traceless browsing; each
 * of the last two is saved in shared preferences, and all three are reflected on the menu item.
 */
package com.mx.garralia.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.R;
import com.mx.garralia.account.usercenter.AccountPager;
import com.mx.garralia.address.AddressRouter;
import com.mx.garralia.address.search.Placeholder;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.event.PluginEvent;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.event.TracelessEvent;
import com.mx.garralia.menu.ModeSettingMenu;
import com.mx.garralia.menu.core.MxMenuImpl;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.note.note.NotePager;
import com.mx.garralia.quickdial.IQuickDialState;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.utils.SkinUtils;
import com.mx.garralia.skinlib.listener.ILoaderListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.melvirex.PopupEvent;
import com.mx.melvirex.PushException;
import com.mx.melvirex.PushHandler;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

public class MainFragment extends MxFragment implements FloatToolbar.ToolbarListener, MainToolbar.MainToolbarListener, BackPressHandler {
    private static final String LOG_TAG = "MainFragment";

    private Fragment quickDialFragment;
    private Fragment noteFragment;
    private Fragment accountFragment;

    protected MainToolbar mainToolbar;
    protected ViewGroup container;
    private FloatToolbar floatToolbar;
    /**
     * Page that receives back presses and key events; it is set to quickDialFragment before the
     * child transaction runs.
     */
    private Fragment currentFragment = null;
    private FrameLayout rootLayout;

    private ModeSettingMenu menu;


    @Nullable
    @Override
    @DebugLog
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before initViews, because initViews and later callbacks such as
        // onConfigurationChanged and the popup handler read this field.
        rootLayout = (FrameLayout) View.inflate(getContext(), R.layout.fragment_main2, null);
        initViews(rootLayout);
        return rootLayout;
    }

    /**
     * When true, refreshQuickDial stops after showing the quick dial page and leaves its folder
     * and page position alone.
     */
    private boolean skipHomeCheck;

    @Override
    @DebugLog
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here, before the content view exists, so subscribers must cope with null
        // views (see onImportDefaultFinish).
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        if (menu != null) {
            menu.refreshItemStates();
        }
        // floatToolbar is still null if the content view was never created.
        if (null != floatToolbar) {
            floatToolbar.unregisterBus();
        }
        ImportAlertController2.getInstance().destroy();
        // Unregistered before super.onDestroy, so no bus event reaches the fragment after it is
        // destroyed.
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }


    private void postHomeSwitch() {
        // The delayed home-switch event is posted only when the news section is not hidden.
        boolean isNewsNormal = !BrowserSettings.getInstance().hideNews;
        if (isNewsNormal) {
            // After 100 ms a SwitchHomePageEvent tagged "home" goes through the bus.
            // onSwitchHomePage then switches to quick dial again, reselects the home item and
            // starts the quick dial import.
            TaskManager.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityUtils.postEvent(new SwitchHomePageEvent("home"));
                }
            }, 100);
        }
    }

    @Subscribe
    public void onSwitchHomePage(SwitchHomePageEvent event) {
        // Tags other than the three known ones are ignored.
        if (event.tag.equals("home")) {
            switchFragment(quickDialFragment);
            mainToolbar.selectItem(R.id.max_home);
            ImportAlertController2.getInstance().startQuickDialImport();
        } else if (event.tag.equals("moerku")) {
            switchFragment(noteFragment);
        } else if (event.tag.equals("user_center")) {
            switchFragment(accountFragment);
        }
    }


    private void refreshQuickDial() {
        // When the quick dial page is already resumed, a home press also unlocks its first-page
        // scrolling and logs an event. If the page is visible and at the top, it either marks the
        // open folder or returns to the first page. Otherwise the page is only switched to.
        if (quickDialFragment.isResumed()) {
            switchFragment(quickDialFragment);
            ((QuickDialPager) quickDialFragment).enableFirstPageScroll();
            FlurryAnalytics.logEvent("home_mx_button");
            if (quickDialFragment.isVisible()) {
                if (skipHomeCheck) {
                    return;
                }
                if (((QuickDialPager) quickDialFragment).isFirstPageAtTop()) {
                    QuickDialPager pager = (QuickDialPager) quickDialFragment;
                    // An open folder takes priority, so with a folder open on a later page
                    // resetToFirstPage is not called.
                    if (pager.isAnyFolderOpen()) {   //folder is open
                        pager.setFolderOpen(true);
                        FlurryAnalytics.logEvent("home_mx_from_news");
                    } else if (!pager.isOnFirstPage()) {
                        pager.resetToFirstPage();
                    }
                }
            }
        } else {
            switchFragment(quickDialFragment);
        }
    }


    private void initViews(FrameLayout rootLayout) {
        // container must be found before initMenu, which builds the menu on it. mainToolbar must
        // be found before initFloatToolbar, which targets its home item.
        container = (ViewGroup) rootLayout.findViewById(R.id.main_container);
        mainToolbar = (MainToolbar) rootLayout.findViewById(R.id.main_toolbar);


        // Page instances are created once per content view; setupFragments then adds all three to
        // the child fragment manager.
        quickDialFragment = new QuickDialPager();
        currentFragment = quickDialFragment;
        noteFragment = new NotePager();
        accountFragment = new AccountPager();
        initMenu();
        mainToolbar.setToolbarListener(this);
        ImportAlertController2.getInstance().startAutoImport();
        setupFragments();

        initFloatToolbar(rootLayout);
        // this.rootLayout and the parameter are the same view here, since createContentView
        // assigns the field before calling initViews.
        MultiWindowPage.getInstance().setSnapshotView(this.rootLayout);


    }

    private void initFloatToolbar(FrameLayout rootLayout) {
        floatToolbar = new FloatToolbar(getContext());
        floatToolbar.setupView(rootLayout);
        // The float toolbar is tied to the home item of the bottom toolbar and calls back into
        // this fragment through ToolbarListener.
        floatToolbar.setTargetView(mainToolbar.getHomeView());
        floatToolbar.setFloatListener(this);
    }

    private void initMenu() {
        // Each call builds a new menu and listener; onConfigurationChanged relies on this to
        // rebuild the menu for the new configuration.
        menu = new ModeSettingMenu((FrameLayout) container, -1, -1);
        menu.setMenuListener(new MxMenuImpl.MxMenuListener() {
            @Override
            public void onMenuDismiss() {
                LogUtils.warn("MxModeSettingMenu", "onMenuDismiss");
            }

            @Override
            public void onMenuItemClick(int menuId, MxMenuItem menuItem) {
                LogUtils.warn("MxModeSettingMenu", "onItemClickListener");
                handleMenuItem(menuId, menuItem);
            }

            @Override
            public void onMenuShow() {
                LogUtils.warn("MxModeSettingMenu", "onMenuShow");
            }
        });
    }

    @Nullable
    @Override
    @DebugLog
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    @DebugLog
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The menu and float toolbar are rebuilt rather than adjusted. The old menu is closed, the
        // old toolbar's bus registration is dropped and its view is removed before a new one is
        // added to rootLayout.
        if (menu.isShowing()) {
            menu.dismiss();
        }
        menu.refreshItemStates();
        initMenu();
        floatToolbar.unregisterBus();
        rootLayout.removeView(floatToolbar);
        initFloatToolbar(rootLayout);
    }

    private void handleMenuItem(int id, MxMenuItem menuItem) {
        if (id == R.string.menu_moon) {
            String skinName;
            // Night skin is on, so this click switches it off.
            if (BrowserSettings.getInstance().isNightSkin()) {
                //复原当前皮肤
                DialogFactory.getInstance().showThemedDialogAsync(getActivity(), container, false);
                skinName = SkinUtils.getCurrentSkinName(getContext());
                // Leaving night mode maps the night skin to the default skin; any other stored
                // skin name is loaded again below.
                if ("nightskin.skin".equals(skinName)) {
                    skinName = "skin_default";
                }
                if (skinName.equals("skin_default")) {
                    final String skin = skinName;
                    // The default skin needs no loading: after 600 ms the loader unloads its skin
                    // and a SkinEvent announces the default.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //changed back to the default skin
                            LogUtils.error(LOG_TAG, Thread.currentThread().getName());
                            SkinLoader.getInstance().unloadSkin();
                            BusProvider.getInstance().post(new SkinEvent(skin));
                        }
                    }, 600);

                }

            } else {
                //打开夜间模式
                SkinUtils.setCurrentSkinName(getContext(), SkinUtils.getDefaultSkinName(getContext()));
                skinName = "nightskin.skin";
            }
            // Every case except a return to the default skin loads a skin asynchronously. The
            // themed dialog is shown on start, and 600 ms after success a SkinEvent is posted and
            // the skin is applied. A failure is ignored.
            if (!skinName.equals("skin_default")) {
                final String skin = skinName;
                SkinLoader.getInstance().loadSkin(skinName, new ILoaderListener() {
                    @Override
                    public void onStart() {
                        DialogFactory.getInstance().showThemedDialogAsync(getActivity(), container, true);
                    }

                    @Override
                    public void onSuccess() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.error(LOG_TAG, Thread.currentThread().getName());
                                BusProvider.getInstance().post(new SkinEvent(skin));
                                SkinLoader.getInstance().applySkin();
                            }
                        }, 600);

                    }

                    @Override
                    public void onFailed() {
                    }

                });


            }
            if (null != menuItem) {
                // Reads isNightSkin at click time, before the delayed skin work has run.
                menuItem.setSelectState(BrowserSettings.getInstance().isNightSkin());
            }

        } else if (id == R.string.menu_bulb) {
            // Toggles the flag, saves it and shows "changed" or "canceled" text. It mirrors the
            // flag on the menu item and adds or clears FLAG_KEEP_SCREEN_ON on the activity window,
            // so the change takes effect at once.
            BrowserSettings.getInstance().defaultWakelock = !BrowserSettings.getInstance().defaultWakelock;
            SharedPrefUtils.getPreferences(getContext())
                    .edit()
                    .putBoolean("browser_default_wakelock",
                            BrowserSettings.getInstance().defaultWakelock)
                    .apply();
            String text = getString(R.string.common_changed,
                    getString(R.string.menu_bulb));
            if (!BrowserSettings.getInstance().defaultWakelock) {
                text = getString(R.string.common_canceled,
                        getString(R.string.menu_bulb));
            }
            SnackbarManager.getInstance().showText(text);
            if (null != menuItem) {
                menuItem.setSelectState(BrowserSettings.getInstance().defaultWakelock);
            }
            if (BrowserSettings.getInstance().defaultWakelock) {
                getActivity().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            FlurryAnalytics.logEvent("web_menu_blub");
        } else if (id == R.string.menu_ghost) {
            // Same toggle-and-save pattern for traceless browsing. Instead of changing the window,
            // it posts a TracelessEvent so subscribers pick up the new value.
            WebSettings2.getInstance().traceless = !WebSettings2.getInstance().traceless;
            SharedPrefUtils.getPreferences(getContext())
                    .edit()
                    .putBoolean("traceless",
                            WebSettings2.getInstance().traceless)
                    .apply();
            String text = getString(R.string.common_changed,
                    getString(R.string.menu_ghost));
            if (!WebSettings2.getInstance().traceless) {
                text = getString(R.string.common_canceled,
                        getString(R.string.menu_ghost));
            }
            SnackbarManager.getInstance().showText(text);
            TracelessEvent e = new TracelessEvent();
            BusProvider.getInstance().post(e);
            if (null != menuItem) {
                menuItem.setSelectState(WebSettings2.getInstance().traceless);
            }

            FlurryAnalytics.logEvent("web_menu_ghost");

        }
    }

    private void setupFragments() {
        currentFragment = quickDialFragment;     //home is default
        FragmentManager fragmentManager = getChildFragmentManager();
        // Quick dial is added last and is the only page left shown, so it starts as the visible
        // page. commitAllowingStateLoss avoids an exception if the state was already saved.
        fragmentManager.beginTransaction()
                .add(R.id.main_container, noteFragment)
                .add(R.id.main_container, accountFragment)
                .add(R.id.main_container, quickDialFragment)
                .hide(noteFragment)
                .hide(accountFragment)
                .commitAllowingStateLoss();


    }

    /**
     * Each branch shows the target and hides the other two; for any other fragment only
     * currentFragment changes and no transaction runs.
     */
    public void switchFragment(Fragment targetFragment) {
        this.currentFragment = targetFragment;
        if (targetFragment == quickDialFragment) {
            getChildFragmentManager().beginTransaction()
                    .hide(noteFragment)
                    .hide(accountFragment)
                    .show(quickDialFragment)
                    .commitAllowingStateLoss();
        } else if (targetFragment == accountFragment) {
            getChildFragmentManager().beginTransaction()
                    .hide(noteFragment)
                    .show(accountFragment)
                    .hide(quickDialFragment)
                    .commitAllowingStateLoss();
        } else if (targetFragment == noteFragment) {
            // The note page is the only one whose keys are unlocked and whose onResume is called
            // directly on a switch; the cast requires it to be a KeyEventHandler.
            getChildFragmentManager().beginTransaction()
                    .show(noteFragment)
                    .hide(accountFragment)
                    .hide(quickDialFragment)
                    .commitAllowingStateLoss();
            ((KeyEventHandler) currentFragment).setKeyLocked(false);
            noteFragment.onResume();
        }
    }


    //on the first quick dial page reset it, otherwise open the address bar
    public void toggleQuickDial() {
        // At page index 0 the quick dial is reset through onShow; any other index opens the
        // address bar.
        boolean isFirst = getQuickDialIndex() == 0;
        if (isFirst) {
            resetQuickDial();
        } else {
            openAddressBar();
        }

    }

    @Subscribe
    public void enterCauseBySearchDialog(Placeholder placeholder) {
        // A search-dialog Placeholder event acts only on the first page, where it calls onHide on
        // the quick dial.
        boolean isFirst = getQuickDialIndex() == 0;
        if (isFirst) {
            activateQuickDialSearch();
        }

    }

    private void resetQuickDial() {
        if (quickDialFragment instanceof IQuickDialState){
            IQuickDialState.class.cast(quickDialFragment).onShow();
        }
    }

    private void activateQuickDialSearch() {
        if (quickDialFragment instanceof IQuickDialState){
            IQuickDialState.class.cast(quickDialFragment).onHide();
        }
    }

    void openAddressBar() {
        // Requires quickDialFragment to implement IQuickDialState, since unlike resetQuickDial
        // there is no instanceof check. The current state is passed as the tab, and the context
        // must be a FragmentActivity.
        int tab = IQuickDialState.class.cast(quickDialFragment).getState();
        AddressRouter.getInstance().openAddressBar((FragmentActivity) getContext(), tab);

    }

    @Override
    @DebugLog
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    @DebugLog
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding locks the current page's keys and showing unlocks them; a NotePager also gets
        // onResume on every change.
        if (currentFragment instanceof KeyEventHandler){
            ((KeyEventHandler)currentFragment).setKeyLocked(hidden);
            if (currentFragment instanceof NotePager){
                currentFragment.onResume();
            }
        }

    }

    @Override
    public boolean handlerBackPress() {
        if (currentFragment instanceof BackPressHandler) {
            // Back is handled only when the current page implements BackPressHandler; false lets
            // the caller apply its default handling.
            return ((BackPressHandler) currentFragment).handlerBackPress();
        }
        return false;
    }

    @Subscribe
    public void onNotifyNewsInfo(final PopupEvent event) {
        // Popups show only while the app is in the foreground. The visibility check runs later on
        // the main thread, so a fragment hidden in the meantime shows nothing.
        if (MxBrowser.ActivityForegroundTracker.isInForeground()) {
            TaskManager.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        try {
                            // PushException is caught and printed, so a failed popup does not
                            // crash the main thread.
                            PushHandler.showPopup(MainFragment.this.rootLayout, event);
                        } catch (PushException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onClose2() {
        // ends the process unless the exit confirmation is shown instead
        if (!DialogFactory.getInstance().showExitConfirm(getActivity())) {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void onMultiPage() {
        MultiWindowPage.getInstance().show(MultiWindowPage.SOURCE_FROM_MAIN);
    }

    @Override
    public void onHome2() {
        // The toolbar selection is set directly here; postHomeSwitch may repeat both steps 100 ms
        // later through the bus.
        refreshQuickDial();
        mainToolbar.selectItem(R.id.max_home);
        postHomeSwitch();
    }

    @Override
    public void onMenu2() {
        menu.show(true);
    }


    @Override
    public void onMoerkuClick(View v) {
        switchFragment(noteFragment);
        FlurryAnalytics.logEvent("home_molebox_button");
    }

    @Override
    public void onUserCenterClick(View v) {


        switchFragment(accountFragment);
        FlurryAnalytics.logEvent("home_user_center_button");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The current page's result is returned as is, so that page decides whether the key is
        // consumed.
        if (currentFragment !=null && currentFragment instanceof KeyEventHandler) {

            return ((KeyEventHandler) currentFragment).onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    public int getQuickDialIndex() {
        // Returns -1 only before initViews has created the pages; the cast requires a
        // QuickDialPager.
        if (quickDialFragment!=null) {
            QuickDialPager pager = QuickDialPager.class.cast(quickDialFragment);
            return pager.getCurrentPage();
        }
        return -1;
    }

    @Subscribe
    public void onImportDefaultFinish(PluginEvent.ImportDefaultFinishEvent event) {
        LogUtils.info("log", "importDefaultFinish");
        // mainToolbar is null until the content view is created, but the bus delivers events from
        // onCreate.
        if (null != mainToolbar) {
            mainToolbar.refreshUserCenterFlag();
        }
    }


}
