/*
 * Tablet web title bar that inflates one toolbar layout and routes every button's click through
 * its own onClick. Clicks go either to TitlePanelListener, as integer codes to onCollect or as
 * refresh and stop-loading calls, or to WebToolbar.ToolbarListener for back, forward and close.
 * setUrl swaps the collect icon for the home search icon on the home page, and onPageFinish sets
 * icon enabled states from the toolbar listener. Both listeners must be set before clicks or page
 * callbacks arrive, since only the collect branch checks for null.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.address.AddressRouter;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.web.TitlePanelView;
import com.mx.garralia.web.WebTitlePanel;
import com.mx.garralia.web.WebToolbar;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.view.ScreenUtils;

public class TabletTitlePanel extends WebTitlePanel {

    /**
     * 后退
     */
    private ImageView backButton;
    /**
     * 前进
     */
    private ImageView forwardButton;
    /**
     * 关闭
     */
    private ImageView closeButton;
    /**
     * 撤销
     */
    private ImageView revokeButton;
    /**
     * 二维码
     */
    private ImageView qrButton;
    /**
     * 首页（空白页）地址栏搜索图标
     */
    private ImageView homeSearchIcon;
    /**
     * 菜单
     */
    private ImageView menuButton;
    /**
     * 分享
     */
    private ImageView shareButton;

    public TabletTitlePanel(Context context) {
        super(context);
        initView(context);
    }

    public TabletTitlePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TabletTitlePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Fills fields shared with WebTitlePanel (panelLayout, refreshIcon, titleView, collectIcon and
     * others) as well as this class's own buttons. setBackEnabled and onPageStart run right after
     * menuButton is found, because both need panelLayout and the menu button. The traceless
     * setting picks the initial menu icon.
     */
    private void initView(Context context) {
        this.context = context;

        panelLayout = (LinearLayout) View.inflate(context, R.layout.tablet_top_panel, null);

        menuButton = panelLayout.findViewById(R.id.wt_menu);
        menuButton.setOnClickListener(this);
        setBackEnabled(WebSettings2.getInstance().traceless);
        onPageStart();

        refreshIcon = panelLayout.findViewById(R.id.tab_title_refresh_iv);

        stopLoadingIcon = panelLayout.findViewById(R.id.tablet_title_stop_loading_iv);
        stopLoadingIcon.setOnClickListener(this);
        stopLoadingIcon.setVisibility(GONE);

        shareButton = panelLayout.findViewById(R.id.wt_share);
        shareButton.setOnClickListener(this);

        backButton = panelLayout.findViewById(R.id.max_home_back);
        backButton.setOnClickListener(this);
        forwardButton = panelLayout.findViewById(R.id.max_home_pre);
        forwardButton.setOnClickListener(this);
        closeButton = panelLayout.findViewById(R.id.max_home_close);
        closeButton.setOnClickListener(this);
        revokeButton = panelLayout.findViewById(R.id.mx_title_revocation);
        revokeButton.setOnClickListener(this);
        qrButton = panelLayout.findViewById(R.id.open_qr);
        qrButton.setOnClickListener(this);
        moreIcon = panelLayout.findViewById(R.id.wt_note);
        moreIcon.setOnClickListener(this);
        homeSearchIcon = panelLayout.findViewById(R.id.home_search_icon);
        homeSearchIcon.setOnClickListener(this);

        titleView = panelLayout.findViewById(R.id.wt_title);
        titleView.setOnClickListener(this);

        adblockCountView = panelLayout.findViewById(R.id.web_adblock);
        adblockCountView.setOnClickListener(this);

        refreshIcon.setOnClickListener(this);
        stopLoadingIcon.setOnClickListener(this);

        titleContainer = panelLayout.findViewById(R.id.web_title_container);

        collectIcon = panelLayout.findViewById(R.id.tab_title_collect);
        collectIcon.setOnClickListener(this);

        // The progress view is added before the layout, which then fills the whole panel.
        addProgressView();
        addView(panelLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onPageStart() {
        // Shows the account-center badge only while the boolean pref is true, on each page start.
        if(ActivityUtils.getBooleanPref("plugin_Key_account_center_new_", false)){
            panelLayout.findViewById(R.id.max_home_user_center_flag).setVisibility(View.VISIBLE);
        }else{
            panelLayout.findViewById(R.id.max_home_user_center_flag).setVisibility(View.GONE);
        }
    }

    /**
     * Set by setTitlePanelListener and read by onClick and onInterceptTouchEvent without a null
     * check, except in the collect branch.
     */
    TitlePanelView.TitlePanelListener panelListener;

    @Override
    public void setTitlePanelListener(TitlePanelView.TitlePanelListener listener) {
        this.panelListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id. Codes passed to onCollect are interpreted by the listener. Back,
        // forward and close go to toolbarListener instead.
        switch (v.getId()) {
            case R.id.web_adblock:
                showAdblockPopup(v);
                break;
            case R.id.mx_title_revocation:
                panelListener.onCollect(107);
                break;
            case R.id.open_qr:
                panelListener.onCollect(9);
                break;
            case R.id.max_home_pre:
                toolbarListener.onPrevious();
                break;
            case R.id.max_home_back:
                toolbarListener.onBack();
                break;
            case R.id.max_home_close:
                toolbarListener.onClose();
                break;
            case R.id.wt_share:
                panelListener.onCollect(200);
                break;
            case R.id.wt_menu:
                // After a non-rapid tap, the badge pref is cleared if set and the badge is hidden,
                // so it stays hidden until the pref becomes true again.
                if (!ScreenUtils.isFastClick()) {
                    panelListener.onCollect(204);
                    if(ActivityUtils.getBooleanPref("plugin_Key_account_center_new_", false)){
                        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), "plugin_Key_account_center_new_", false);
                    }
                    findViewById(R.id.max_home_user_center_flag).setVisibility(View.GONE);
                }
                break;
            case R.id.tablet_title_stop_loading_iv:
                panelListener.onStopLoading();
                break;
            case R.id.tab_title_refresh_iv:
                panelListener.onRefresh();
                break;
            case R.id.wt_note:
                if (!ScreenUtils.isFastClick()) {
                    panelListener.onCollect(0);
                }
                break;
            case R.id.tab_title_collect:
                if (panelListener != null) {
                    panelListener.onCollect(2);
                }
                break;
            case R.id.home_search_icon:
            case R.id.wt_title:
                //唤起地址拦 Dialog
                AddressRouter.getInstance().showSearchPageWithUrl((FragmentActivity) getContext(), url, panelLayout);
                FlurryAnalytics.logEvent("web_title");
                break;
        }
    }

    @Override
    public void setUrl(String url) {
        super.setUrl(url);
        updateButtonsForUrl();
    }

    private void updateButtonsForUrl() {
        if (!TextUtils.isEmpty(url)) {
            if ("mx://home".equals(url)) {
                collectIcon.setVisibility(View.GONE);
                homeSearchIcon.setVisibility(View.VISIBLE);
            } else {
                collectIcon.setVisibility(View.VISIBLE);
                homeSearchIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setBackEnabled(boolean enabled) {
        // Only swaps the menu icon: the stealth drawable when enabled is true, the normal one
        // otherwise. Calls before menuButton exists are ignored.
        if (menuButton != null) {
            if (enabled) {
                menuButton.setImageResource(R.drawable.maxpad_menustealth);
            } else {
                menuButton.setImageResource(R.drawable.max_tabbar_menu_normal);
            }
        }
    }

    @Override
    public void setToolBarListener(WebToolbar.ToolbarListener listener) {
        this.toolbarListener = listener;
    }

    /**
     * Each of the five icons is enabled or disabled from one toolbarListener query, so
     * toolbarListener must be set before the first page finishes.
     */
    @Override
    public void onPageFinish() {
        if (toolbarListener.canGoBack()) {
            enableIcon(backButton);
        } else {
            disableIcon(backButton);
        }

        if (toolbarListener.canGoForward()) {
            enableIcon(forwardButton);
        } else {
            disableIcon(forwardButton);
        }

        if (toolbarListener.isFullscreen()) {
            enableIcon(refreshIcon);
        } else {
            disableIcon(refreshIcon);
        }

        if (toolbarListener.isEditing()) {
            enableIcon(revokeButton);
        } else {
            disableIcon(revokeButton);
        }

        if (toolbarListener.isLoading()) {
            enableIcon(shareButton);
        } else {
            disableIcon(shareButton);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every ACTION_DOWN anywhere in the panel notifies panelListener before the children see
        // it. The default result is returned, so the touch still reaches the buttons.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                panelListener.onAdblockClick();
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // An open adblock popup is dismissed on configuration change.
        if (adblockPopup != null) {
            adblockPopup.dismiss();
        }
    }
}
