/*
 * Middle section of the quick home page, holding the quick dial scroll view, a search spacer, a
 * site-links row, a gap view and a max-channel icon. The scroll height depends on the hideNews
 * setting and on the heights of the views above it. A one-shot global layout listener first sets
 * it once those heights exist, and configuration and setting changes set it again. The view
 * registers on the bus only while attached. Setting changes toggle the links row and redo the
 * layout; dialog-stop events and matching sync events recompute the icon's visibility on a
 * background thread and apply it through VisibilityHandler.
 */
package com.mx.garralia.homepage.hometop;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;

import com.mx.garralia.R;
import com.mx.garralia.event.AddQuickDialItemDialogStopEvent;
import com.mx.garralia.event.SettingChangeEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.homepage.homemainview.HomeScrollUpLayout;
import com.mx.garralia.homepage.news.NewsLocale;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.quickdial.QuickDialLayerHelper;
import com.mx.garralia.quickdial.QuickDialPullScrollView;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.squareup.otto.Subscribe;

public class QuickHomeMiddle extends FrameLayout{

    private static final String LOGTAG = "QuickHomeMiddle";

    private View contentView;
    private QuickDialPullScrollView quickDialScrollView;
    private Space searchSpace;
    private ImageView maxChannelIcon;
    private View gapView;
    private MxRenMingWangView renMinView;

    /**
     * Cached setting values; onSettingChanged acts only when the live setting differs from these.
     */
    private boolean renMinEnabled = true;
    private boolean fullScreenSearch = false;
    /**
     * Bound to the looper of the constructing thread; refreshMaxChannel posts to it from the UI
     * thread.
     */
    private VisibilityHandler handler = new VisibilityHandler();


    public QuickHomeMiddle(Context context) {
        super(context);
        setupUI(context);
    }

    public QuickHomeMiddle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public QuickHomeMiddle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    public QuickDialPullScrollView getQuickDialPullScrollView() {
        return quickDialScrollView;
    }

    private void setupUI(Context context) {
        contentView = inflate(context, R.layout.quick_home_middle_layout, this);
        quickDialScrollView = (QuickDialPullScrollView) contentView
                .findViewById(R.id.qd_scrollview_id);
        // The listener runs after the first layout, when getUpLayoutHeight can read real heights,
        // and then removes itself.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        searchSpace = (Space) contentView.findViewById(R.id.middle_space);
        maxChannelIcon = (ImageView) contentView
                .findViewById(R.id.max_home_channel);
        gapView = contentView.findViewById(R.id.gap_view);
        initRenMinView();
        fullScreenSearch = BrowserSettings.getInstance().hideNews;
        renMinEnabled  = BrowserSettings.getInstance().recommendRebsites;
        // With news hidden, the gap view is removed from layout.
        gapView.setVisibility(fullScreenSearch ?  View.GONE: View.VISIBLE);

        refreshMaxChannel();
    }

