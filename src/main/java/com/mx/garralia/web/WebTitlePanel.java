/*
 * Implements the title bar for a web page as a FrameLayout holding one inflated panel. The panel
 * holds a title, a site or https icon, refresh and stop buttons, a collect icon, a blocked-ad
 * badge, and a progress strip drawn by the nested ProgressTextView. Page state comes in through
 * the TitlePanelView setters. Taps go out through the listener from setTitlePanelListener, except
 * title taps, which go straight to the address router. The badge, hideHandler and the popup share
 * lastTick and suppressHide: a shown count starts a five-second hide check, opening the popup
 * suspends it, and closing the popup restarts it.
 */
package com.mx.garralia.web;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.address.AddressRouter;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxPopupWindow;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DateUtils;
import com.mx.brisarex.text.UrlUtils;

public class WebTitlePanel extends FrameLayout implements View.OnClickListener, TitlePanelView {

    /**
     * Counts above this value show a fixed over-limit string instead of the number; for example,
     * 99 shows "99" but 100 shows that string.
     */
    private final int adCountLimit = 99;

    /**
     * Also used as a message code for hideHandler: what equal to STATE_EDIT_PANEL suspends hiding,
     * and any other value asks for a hide check.
     */
    protected static final int STATE_VIEW_PANEL = 0;
    protected static final int STATE_EDIT_PANEL = 1;
    protected Context context;

    protected LinearLayout panelLayout;
    protected TextView titleView;
    protected TextView adblockCountView;
    protected MxPopupWindow adblockPopup;
    protected ImageView collectIcon;
    protected ImageView moreIcon;
    protected ImageView stopLoadingIcon;
    protected ImageView refreshIcon;
    private ImageView httpsIcon;

    protected LinearLayout titleContainer;
    private ProgressTextView progressView;

