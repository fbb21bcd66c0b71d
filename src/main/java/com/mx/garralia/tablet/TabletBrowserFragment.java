/*
 * Runs the tablet browser screen: a tab strip and a title panel sit above one client-view
 * container, and each tab-strip position is kept in step with the client-view group at the same
 * index in the inherited manager. Open requests (bus events, link overrides, new-tab and reopen
 * commands) all reach loadUrlInTab. It either creates a view, adds a tab item and creates a group
 * at one index, or loads into the active view. Close requests go through closeTabAt and
 * removeTabAt, which remove the tab item and the group together and push the closed URL onto
 * urlHistory so onExtraCommand can reopen it. Page callbacks from the views update the title
 * panel, progress, adblock count and tab titles and icons, and updateWebViewState redraws all of
 * that for the active view. createContentView must run first, because setupViews creates the
 * container, manager and panels that the other methods use.
 */
package com.mx.garralia.tablet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.adblock.AdBlockManager;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.event.ClientViewActiveEvent;
import com.mx.garralia.event.CollectSuccessEvent;
import com.mx.garralia.event.NoteSharedDialogRefreshEvent;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.PluginEvent;
import com.mx.garralia.event.WebFindDialogEvent;
import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.main.FloatToolbar;
import com.mx.garralia.menu.MxPopupMenu;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.note.collect.CollectDialogHelper;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.PluginInfo;
import com.mx.garralia.plugin.db.PluginDao;
import com.mx.garralia.plugin.display.PluginDisplayHelper;
import com.mx.garralia.plugin.ui.PluginActivity;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.utils.WindowUtils;
import com.mx.garralia.web.AbstractWebViewManagerFragment;
import com.mx.garralia.web.MxWebView;
import com.mx.garralia.web.TitlePanelView;
import com.mx.garralia.web.WebToolbar;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.web.core.BrowserClientView;
import com.mx.garralia.web.core.ClientView;
import com.mx.garralia.web.core.ClientViewControl;
import com.mx.garralia.web.core.ClientViewHost;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.web.core.MxClientViewContainer;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.mx.brisarex.view.ViewUtils;
import com.mx.melvirex.PopupEvent;
import com.mx.melvirex.PushException;
import com.mx.melvirex.PushHandler;
import com.squareup.otto.Subscribe;

import hugo.weaving.DebugLog;

