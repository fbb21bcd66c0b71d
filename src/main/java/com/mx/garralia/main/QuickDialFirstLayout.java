/*
 * First page of the home quick-dial pager: a drag layer that holds the home scroll view with a
 * full-screen folder overlay on top. After inflation from XML it links the scroll view's drag
 * layer, this layout and the folder view to each other. It then passes lifecycle calls, key
 * presses, back presses, scroll toggling and top-layout visibility on to the scroll view or the
 * folder. Most methods assume this linking has run, since homeScrollView and folderView are only
 * set there.
 */
package com.mx.garralia.main;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.homepage.homemainview.HomeScrollView;
import com.mx.garralia.quickdial.MxQuickDialDragFolder;
import com.mx.garralia.quickdial.QuickDialLayerHelper;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.log.LogUtils;

public class QuickDialFirstLayout extends DragLayerLayout implements IViewGroupState{
    private static final String TAG = "QuickDialFirstLayout";
    private HomeScrollView homeScrollView;
    private MxQuickDialDragFolder folderView = null;

    public QuickDialFirstLayout(Context context) {
        super(context);
    }

    public QuickDialFirstLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickDialFirstLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onLongClick(View v) {
        // Only draggable items start a drag, which QuickDialLayerHelper handles with this layer
        // and the quick-dial scroll view; any other view still reports the long click as consumed.
        if (v instanceof DragItemView) {
            return QuickDialLayerHelper.getInstance().handleLongClick(v, this,
                    homeScrollView.getQuickDialDragLayer().getScrollView());
        } else {
            return true;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Start and end timestamps around each measure, layout and draw pass are logged so their
     * duration can be read from the log.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LogUtils.warn(TAG,"onMeasure-->start:"+System.currentTimeMillis());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LogUtils.warn(TAG,"onMeasure-->end:"+System.currentTimeMillis());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LogUtils.warn(TAG,"onLayout-->start:"+System.currentTimeMillis());
        super.onLayout(changed, l, t, r, b);
        LogUtils.warn(TAG,"onLayout-->end:"+System.currentTimeMillis());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        LogUtils.warn(TAG,"onDraw-->start:"+System.currentTimeMillis());
        super.onDraw(canvas);
        LogUtils.warn(TAG,"onDraw-->end:"+System.currentTimeMillis());
    }


    public boolean isAtHome() {
        return !homeScrollView.isNotClosed();
    }

    /**
     * The scroll view's drag layer receives this layout and becomes the folder controller before
     * the folder is created, because initFolder hands that same layer to the folder.
     */
    private void initViews() {
        setWorkspaceNum(0);
        homeScrollView = (HomeScrollView) findViewById(R.id.home_scroll_view);
        homeScrollView.getQuickDialDragLayer().setDragLayerLayout(this);
        folderController = homeScrollView.getQuickDialDragLayer();
        initFolder();
    }

    private void initFolder() {
        // Inflated without a parent and then added at full size, so the folder covers the whole
        // page; it starts hidden and fully transparent.
        folderView = (MxQuickDialDragFolder) LayoutInflater.from(getContext()).inflate(R.layout.qd_dial_folder, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(folderView, params);

        folderView.setVisibility(GONE);
        folderView.setAlpha(0);
        // The links go both ways: the quick-dial layer knows the folder, and the folder knows this
        // drag layer and the quick-dial layer.
        homeScrollView.getQuickDialDragLayer().setFolderLayer(folderView);
        folderView.setDragLayer(this);
        folderView.setQuickDialLayer(homeScrollView.getQuickDialDragLayer());

    }

    public void onResume() {
        LogUtils.warn(TAG,"onResume");
        homeScrollView.onResume();
    }

    public void onPause() {
        LogUtils.warn(TAG,"onPause");
        homeScrollView.onPause();
        folderView.onPause();
    }


    public void onDestroy() {
        homeScrollView.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With volume-key scrolling on and the scroll view at home, volume down only turns
        // scrolling off and is consumed; every other key goes to the scroll view.
        if (BrowserSettings.getInstance().quickScrollByVolume && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && isAtHome()) {
            setScrollEnabled(false);
            return true;
        }
        return homeScrollView.onKeyDown(keyCode, event);
    }

    public boolean handleBackPress() {
        // An open folder takes the back press first; otherwise the scroll view decides, and a
        // missing scroll view reports it as not handled.
        if (folderView != null && folderView.getIsFolderLayoutDisplay()) {
            return folderView.dismissFolder();
        }
        return homeScrollView != null && homeScrollView.handleBackPress();
    }


    public void setScrollEnabled(boolean enabled) {
        if (homeScrollView != null)
            homeScrollView.toggleScroll(enabled);
    }

    public void enterEditMode() {
        homeScrollView.hideTopLayout();
    }

    public void exitEditMode() {
        homeScrollView.showTopLayout();
    }

    public View getTopLayout() {
        return homeScrollView.getTopLayout();
    }

    public boolean isFolderClosed() {
        return !folderView.isFolderOpen();
    }

    /**
     * The open value is passed to closeFolder as it is.
     */
    public void setFolderOpen(boolean open) {
        folderView.closeFolder(open);
    }

}