    /**
     * Second-resolution time of the latest badge show or popup dismissal; hide checks measure from
     * it.
     */
    private int lastTick = 0;
    private boolean suppressHide = false;
    // Hides the ad block count after 5 seconds unless the popup was opened in the meantime
    private Handler hideHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Each show queues its own delayed message, so several can be pending, and the tick
            // comparison turns stale ones into no-ops. For example, a count shown at t=10 and
            // again at t=13 queues two messages: the first arrives near t=15, sees 2 seconds and
            // keeps the badge; the second arrives near t=18 and hides it.
            if (STATE_EDIT_PANEL == msg.what) {
                suppressHide = true;
            } else if (!suppressHide) {
                int nowTick = DateUtils.currentTimeSeconds();
                if (5 == nowTick - lastTick || nowTick - lastTick > 5)
                    adblockCountView.setVisibility(View.GONE);
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });
    private final int defaultState = 0;
    private final int editState = 1;

    TitlePanelView.TitlePanelListener titlePanelListener;
    protected WebToolbar.ToolbarListener toolbarListener;
    /**
     * Starts as an empty string, so getUrl and the Uri.parse call in setIcon have a non-null value
     * before the first setUrl.
     */
    protected String url = "";

    public WebTitlePanel(Context context) {
        super(context);
        initView(context);
    }

    public WebTitlePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WebTitlePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void reset() {

    }

    /**
     * Shared by all three constructors. The panel is inflated without a parent and added at
     * MATCH_PARENT only after the progress strip is inserted. The stop icon starts hidden.
     */
    private void initView(Context context) {
        this.context = context;
        panelLayout = (LinearLayout) View.inflate(context, R.layout.web_title_panel, null);

        httpsIcon = (ImageView) panelLayout.findViewById(R.id.wt_https_icon);
        refreshIcon = (ImageView) panelLayout.findViewById(R.id.mx_title_refresh_iv);
        stopLoadingIcon = (ImageView) panelLayout.findViewById(R.id.mx_title_stop_loading_iv);
        stopLoadingIcon.setVisibility(View.GONE);
        titleView = (TextView) panelLayout.findViewById(R.id.wt_title);
        adblockCountView = (TextView) panelLayout.findViewById(R.id.web_adblock);
        adblockCountView.setOnClickListener(this);
        refreshIcon.setOnClickListener(this);
        stopLoadingIcon.setOnClickListener(this);
        titleContainer = (LinearLayout) panelLayout.findViewById(R.id.web_title_container);
        titleContainer.setOnClickListener(this);

        collectIcon = (ImageView) panelLayout.findViewById(R.id.wt_collect);
        collectIcon.setOnClickListener(this);

        addProgressView();
        addView(panelLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    protected void addProgressView() {
        progressView = new ProgressTextView(getContext());
        // The blue drawable replaces the one ProgressTextView loads in its constructor; 30 is only
        // a starting value, because setProgress overwrites it.
        progressView.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.blue));
        progressView.setProgress(30);

        FrameLayout progressParent = (FrameLayout) panelLayout.findViewById(R.id.progress_panel);
        progressParent.addView(progressView);
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
        // A title that is already set is never replaced by a later URL; only an empty title falls
        // back to showing the URL.
        if (null != titleView && 0 == titleView.getText().length())
            setTitle(url);

        setCollectIcon(url);
    }

    @Override
    public void setIcon(Bitmap bitmap) {

        // The scheme of the last URL from setUrl decides the icon. An "https" scheme always shows
        // a fixed drawable and ignores the bitmap. Any other scheme shows the bitmap, or a default
        // drawable when the bitmap is null. The match is case-sensitive.
        Uri uri = Uri.parse(url);

        if (null != uri.getScheme() && uri.getScheme().equals("https")) {
            httpsIcon.setImageDrawable(getResources().getDrawable(R.drawable.max_browse_title_icon_fasety));
        } else {
            if (null == bitmap)
                httpsIcon.setImageDrawable(getResources().getDrawable(R.drawable.max_browse_title_icon_earth));
            else {
                httpsIcon.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setProgress(int progress) {
        // The strip's parent is shown only for 1 to 99. Values of 0, 100 or anything outside that
        // range make it INVISIBLE, so the strip keeps its space in the layout.
        if (progress > 0 && progress < 100)
            ((View) progressView.getParent()).setVisibility(View.VISIBLE);
        else
            ((View) progressView.getParent()).setVisibility(View.INVISIBLE);

        // The value is stored even while hidden, so the strip draws the current progress as soon
        // as it reappears.
        progressView.setProgress(progress);
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.web_title_container:
                // Requires the view's context to be a FragmentActivity, because the cast is
                // unchecked.
                AddressRouter.getInstance().openAddress((FragmentActivity) this.getContext(), url);
                FlurryAnalytics.logEvent("web_title");
                break;
            case R.id.web_adblock: {
                showAdblockPopup(v);
                break;
            }
            case R.id.wt_collect: {
                if (null != titlePanelListener) {
                    // 2 is the operate code sent for taps on the collect icon.
                    titlePanelListener.onCollect(2);
                }
                break;
            }
            case R.id.mx_title_refresh_iv: {
                // The refresh and stop cases call the listener without a null check, so
                // setTitlePanelListener must run before these icons can be tapped.
                titlePanelListener.onRefresh();

                break;
            }
            case R.id.mx_title_stop_loading_iv: {
                titlePanelListener.onStopLoading();

                break;
            }
        }
    }

    public void enableIcon(ImageView v) {
        // ImageView.setAlpha(int) takes 0 to 255: 255 is fully opaque, and disableIcon's 100 dims
        // the icon while setEnabled(false) stops clicks.
        v.setAlpha(255);
        v.setEnabled(true);
    }

    public void disableIcon(ImageView v) {
        v.setAlpha(100);
        v.setEnabled(false);
    }

    @Override
    public void setTitlePanelListener(TitlePanelView.TitlePanelListener listener) {
        titlePanelListener = listener;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Last count received with show true; showAdblockPopup reads it for the popup text.
     */
    private int adblockCount = 0;

    @Override
    public void showAdblockCount(boolean show, int count) {
        // Show false, or a count of 0 or less, hides the badge at once. Only a positive count
        // restarts the hide timer.
        if (show) {
            LogUtils.info("WebTitlePanel", UrlUtils.getHost(getUrl()) + "");
            LogUtils.info("WebTitlePanel", count + "");
            adblockCount = count;
            if (count > 0) {
                adblockCountView.setVisibility(View.VISIBLE);
                adblockCountView.setText(String.valueOf(count));
                if (count > adCountLimit) {
                    adblockCountView.setText(getContext().getResources().getString(R.string.popup_window_adblock_up_limit));
                }
                // Resets the tick, lifts any popup suspension, and then queues a hide check with
                // what 0 that is due 5000 ms later.
                lastTick = DateUtils.currentTimeSeconds();
                suppressHide = false;
                hideHandler.sendEmptyMessageDelayed(0, 5000);
            } else {
                adblockCountView.setVisibility(View.GONE);
            }
        } else {
            adblockCountView.setVisibility(View.GONE);
        }
    }

    protected void showAdblockPopup(View anchor) {
        // Queued with no delay, so it is handled before the pending delayed hide checks, and those
        // checks then leave the badge visible while the popup is open.
        hideHandler.sendEmptyMessage(STATE_EDIT_PANEL);
        View cview = LayoutInflater.from(context).inflate(R.layout.adblock_popwindow_layout, null);
        TextView adText = (TextView) cview.findViewById(R.id.ad_count);
        // A new popup is built on each tap, and the field keeps only the latest for
        // onConfigurationChanged; the final true makes the popup focusable.
        adblockPopup = new MxPopupWindow(cview, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        adblockPopup.setTouchable(true);
        adblockPopup.setOutsideTouchable(true);
        adblockPopup.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_browse_adb_bg_bubble));
        if (AppEnvironment.getInstance().isPhone()) {
            adblockPopup.showAsDropDown(anchor, 0, 0);
        } else {
            // On non-phone layouts the popup is shifted left by the adb_pop dimension, relative to
            // the badge.
            adblockPopup.showAsDropDown(anchor, -getResources().getDimensionPixelOffset(R.dimen.adb_pop), 0);
        }
        adblockPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Closing the popup restarts the five-second countdown from the moment it closes,
                // not from the original show.
                lastTick = DateUtils.currentTimeSeconds();
                suppressHide = false;
                hideHandler.sendEmptyMessageDelayed(0, 5000);
            }
        });

        // the badge shows "99+" above the limit, so the count is kept, not read back
        int count = adblockCount;

        // getQuantityString chooses the plural form from count and also formats count into the
        // text.
        adText.setText(getContext().getResources().getQuantityString(R.plurals.popup_window_adblock_domain_blocked, count, count));

        TextView adClick = (TextView) cview.findViewById(R.id.ad_set);
        adClick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), SettingPage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The extra tells the settings page which screen opened it; both its key and its
                // value are string resources.
                intent.putExtra(getResources().getString(R.string.intent_resource), getResources().getString(R.string.intent_resource_webtitlepanel));
                getContext().startActivity(intent);
                adblockPopup.dismiss();
            }
        });

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != adblockPopup) {
            // Dismissing here also runs the dismiss listener, so the hide countdown restarts after
            // a configuration change.
            adblockPopup.dismiss();
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Exactly one of the refresh and stop icons is visible after each call.
        if (isLoading) {
            if (null != refreshIcon)
                refreshIcon.setVisibility(View.VISIBLE);
            if (null != stopLoadingIcon)
                stopLoadingIcon.setVisibility(View.GONE);
        } else {
            if (null != refreshIcon)
                refreshIcon.setVisibility(View.GONE);
            if (null != stopLoadingIcon)
                stopLoadingIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getProgressHeight() {
        // Returns 0 until the strip has been laid out.
        return progressView.getHeight();
    }

    @Override
    public void setToolBarListener(WebToolbar.ToolbarListener toolbarListener) {

    }

    @Override
    public void setBackEnabled(boolean enbale) {
        //No op
    }

    @Override
    public void onPageStart() {

    }

    @Override
    public void onPageFinish() {
        //No op
    }

    @Override
    public void setCollectIcon(String url) {
        // Looks up the URL in the note database on each call; a stored entry selects the pressed
        // drawable, and otherwise the focused one is used.
        collectIcon.setImageDrawable(SkinLoader.getInstance().getDrawable(NoteDatabaseUtils.hasFileWithUrl(url) ? R.drawable.max_home_moerku_press : R.drawable.max_title_moerku_focused));
    }

    /**
     * Draws a horizontal bar with progressDrawable whose width is the fraction progress /
     * maxProgress of the view's drawing rect. Nothing is drawn when progress equals maxProgress
     * exactly.
     */
    static class ProgressTextView extends View {
        protected static final String LOGTAG = "ProgressTextView";
        private Drawable progressDrawable;

        private float progress = 0.f;
        private float maxProgress = 100.f;
        private boolean enabled = true;
        private ValueAnimator animator;
        private float lastProgress = 0.f;

        public ProgressTextView(Context context) {
            super(context);
            loadDrawable();
        }

        private void loadDrawable() {
            this.progressDrawable = getContext().getResources().getDrawable(R.drawable.addr_progress_bg);
        }

        public ProgressTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            loadDrawable();
        }

        private void cancelAnimator() {
            if (animator != null) {
                animator.cancel();
            }

        }

        public void setProgressDrawable(Drawable drawable) {
            this.progressDrawable = drawable;
        }

        public void setProgress(int progress) {
            this.progress = progress;

            if (this.progress > lastProgress) {
                cancelAnimator();
            }

            this.invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // Example: progress 30 on a drawing rect from 0 to 600 gives length 0.3 and bounds
            // from 0 to 180; progress 100 skips drawing entirely.
            if (progress != maxProgress) {
                float length = progress / maxProgress;
                Rect progressRect = new Rect();
                this.getDrawingRect(progressRect);
                int left = progressRect.left;
                int right = progressRect.left + (int) (length * (float) (progressRect.right));
                progressDrawable.setBounds(progressRect.left, progressRect.top, right, progressRect.bottom);
                progressDrawable.draw(canvas);
            }

        }

    }

}