    private void initRenMinView(){
        renMinView = (MxRenMingWangView)findViewById(R.id.ren_min_view);
        // Shown only for a Chinese locale with the recommend setting on; INVISIBLE keeps its space
        // in the layout, so the views below do not shift.
        Boolean showRenMin = AppUtils.isChineseLocale() &&  BrowserSettings.getInstance().recommendRebsites;
        renMinView.setVisibility(showRenMin ? View.VISIBLE :View.INVISIBLE);
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // With hideNews on, this adds space_height_up_search_different on top of
            // adjustScrollHeight. In portrait this cancels the subtraction there. Example: 1920 -
            // 600 top - 0 nav - 150 bar - 40 = 1130, then +40 = 1170. Landscape cancels the same
            // way. refreshLayout does the same; onConfigurationChanged does not.
            adjustScrollHeight();
            final boolean hideNews =   BrowserSettings.getInstance().hideNews;
            if (hideNews) {
                ViewGroup.LayoutParams params = quickDialScrollView.getLayoutParams();
                params.height += (int) getResources().getDimension(
                        R.dimen.space_height_up_search_different);
                quickDialScrollView.setLayoutParams(params);
            }
            // Removing the listener makes the adjustment run only once; the version check picks
            // the removal method available on older releases.
            if (contentView != null) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        }
    };

    private void adjustScrollHeight(){
        if (quickDialScrollView != null) {
            final boolean hideNews =   BrowserSettings.getInstance().hideNews;
            ViewGroup.LayoutParams params = quickDialScrollView.getLayoutParams();
            // With news shown, the scroll view fills its parent.
            if (!hideNews) {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // Both orientations subtract the same terms from the screen height: the views
                // above, the navigation bar, tb_bg_height and space_height_up_search_different.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int upLayoutHeight = getUpLayoutHeight();
                    int navigationBarHeight = ScreenUtils.getNavigationBarHeight(ApplicationHolder.getApplicationContext());
                    params.height = ScreenUtils.getScreenHeight(ApplicationHolder.getApplicationContext())
                            - upLayoutHeight - navigationBarHeight
                            - (int)getResources().getDimension(R.dimen.tb_bg_height)
                            - (int)getResources().getDimension(R.dimen.space_height_up_search_different);
                } else {
                    int upLayoutHeight = getUpLayoutHeight();
                    int navigationBarHeight = ScreenUtils.getNavigationBarHeight(ApplicationHolder.getApplicationContext());
                    params.height = ScreenUtils.getScreenHeight(ApplicationHolder.getApplicationContext())
                            - upLayoutHeight - navigationBarHeight
                            - (int)getResources().getDimension(R.dimen.tb_bg_height)
                            - (int)getResources().getDimension(R.dimen.space_height_up_search_different);
                }
            }
            quickDialScrollView.setLayoutParams(params);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams params = searchSpace.getLayoutParams();
        // Re-reads the spacer height from resources under the new configuration, then recomputes
        // the scroll height.
        params.height = (int)getResources().getDimension(R.dimen.home_search_space);
        searchSpace.setLayoutParams(params);
        adjustScrollHeight();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lets the @Subscribe methods receive events while attached;
        // onDetachedFromWindow undoes it.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onAddQuickDialItemDialogStopEvent(
            AddQuickDialItemDialogStopEvent event) {
        refreshMaxChannel();
    }

    @Subscribe
    public void onSyncEvent(SyncEvent event){
        // Only this sync id triggers a refresh; other sync events are ignored.
        if (event != null && event.getSyncId() == 8388635) {
            refreshMaxChannel();
        }
    }

    public void onResume() {
        refreshMaxChannel();
    }

    private void refreshMaxChannel() {
        // Skipped when news is hidden for the locale or an import is running, so the icon keeps
        // its last visibility.
        if (NewsLocale.shouldHideNews()
                || ImportAlertController2.getInstance().isImporting()) {
            return;
        }

        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Computed off the UI thread: a next position of 0 hides the icon, and any other
                // value shows it.
                final boolean max = QuickDialLayerHelper.getInstance().getNextPosition(1) == 0;

                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The message carries both the icon and its target visibility;
                        // VisibilityHandler applies them.
                        Message message = Message.obtain();
                        message.obj = maxChannelIcon;
                        message.arg1 = max ? View.GONE : View.VISIBLE;
                        handler.sendMessage(message);
                    }
                });
            }
        });
    }

    public void onPause() {

    }

    @Subscribe
    public void onSettingChanged(SettingChangeEvent event) {
        final boolean recommendWebsites =   BrowserSettings.getInstance().recommendRebsites;
        // Only a real change of the recommend setting updates the links row.
        if(renMinEnabled != recommendWebsites){
            renMinEnabled = recommendWebsites;
            updateRenMinVisibility();
        }

        final boolean hideNews =   BrowserSettings.getInstance().hideNews;
        // Only a change of hideNews rebuilds the scroll height and the gap view.
        if (fullScreenSearch != hideNews) {
            fullScreenSearch = hideNews;
            refreshLayout();
        }
    }

    private void updateRenMinVisibility(){
        boolean showRenMin = AppUtils.isChineseLocale() &&  BrowserSettings.getInstance().recommendRebsites;
        if(renMinView != null) {
            renMinView.setVisibility(showRenMin ? View.VISIBLE :View.INVISIBLE);
        }
    }

    /**
     * Same steps as the global layout listener plus the gap view update; it reads current view
     * heights, so it relies on layout having already run.
     */
    private void refreshLayout() {
        adjustScrollHeight();
        final boolean hideNews =   BrowserSettings.getInstance().hideNews;
        if (hideNews) {
            ViewGroup.LayoutParams params = quickDialScrollView.getLayoutParams();
            params.height += (int) getResources().getDimension(
                    R.dimen.space_height_up_search_different);
            quickDialScrollView.setLayoutParams(params);
        }
        gapView.setVisibility(fullScreenSearch ?  View.GONE: View.VISIBLE);
    }


    private int getUpLayoutHeight(){
        ViewParent parent = getParent();
        int upLayoutHeight = 0;
        if(parent != null) {
            // Walks up to the nearest HomeScrollUpLayout ancestor, whose QuickHomeTop child
            // supplies the top height.
            while (!(parent instanceof HomeScrollUpLayout)) {
                parent = parent.getParent();
            }
            View topView = null;
            for(int n=0;n<((HomeScrollUpLayout)parent).getChildCount();n++){
                View child = ((HomeScrollUpLayout)parent).getChildAt(n);
                // The first QuickHomeTop child counts; its height is 0 until it has been laid out.
                if(child instanceof QuickHomeTop){
                    topView = child;
                    break;
                }
            }
            if (topView != null) {
                upLayoutHeight += topView.getHeight();
                LogUtils.info("tlrk","topHeight="+topView.getHeight());
            }
            if (searchSpace != null) {
                // Both orientations add the home_search_space dimension; the spacer's measured
                // height is only logged.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    upLayoutHeight += (int)getResources().getDimension(R.dimen.home_search_space);
                }
                else{
                    upLayoutHeight += (int)getResources().getDimension(R.dimen.home_search_space);
                }
                LogUtils.info("tlrk","spaceHeight="+searchSpace.getHeight());
            }

            // The links row counts only while it is VISIBLE.
            if(renMinView != null && renMinView.getVisibility() == View.VISIBLE){
                upLayoutHeight += renMinView.getHeight();
                LogUtils.info("tlrk","renminHeight="+renMinView.getHeight());
            }
        }
        // Returns 0 when this view has no parent. Example: top 500 + search space 100 + links row
        // not visible 0 = 600.
        return upLayoutHeight;
    }

    public static class VisibilityHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message without obj is ignored; arg1 must be a View visibility constant.
            if (msg.obj != null) {
                View view = (View) msg.obj;
                view.setVisibility(msg.arg1);
            }
        }
    }

}
