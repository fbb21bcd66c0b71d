/*
 * Hosts the news feed below the home page content and links it to the enclosing HomeScrollView. On
 * construction the feed view is created and added only when the hideNews setting is off, and
 * setEnableNewsModule later shows, hides or creates it. Key presses go first to a volume-up
 * shortcut that asks the registered ScrollToggleable to toggle scrolling, then to the feed itself.
 * On orientation change the feed's height is fixed to fill the landscape screen or reset to wrap
 * its content.
 */
package com.mx.garralia.homepage.homemainview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.homepage.news.view.MxInfoFlowLayout;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.view.ScreenUtils;

public class HomeScrollBottomLayout extends FrameLayout{

    private final String TAG = "HomeScrollBottomLayout";


    private MxInfoFlowLayout infoFlowLayout;

    public HomeScrollBottomLayout(Context context) {
        super(context);
        setupContent();
    }

    public HomeScrollBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContent();
    }

    public HomeScrollBottomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContent();
    }

    /**
     * Notified from onKeyDown when volume-up is pressed while the feed is at its top.
     */
    private ScrollToggleable stateOpenListener;

    public void setStateOpenListener(ScrollToggleable listener) {
        stateOpenListener = listener;
    }

    private void setupContent() {
        if ( !BrowserSettings.getInstance().hideNews) {
            infoFlowLayout = new MxInfoFlowLayout(getContext());
            addView(infoFlowLayout);
        } else {
            setParentScrollable(false);
        }
    }

    public void setEnableNewsModule(boolean isEnable) {
        if ( isEnable ) {
            // Re-enabling prefers showing an existing hidden feed; a new one is created only when
            // this layout has no children, so a second feed is not added.
            if (infoFlowLayout != null && infoFlowLayout.getVisibility() == GONE) {
                infoFlowLayout.setVisibility(VISIBLE);
            } else if ( getChildCount() == 0) {
                infoFlowLayout = new MxInfoFlowLayout(getContext());
                addView(infoFlowLayout);
            }
        } else {
            if (infoFlowLayout != null) {
                infoFlowLayout.setVisibility(GONE);
            }
        }
    }

    public MxInfoFlowLayout getMxInfoFlowLayout() {
        return infoFlowLayout;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setParentScrollable(false);

    }

    /**
     * Has an effect only when the direct parent is a HomeScrollView; otherwise the call does
     * nothing.
     */
    private void setParentScrollable(boolean isScrollToShow){
        ViewParent parent = getParent();
        if(parent instanceof HomeScrollView){
            ((HomeScrollView)parent).setScrollingEnabled(isScrollToShow);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The shortcut applies only with the quickScrollByVolume setting on and a feed present;
        // volume-up while the feed is scrolled to its top is consumed here instead of reaching the
        // feed.
        if(BrowserSettings.getInstance().quickScrollByVolume && getMxInfoFlowLayout() != null){
            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP && getMxInfoFlowLayout().isAtTop()){
                stateOpenListener.toggleScroll(true);
                return true;
            }
        }
        if(getMxInfoFlowLayout() != null && getMxInfoFlowLayout().onKeyDown(keyCode, event)){
            return true;
        }
        return false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ( infoFlowLayout != null ) {
            ViewGroup.LayoutParams lp = infoFlowLayout.getLayoutParams();
            if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                float toolbarH = getResources().getDimension(R.dimen.main_toolbar_height);
                int statusBarH = ScreenUtils.getStatusBarHeight(getContext());
                // Landscape height is the screen height less the toolbar and status bar, e.g. 1080
                // - 144.0 - 72 = 864 pixels, truncated to int.
                lp.height = (int) (ScreenUtils.getScreenHeight(getContext()) - toolbarH - statusBarH);
            }else {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            infoFlowLayout.setLayoutParams(lp);
        }
    }
}