public class TabletBrowserFragment extends AbstractWebViewManagerFragment implements FloatToolbar.ToolbarListener,
                                                                                     ITabPanel.TabPanelEventListener, WebToolbar.ToolbarListener, ClientViewListener,
                                                                                     BackPressHandler {
    private static final String LOGTAG = "TabletBrowserFragment";

    /**
     * Value returned by getMaxTabCount; being static, it is shared by every instance of this
     * fragment.
     */
    private static int maxTabCount = 49;
    private LinearLayout rootLayout;
    private int lastIndex = -1;
    /**
     * Tab strip whose item positions mirror the group indices of the client-view manager; every
     * add or remove below touches both with the same index, so the two lists must change together.
     */
    private ITabPanel tabPanel;

    /**
     * Rebuilt on each showBrowseMenu call and kept in a field so addPluginMenuItems can append to
     * the menu being built.
     */
    AccountInfoMenu popupMenu;

    /**
     * When true, the next title callback (flag false) opens the collect dialog for the sender page
     * and then clears itself, so the dialog opens at most once per setting.
     */
    private boolean shouldCollectNote = false;

    /**
     * Supplies the host whose view is added to the bottom container as the page area.
     */
    private ClientViewHost createClientViewContainer() {
        return new MxClientViewContainer(getActivity());
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootLayout must be assigned before setupViews, which reads top_container through this
        // field but the bottom container through its parameter; both are the same inflated root.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.activity_web_tablet, null);
        setupViews(rootLayout);
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.warn(LOGTAG, "onResume");
        // webPanel only exists after createContentView has run, hence the null check.
        if (null != webPanel)
            webPanel.onPageFinish();
        // Only the active view receives the resume; views in background tabs are not resumed here.
        if (null != clientViewManager.getActiveView())
            clientViewManager.getActiveView().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause is likewise forwarded only to the active view.
        if (null != clientViewManager.getActiveView())
            clientViewManager.getActiveView().onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    private void setupViews(LinearLayout root) {
        // The provider must exist before its view is added to the bottom container further down,
        // and the manager before any tab or group is created.
        clientViewProvider = createClientViewContainer();
        clientViewManager = createClientViewManager();

        rootContainer = (LinearLayout) rootLayout.findViewById(R.id.top_container);
        bottomContainer = (ViewGroup) root.findViewById(R.id.container);
        setupTopPanels();
        bottomContainer.addView(clientViewProvider.getView());

        // Registers this fragment's default views with the shared ClientViewControl singleton, the
        // same singleton createBrowserView later asks for new views.
        ClientViewControl.getInstance().registerDefaultViews(this);
    }

    /**
     * Creates the tab strip once and reuses it afterwards, but always clears its items, so a
     * rebuilt content view starts with no tab items even when the panel object survived.
     */
    private void initTabPanel() {
        if (null == tabPanel) {
            tabPanel = new TabPanel(getContext(), null);
            tabPanel.setTabPanelEventListener(this);
        }
        tabPanel.clearItems();
    }

    private void setupTopPanels() {
        initTabPanel();
        // The tab strip is added before the title panel, so in this vertical LinearLayout it sits
        // above it; both heights come from dimension resources.
        rootContainer.addView(tabPanel.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                  ApplicationHolder.getDimensionPixel(R.dimen.tb_tab_height)));

        webPanel = new TabletTitlePanel(getContext());
        rootContainer.addView(webPanel.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                  ApplicationHolder.getDimensionPixel(R.dimen.main_toolbar_height)));
        // These title-panel callbacks act on whatever view is active when the button is pressed;
        // refresh and stop log the same analytics event name.
        webPanel.setTitlePanelListener(new TitlePanelView.TitlePanelListener() {
            @Override
            public void onRefresh() {
                getClientViewManager().getActiveView().reload();
                FlurryAnalytics.logEvent("web_menu_reload");
            }

            @Override
            public void onStopLoading() {
                getClientViewManager().getActiveView().stopLoading();
                FlurryAnalytics.logEvent("web_menu_reload");
            }

            @Override
            public void onCollect(int x) {
                // The panel's item id is fed into onMenuItemSelected, so the id handled there
                // (204) opens the browse menu through the same path as other menu items.
                onMenuItemSelected(x, null);
            }

            @Override
            public void onAdblockClick() {
                // On the home page the adblock button deactivates the home view; on any other page
                // it does nothing here.
                BrowserClientView bcv = getClientViewManager().getActiveView();

                if (bcv != null && "mx://home".equals(bcv.getUrl())) {
                    bcv.onDeActive();
                }
            }
        });
        webPanel.setToolBarListener(this);
    }

    @Override
    protected void onExtraCommand() {
        // Reopens the most recently closed page: recordClosedUrl pushes URLs onto urlHistory, and
        // this pops one into a new active tab just right of the current tab; an empty result only
        // logs.
        String url = urlHistory.pop();
        if (!TextUtils.isEmpty(url)) {
            openUrlInTab(url, TabPosition.RIGHT, "com.mx.garralia.local", true);
        } else {
            LogUtils.warn(LOGTAG, "has no more close tab");
        }
    }
    
    /**
     * Builds a new popup on every call: account items, the optional fake-mail item, active
     * plugins, history and download, plugin manager with an optional red dot, the ghost toggle,
     * find, settings and close. It anchors the popup under the title panel, offset down by the
     * status-bar height when immersive mode is on.
     */
    protected void showBrowseMenu() {
        popupMenu = new AccountInfoMenu(getContext(), R.drawable.tablet_menu_pop_bg, R.layout.popup_menu_item_tablet);
        popupMenu.setDividerColor(R.color.common_divider_bg);

        // The popup's content view gets the same immersive flags as the current browser setting.
        if (BrowserSettings.getInstance().immersiveMode) {
            WindowUtils.applyImmersive(popupMenu.getContentView());
        } else {
            WindowUtils.clearImmersive(popupMenu.getContentView());
        }
        popupMenu.setFocusable(true);

        // The active view's URL decides the find item's check flag, which is false on the home
        // page.
        boolean mIsHome = "mx://home".equals(getClientViewManager().getActiveView().getUrl());
        // The first item uses the literal id 1 rather than a string resource, so onMenuItemClick
        // receives 1 for it.
        popupMenu.applyItemWidth().addTextItem2(1, R.drawable.max_browse_menu_icon_mifeng, getString(R.string.account_molebox))
        .addTextItem2(R.string.account_passwordmgr, R.drawable.max_browse_menu_icon_mmds, getString(R.string.account_passwordmgr));
        // The fake-mail entry is added here only while this pref is false. addPluginMenuItems
        // skips fake mail in exactly that case, so the entry appears in at most one place.
        if (!ActivityUtils.getBooleanPref("plugin_key_fake_mail_changed_", false))
            popupMenu.addTextItem2(R.string.account_fakemail, R.drawable.max_browse_menu_icon_bbyx, getString(R.string.account_fakemail));

        addPluginMenuItems();

        popupMenu.addTextItem2(R.string.account_history, R.drawable.max_browse_menu_icon_history, getString(R.string.account_history))
        .addTextItem2(R.string.account_download, R.drawable.max_browse_menu_icon_download, getString(R.string.account_download));

        // 插件管理 有新内容时显示红点 否则不显示
        if (ActivityUtils.getBooleanPref("plugin_Key_plugin_manager_new_", false))
            popupMenu.addIconItemWithLayout(R.string.plugin_manager, R.layout.popup_menu_item_plugin_new, R.drawable.maxpad_menu_icon_plugin, R.drawable.max_user_icon_new, getString(R.string.plugin_manager), true);
        else
            popupMenu.addIconItemWithLayout(R.string.plugin_manager, R.layout.popup_menu_item_plugin_new, R.drawable.maxpad_menu_icon_plugin, 0, getString(R.string.plugin_manager), true);//插件管理

        // The ghost item's state is read from WebSettings2.traceless when the menu is built and is
        // not refreshed while the menu is open.
        popupMenu.addItemByFlag(R.string.menu_ghost, 
                R.drawable.max_browse_menu_icon_stealth_normal,
                R.drawable.max_browse_menu_icon_stealth_selected,
                R.drawable.max_browse_menu_icon_off,
                R.drawable.max_browse_menu_icon_on,
                getString(R.string.menu_ghost), WebSettings2.getInstance().traceless, true)
        .addTextItemWithCheck(R.string.menu_find, R.drawable.max_browse_menu_icon_search, getString(R.string.menu_find), !mIsHome)
        .addTextItem2(R.string.account_setting, R.drawable.max_browse_menu_icon_set, getString(R.string.account_setting))
        .addTextItem2(R.string.account_close, R.drawable.max_browse_menu_icon_close, getString(R.string.account_close))
        .setMenuListener(new MxPopupMenu.MxMenuListener() {
            @Override
            public void onMenuItemClick(int id, View sender) {
                // The plugin-manager branch opens PluginActivity and clears the new-content pref,
                // so the next menu build shows the item without the red dot; it does not reach
                // onMenuItemSelected.
                if (id == R.string.plugin_manager) {
                    getActivity().startActivity(new Intent(getActivity(), PluginActivity.class));
                    FlurryAnalytics.logEvent("user_center_plugin_manager");
                    SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), "plugin_Key_plugin_manager_new_", false);
                } else {
                    if (id == R.string.account_fakemail) {
                        // A fake-mail click rewrites the plugin's status with its current value
                        // before the normal dispatch below.
                        PluginInfo fakeMail = PluginDao.findByName(null, PluginConstants.FAKE_MAIL_URL);
                        PluginDao.updateStatus(null, fakeMail, fakeMail.status);
                    } 
                    onMenuItemSelected(id, null);
                }
            }
            
            @Override
            public void onMenuDismiss() {
            }

            @Override
            public void onMenuShow() {

                // Hides the soft keyboard from the page area when the popup appears.
                ViewUtils.hideSoftInput(bottomContainer);
            }
            
        }).showAtView(webPanel.getView(), (int) getContext().getResources().getDimension(R.dimen.common_s), BrowserSettings.getInstance().immersiveMode ? ScreenUtils.getStatusBarHeight(getContext()) : 0);
    }

    /**
     * Adds one item per active plugin at location ENABLE_OFF. The item id is the plugin's title
     * resource id, so clicks reach onMenuItemSelected with that id, and plugins reporting isNew
     * get the red-dot variant.
     */
    private void addPluginMenuItems() {
        for (PluginInfo info : PluginDao.listActiveByLocation(null, PluginConstants.ENABLE_OFF)) {

            if (PluginConstants.FAKE_MAIL_URL.equals(info.url) && !ActivityUtils.getBooleanPref("plugin_key_fake_mail_changed_", false)) {
                continue;
            }

            int res = PluginDisplayHelper.getTitleResId(info, getContext());
            String title = PluginDisplayHelper.getTitle(info, getContext());
            int iconRes = PluginDisplayHelper.getIconResId(info);
            if (info.isNew())
                popupMenu.addIconItemWithLayout(res, R.layout.popup_menu_item_plugin_hint, iconRes, R.drawable.redpoint, title, true);
            else
                popupMenu.addIconItemWithLayout(res, R.layout.popup_menu_item_plugin_hint, iconRes, 0, title, true);
        }
    }

    private void closeCurrentTab() {
        // Closes the tab at the manager's active index, using the neighbour rules of closeTabAt.
        closeTabAt(getClientViewManager().getActiveIndex());
    }
    
    /**
     * The tab to activate is chosen by position. With a tab to the right, index i is removed and
     * the same index, now the right neighbour, is activated. Otherwise the left neighbour is
     * activated first and then i is removed. For a lone tab, a home tab replaces it unless it
     * already is home. Example: with 3 tabs and i=2, 3<3 fails and 1>-1 holds, so index 1 is
     * activated and 2 removed.
     */
    private void closeTabAt(int closeTabPosition) {
        LogUtils.warn(LOGTAG, "closeTab" + closeTabPosition);

        // 右边还有tab时，执行关闭操作，并设置下一个tab为当前tab
        if (closeTabPosition + 1 < getClientViewManager().getGroupCount()) {
            // Example: with 3 tabs and i=0, 1<3 holds; item and group 0 go, the former index 1
            // slides to 0 and is activated.
            tabPanel.removeItem(closeTabPosition, true);
            removeActiveGroup(closeTabPosition, true);
            // 新的标签的ACTIVE
            getClientViewManager().activateGroup(closeTabPosition);
        } else if (closeTabPosition - 1 > -1) {
            // 激活左边的标签
            getClientViewManager().activateGroup(closeTabPosition - 1);
            tabPanel.removeItem(closeTabPosition, true);
            removeActiveGroup(closeTabPosition, true);
        } else {
            BrowserClientView bcv = getClientViewManager().getActiveView();
            // Lone non-home tab at 0: onAddNewTab inserts a home tab at active index + 1, then
            // index 0 is removed, leaving the home tab as the only tab at 0. A lone home tab is
            // not closed at all.
            if (!"mx://home".equals(bcv.getUrl())) {
                onAddNewTab();    //创建新标签页
                tabPanel.removeItem(closeTabPosition, true);
                removeActiveGroup(closeTabPosition, true);
            } else {  // 已经是最后一个且是首页
                bcv.onDeActive();   // 当前为首页时不做关闭处理
            }

        } 
    }

    /**
     * Closing the active tab uses closeTabAt's neighbour logic. Any other tab is removed without
     * activating a next view, and when it sat left of the active tab the active index is shifted
     * down. Example: active 3, remove 1, then group 2 (the same page) is activated.
     */
    private void removeTabAt(int index) {
        int activeTabPosition = getClientViewManager().getActiveIndex();
        if (index == activeTabPosition) {
            closeTabAt(index);
        } else {
            tabPanel.removeItem(index, true);
            removeActiveGroup(index, false);
            if (activeTabPosition > index) {
                getClientViewManager().activateGroup(activeTabPosition - 1);
            }
        }
    }
    /**
     * A null appId becomes the "others" id. When ClientViewControl returns null, null is passed on
     * and loadUrlInTab falls back to addNewClientView.
     */
    private MxBrowserClientView createBrowserView(String url, String appId) {
        if (appId == null) {
            appId = "com.mx.garralia.others";
        }

        MxBrowserClientView bcv = ClientViewControl.getInstance().createNewClientView(url);

        if (bcv != null)
            bcv.setAppId(appId);
        return bcv;
    }

    private void openUrlForApp(String url, String appId) {
        // newTab is false here, so the URL replaces the content of the active tab and the computed
        // index is not used.
        loadUrlInNewTab(url, appId, false, true);
    }

    /**
     * First resolves the input. CURRENT reloads when the URL already equals the active view's URL,
     * otherwise loads into the active tab, or creates tab 0 when none exist. The other positions
     * pick an insertion index: FIRST 0, LEFT active-1 clamped to 0, RIGHT active+1, LAST the group
     * count. Example: active 2 of 5 gives LEFT 1, RIGHT 3, LAST 5.
     */
    private void openUrlInTab(String url, TabPosition position, String appId, boolean activeTab) {
        LogUtils.warn(LOGTAG, "openUrlInTab: url" + url);
        url = resolveInputUrl(url);
        if (position == TabPosition.CURRENT) {
            if (getClientViewManager().getGroupCount() > 0) {
                if (getClientViewManager().getActiveView() != null && url.equals(getClientViewManager().getActiveView().getUrl())) {
                    getClientViewManager().getActiveView().reload();
                } else {
                    loadUrlAtIndex(url, appId, false, activeTab, getClientViewManager().getActiveIndex());
                }
            } else {
                loadUrlAtIndex(url, appId, true, activeTab, 0);
            }
        } else {
            int index = 0;
            if (position == TabPosition.FIRST) {
                index = 0;
            } else if (position == TabPosition.LEFT) {
                index = getClientViewManager().getActiveIndex() - 1;
                if (index < 0)
                    index = 0;
            } else if (position == TabPosition.RIGHT) {
                index = getClientViewManager().getActiveIndex() + 1;
            } else if (position == TabPosition.LAST) {
                index = getClientViewManager().getGroupCount();
            }
            loadUrlAtIndex(url, appId, true, activeTab, index);
        }
    }

    /**
     * 加载url地址，newTab为true时在index位置新建tab。
     *
     * @param url       打开的地址
     * @param appId     tab的appid
     * @param newTab    是否新建tab
     * @param activeTab 新tab是否要active
     * @param index     tab所在的位置
     * @param groupId   新tab的id
     */

    private void loadUrlInTab(String url, String appId, boolean newTab, boolean activeTab, int index, String groupId) {
        // tab limit
        if (newTab && isTabLimitReached())
            return;

        // New-tab requests past the tab limit have already returned above. The URL is resolved and then
        // trimmed; a null URL is passed on untrimmed.
        url = resolveInputUrl(url);

        if (url != null)
            url = url.trim();

        // The view is created before anything touches the tab strip, so a failed creation leaves
        // tabPanel and the groups unchanged.
        MxBrowserClientView bcv = createBrowserView(url, appId);
        if (bcv != null) {
            LogUtils.warn(LOGTAG, "before: openURLInTab url:" + url);

            // A new home tab is labelled with the view's title when it has one; any other new tab
            // starts labelled with the view's current URL until onReceivedTitle replaces it.
            boolean isHome = "mx://home".equals(bcv.getUrl());
            if (newTab) {
                String title = bcv.getTitle();
                if (isHome && title != null) {
                    tabPanel.addItem(title, activeTab, index);
                } else {
                    tabPanel.addItem(bcv.getUrl(), activeTab, index);
                }
                // The URL is loaded only when createNewGroup returns a group; the tab item was
                // already added at the same index just above.
                if (getClientViewManager().createNewGroup(bcv, activeTab, index, groupId) != null) {
                    bcv.loadUrl(url);
                }
            } else {
                // Without newTab the new view is made active through activeClientView and then
                // loaded; index is not used on this path.
                getClientViewManager().activeClientView(bcv);// 激活
                bcv.loadUrl(url);
            }
        } else {  // 创建失败
            // Falls back to the homepage through openLocalUrl, which comes back here with newTab
            // false and loads into the active tab.
            addNewClientView();  // 新建标签页
        }
    }

    private void loadUrlAtIndex(String url, String appId, boolean newTab, boolean activeTab, int index) {
        loadUrlInTab(url, appId, newTab, activeTab, index, null);
    }

    private void loadUrlInGroup(String url, String appId, final boolean newClientView, boolean activeTab, String groupId) {
        // Insertion always goes right after the active tab; groupId is passed to createNewGroup
        // and may be null.
        loadUrlInTab(url, appId, newClientView, activeTab, getClientViewManager().getActiveIndex() + 1, groupId);
    }

    private void loadUrlInNewTab(String url, String appId, final boolean newClientView, boolean activeTab) {
        loadUrlInGroup(url, appId, newClientView, activeTab, null);
    }

    private void openLocalUrl(String url) {
        openUrlForApp(url, "com.mx.garralia.local");
    }

    @Subscribe
    public void onOpenUrlEvent(OpenUrlEvent event) {
        // Handlers for external URLs get the first chance; otherwise the appId is chosen with
        // share first, then outside, then local. Example: an event with both mIsShare and
        // mIsOutside set opens as share.
        if (event == null)
            return;
        String url = event.mUrl;

        // Empty URLs and new-tab requests past the tab limit are dropped.
        if (!TextUtils.isEmpty(url) && !(event.mNew && isTabLimitReached())) {

            if (!handleExternalUrl(url.trim())) {
                if (event.mIsShare) {
                    loadUrlInGroup(url.trim(), "com.mx.garralia.share", event.mNew, event.mActive, event.mGroupId);
                } else if (event.mIsOutside) {
                    loadUrlInGroup(url.trim(), "com.mx.garralia.outside", event.mNew, event.mActive, event.mGroupId);
                } else {
                    loadUrlInGroup(url.trim(), "com.mx.garralia.local", event.mNew, event.mActive, event.mGroupId);
                }

                // The background hint shows whenever the event is not active, whether or not a new
                // tab was asked for.
                if (!event.mActive)
                    SnackbarManager.getInstance().showTextResource(R.string.open_url_in_background_tip);
            }
        }
    }

    @Subscribe
    @DebugLog
    public void onClientViewActive(ClientViewActiveEvent event) {
        // -1 and out-of-range indices skip reactivation; either way the current active view still
        // gets afterActive and the panel refresh.
        if (event.activeIndex != -1) {
            int groupNum = getClientViewManager().getGroupCount();

            if (event.activeIndex >= 0 && event.activeIndex < groupNum) {
                LogUtils.warn("WebsiteRecorder", "active client view");
                getClientViewManager().activateGroup(event.activeIndex);
            }
        }

        BrowserClientView bcv = getClientViewManager().getActiveView();
        if (bcv != null) {
            bcv.afterActive();
            updateWebViewState();
        } else {
            LogUtils.warn("debug", "####not has active client view ");
        }
    }


    /**
     * 页面开始加载的回调。
     *
     * @param sender      回调的钩子的调用者。
     * @param url         当前的URL。
     * @param favicon     页面图标。
     * @param isThumbnail true时只调整webview的尺寸，不更新标题栏。
     */
    @Override
    public void onPageStarted(BrowserClientView sender, String url, Bitmap favicon, boolean isThumbnail) {
        // Thumbnail loads only size the web view to the full display pixel size and leave the
        // title panel alone; the adblock count is hidden in both cases.
        if (isThumbnail) {
            if (sender instanceof MxWebClientView) {
                DisplayMetrics dm = sender.getView().getResources().getDisplayMetrics();
                ScreenUtils.measureView(((MxWebClientView) sender).getWebView(), dm.widthPixels,
                                                             dm.heightPixels);
            }
        } else {

            webPanel.setUrl(url);
            webPanel.setTitle(url);
            // The panel's loading flag is set false when a page starts and true when it finishes
            // or reaches 100; updateWebViewState follows the same convention.
            webPanel.setLoading(false);
        }

        // 隐藏广告过滤数目
        webPanel.showAdblockCount(false, 0);
    }

    /**
     * 页面加载完成的回调。
     *
     * @param sender      回调的钩子的调用者。
     * @param url         当前的URL。
     * @param isThumbnail true时不更新标题栏。
     */

    @Override
    public void onPageFinished(BrowserClientView sender, String url, boolean isThumbnail) {
        // Thumbnail finishes skip the title panel but still refresh the adblock count below.
        if (!isThumbnail) {
            webPanel.setUrl(url);
            webPanel.setTitle(url);
            webPanel.setLoading(true);
        }

        // The blocked count is shown only when ARM support is reported; its visibility follows
        // whether adblock is enabled, and the number comes from the sender's own web view.
        MxWebView webview = (MxWebView) ((MxWebClientView) sender).getWebView();
        // 有广告过滤
        if (webview != null && AdBlockManager.getInstance().isArmSupported()) {
            int count = webview.getBlockedCount();
            webPanel.showAdblockCount(AdBlockManager.getInstance().isEnabled(), count);
        }
    }

    /**
     * onProgressChanged的回调<br>
     *
     * @param sender      回调的钩子的调用者。
     * @param progress    当前进度。
     * @param isThumbnail true时不更新进度。
     */
    @Override
    public void onProgressChanged(BrowserClientView sender, int progress, boolean isThumbnail) {
        // Progress from thumbnail loads never reaches the title panel.
        if (!isThumbnail)
            webPanel.setProgress(progress);
    }


    @Override
    public boolean shouldOverrideUrlLoading(BrowserClientView sender, String url) {
        // qrlogin and error URLs are swallowed. A URL that handleExternalUrl does not take is
        // reopened in the active tab through openLocalUrl and its original load is cancelled. A
        // handled URL lets the web view continue only when it starts with "http".
        if (url.startsWith("mx://qrlogin") || url.equals("mx://error")) {
            return true;
        }
        if (!handleExternalUrl(url)) {
            openLocalUrl(url);
            return true;
        }

        if (url.startsWith("http")) {
            return false;
        }
        return true;
    }

    @Override
    public void onVisitedHistoryUpdate(BrowserClientView sender, String url, boolean isReload, boolean isThumbnail) {}

    public void onLoadResource(BrowserClientView sender, final String url, boolean isAdblockUrl) {
    }

    @Override
    public void onReceivedTitle(BrowserClientView sender, final String title, boolean isFavionOrTitle) {
        // With the flag false the callback carries a title: the pending collect dialog opens once,
        // and the note-share dialog is told the new title over the bus.
        if (!isFavionOrTitle) {
           if(shouldCollectNote){
               Bundle bundle = new Bundle();
               bundle.putString("web_url",sender.getUrl());
               bundle.putString("web_title",sender.getTitle());
               CollectDialogHelper.showChooseDialog(getActivity(),bundle);
               shouldCollectNote = false;
           }

            BusProvider.getInstance().post(new NoteSharedDialogRefreshEvent(title));
        }

        if (null != sender) {
            // The tab title changes only when sender is the current view of its group; a view
            // inside a group that is not its current view leaves the tab alone.
            int i = getClientViewManager().indexOfView(sender);
            if (i != -1) {
                if (sender.equals(getClientViewManager().getGroup(i).getCurrentView())) {
                    tabPanel.updateItemTitle(title, i);
                }
            }
        }

    }

    @Override
    public void onReceivedIcon(BrowserClientView sender, final Bitmap icon, boolean isFavionOrTitle) {
        if (null != sender) {
            int i = getClientViewManager().indexOfView(sender);
            if (i != -1) {
                if (sender.equals(getClientViewManager().getGroup(i).getCurrentView())) {
                    showIconSized(icon, i);
                }
            }
        }

        // The favicon is stored under the sender's URL whether or not a tab was updated.
        FaviconDb.FaviconStore.saveFaviconAsync(sender.getUrl(), icon);
    }

    /**
     * Draws the icon on tab item i; this override is the route by which icons reach the tab strip.
     */
    @Override
    protected void applyIcon(final Bitmap icon, int i) {
        tabPanel.updateItemIcon(icon, i);
    }

    @Override
    public void onAdblockStateChanged(final BrowserClientView sender) {
        // 隐藏广告过滤数目
        webPanel.showAdblockCount(false, 0);
    }


    /**
     * 刷新地址栏和标签信息。
     *
     * @param sender 无。
     */
    @Override
    public void onClientViewChanged(ClientView sender) {
        updateWebViewState();
    }

    /**
     * Redraws the panel for the active view. The home page shows the search hint as panel title,
     * and the tab title falls back to the URL when empty. Progress below 100 shows that value with
     * loading false, and 100 sets loading true. Home is always forced to true. Example: a non-home
     * page at 40 gets setProgress(40) and setLoading(false).
     */
    private void updateWebViewState() {
        LogUtils.info(LOGTAG, "updateWebViewState");
        if (getClientViewManager().getActiveView() == null)
            return;
        String currentUrl = getClientViewManager().getActiveView().getUrl();
        boolean currentUrlIsHomePage = "mx://home".equals(currentUrl);
        String urlTitle = currentUrlIsHomePage ? getString(R.string.home_search_hint) : currentUrl;

        webPanel.setTitle(urlTitle);
        String title = getClientViewManager().getActiveView().getTitle();
        if (TextUtils.isEmpty(title)) {
            title = currentUrl;
        }
        int index = getClientViewManager().getActiveIndex();
        tabPanel.updateItemTitle(title, index);

        if (currentUrl != null) {
            webPanel.setUrl(currentUrl);
        }

        int progress = getClientViewManager().getActiveView().getLoadingProgress();
        if (progress != 100) {
            webPanel.setProgress(progress);
            webPanel.setLoading(false);
        } else {
            webPanel.setProgress(100);
            webPanel.setLoading(true);
        }

        if (currentUrlIsHomePage) {
            // 主页强制为加载中状态
            webPanel.setLoading(true);
        }

        webPanel.onPageFinish();

        // The favicon may be null and is passed as is to showIconSized for the active tab index.
        Bitmap icon = getClientViewManager().getActiveView().getFavicon();
        showIconSized(icon, index);

        // 默认隐藏广告过滤数目
        webPanel.showAdblockCount(false, 0);
    }

    @Override
    public void onClientViewGroupChange() {
        updateWebViewState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go only to the active view, with data first and the request code last.
        if (null != getClientViewManager().getActiveView())
            getClientViewManager().getActiveView().onClientViewResult(data, resultCode, requestCode);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.warn("TabletBrowserFragment", "onHiddenChanged:" + hidden);
    }

    @Subscribe
    public void onWebFindDialogEvent(WebFindDialogEvent event) {
    }

    // The bus finds the subscribing methods a class declares itself, not those of its superclass.
    @Subscribe
    @Override
    public void onWebSelectEvent(WebSelectEvent event) {
        super.onWebSelectEvent(event);
    }

    /**
     * Despite the name, this loads the homepage into the active tab (openLocalUrl passes newTab
     * false) rather than adding a tab, and always returns false.
     */
    public boolean addNewClientView() {
        LogUtils.info(LOGTAG, "onAddNewClientView");
        openLocalUrl(BrowserSettings.getInstance().homepage);
        return false;
    }

    public void selectClientView(int index) {
        LogUtils.info(LOGTAG, "onSelectClientView:" + index);
        // Activates the group at index; the tab strip is not touched here.
        getClientViewManager().activateGroup(index);
    }


    @Subscribe
    public void onNotifyNewsInfo(final PopupEvent event) {
        // The popup is shown from the main handler and only while the fragment is visible. On
        // tablets the bottom margin is twice common_s3 plus the tablet content width. A
        // PushException only prints its stack trace.
        TaskManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    int bottomMargin = 0;
                    try {
                        if (AppEnvironment.getInstance().isTablet()) {
                            bottomMargin = (int) getResources().getDimension(R.dimen.common_s3) * 2 + DialogWindowUtils.getTabletContentWidth(ApplicationHolder.getApplicationContext());
                        }
                        PushHandler.showPopupAdaptive(bottomContainer, event, bottomMargin);
                    } catch (PushException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void removeActiveGroup(int index, boolean selectNextView) {
        LogUtils.info(LOGTAG, "removeActiveGroup:" + index + " activeNext:" + selectNextView);
        // The URL must be recorded before removeGroup, since afterwards the group at index no
        // longer refers to the closed tab.
        recordClosedUrl(index);
        getClientViewManager().removeGroup(index, selectNextView);
    }

    private void recordClosedUrl(int index) {
        // Only the current view of the group is recorded; a missing group, view or history pushes
        // nothing, and an empty URL that gets pushed is ignored later by onExtraCommand.
        if (getClientViewManager().getGroup(index) != null) {
            BrowserClientView bcv = getClientViewManager().getGroup(index).getCurrentView();
            if (bcv != null) {
                if (urlHistory != null)
                    urlHistory.push(bcv.getUrl());   // 记录被关闭的页面
            }
        }
    }

    @Override
    public boolean handlerBackPress() {
        // Returns true when the press was consumed. Page history goes back first. Without history,
        // a home view that handles back presses decides, any other active page returns false, and
        // with no active view at all it returns true.
        if (canGoBack()) {
            onBack();
        } else {
            if (getClientViewManager().getActiveView() != null) {
                if ("mx://home".equals(getClientViewManager().getActiveView().getUrl()) && getClientViewManager().getActiveView() instanceof BackPressHandler) {
                    return ((BackPressHandler) getClientViewManager().getActiveView()).handlerBackPress();
                }
                return false;
            }
        }

        return true;
    }

    /* implements ToolbarListener */
    @Override
    public void onBack() {
        if (null != clientViewManager.getActiveView()) {
            clientViewManager.getActiveView().goBack();
        }
    }

    @Override
    public void onPrevious() {
        clientViewManager.getActiveView().goForward();
    }

    @Override
    public boolean canGoBack() {
        // With no active view the toolbar is told there is no back history.
        return clientViewManager.getActiveView() != null ? clientViewManager.getActiveView().canGoBack() : false;
    }

    @Override
    public boolean canGoForward() {
        return clientViewManager.getActiveView() != null ? clientViewManager.getActiveView().canForward() : false;
    }

    @Override
    public void onHome() {
        // The home button reuses addNewClientView, so the homepage replaces the active tab's page.
        addNewClientView();
    }

    @Override
    public void onMenu() {

    }

    @Override
    public void onClose() {
        LogUtils.info(LOGTAG, "clickCloseTab");
        closeCurrentTab();

    }

    @Override
    public boolean isFullscreen() {
        // True for any active page other than home; isLoading below returns this same value.
        if (getClientViewManager().getActiveView() != null) {
            if (!"mx://home".equals(getClientViewManager().getActiveView().getUrl())) {
                return true;
            }
        }
        return false;

    }

    @Override
    public boolean isEditing() {
        // True whenever urlHistory holds closed URLs that onExtraCommand could reopen.
        if (urlHistory.size() > 0)
            return true;
        return false;
    }

    @Override
    public boolean isLoading() {
        return isFullscreen();
    }

    /*
     * implements ToolbarListener
     */
    @Override
    public void onClose2() {
        LogUtils.warn(LOGTAG, "closeTab");
        closeCurrentTab();
    }

    @Override
    public void onMultiPage() {

    }
    
    @Override
    public void onHome2() {

    }
    
    @Override
    public void onMenu2() {
        LogUtils.warn("float_menu", "web fragment show");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ClientView clientView = clientViewManager.getActiveView();

        // Key events go to the active view when there is one, otherwise to the base fragment.
        return clientView != null ? clientView.onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
    }

    /*
     * implements ITabPanel#TabPanelEventListener
     */

    @Override
    public void onAddNewTab() {
        LogUtils.warn(LOGTAG, "onAddNewTab");
        // The new-tab button opens the homepage in a new active tab at active index + 1;
        // loadUrlInTab drops it once the tab limit is reached.
        loadUrlInNewTab(BrowserSettings.getInstance().homepage, "com.mx.garralia.local", true, true);
    }

    @Override
    public void onTabSwitch(int index, boolean long_click) {
        LogUtils.warn(LOGTAG, "onTabChange:" + index);
        selectClientView(index);
    }

    /**
     * The removal, tab item and group, happens here, and false is always returned to the panel.
     */
    @Override
    public boolean canCloseTab(int index) {
        LogUtils.warn(LOGTAG, "onRemoveTab:" + index);
        removeTabAt(index);
        return false;
    }

    /**
     * A long press closes that tab with closeTabAt's rules even when it is not active. Example:
     * active 2 of 3, long-press 0: since 1<3, item and group 0 go and index 0 is activated.
     */
    @Override
    public void onTabLongPress(int index) {
        LogUtils.warn(LOGTAG, "onTabLongClick:" + index);
        closeTabAt(index);
    }

    @Override
    protected void onMenuItemSelected(int itemId, MxMenuItem item) {
        // Only id 204 is handled locally, opening the browse menu and logging; every id, 204
        // included, is then passed to the base class.
        switch (itemId) {
        case 204:
            showBrowseMenu();
            FlurryAnalytics.logEvent("web_tb_menu");
            break;

        default:
            break;
        }
        super.onMenuItemSelected(itemId, item);
    }
    
    @Override
    protected int getMaxTabCount() {
        // Returns the static limit shared by all instances.
        return maxTabCount;
    }

    @Subscribe
    public void onImportDefaultFinish(PluginEvent.ImportDefaultFinishEvent event) {
        LogUtils.info("log", "importDefaultFinish");
        // After the default import finishes, the title panel gets onPageStart, but only once it
        // exists.
        if (null != webPanel)
            webPanel.onPageStart();
    }

    @Subscribe
    public void onCollectSuccessEvent(CollectSuccessEvent event) {
        // After a successful collect, the collect icon is refreshed for the URL the title panel
        // currently holds.
        webPanel.setCollectIcon(webPanel.getUrl());
    }
}
