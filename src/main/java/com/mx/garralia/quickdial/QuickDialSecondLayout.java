/*
 * Second quick dial screen. It inflates its content, inserts a search panel at the top, and wires
 * the drag layer (workspace 1) and a folder overlay to itself. It then serves as their drag layer
 * layout and long-click handler. The folder overlay is added last as a full-size child, so it
 * draws above the content when visible. Lifecycle calls go to the pull scroll view and, on pause,
 * to the folder overlay. isAtTop either dismisses a displayed folder or defers to the scroll view.
 */
package com.mx.garralia.quickdial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.homepage.hometop.MxHomeSearchPanel;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

public class QuickDialSecondLayout extends DragLayerLayout implements IViewGroupState {
    private static final String LOG_TAG = "QuickDialSecondLayout";

    private QuickDialPullScrollView pullScrollView = null;//pull布局

    private MxQuickDialDragLayer dragLayer = null;//拖动布局

    private MxQuickDialDragFolder folderLayer = null;//文件夹布局

    public QuickDialSecondLayout(Context context) {
        super(context);
        setupUI();
    }

    public QuickDialSecondLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }

    public QuickDialSecondLayout(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        setupUI();

    }

    /**
     * 初始化UI
     */
    public void setupUI() {
        // Order matters here. The search panel and drag layer come from the inflated content,
        // initFolder needs dragLayer already assigned, and the drag layer is handed to the
        // inherited folderController last.
        setWorkspaceNum(1);
        // Inflated with attachToRoot false so the addView below can attach it with MATCH_PARENT
        // frame params.
        ViewGroup layerLayout = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.quickdial_secondlayout, this, false);
        this.addView(layerLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        pullScrollView = (QuickDialPullScrollView) layerLayout.findViewById(R.id.qd_second_scrollview_id);
        initSearchPanel(layerLayout);
        initDragLayer(layerLayout);
        initFolder();
        folderController = dragLayer;
    }

    /**
     * 初始化文件夹布局
     */
    private void initFolder() {
        // Inflated against pullScrollView only to get layout params. It is then added to this
        // layout instead and starts hidden.
        folderLayer = (MxQuickDialDragFolder) LayoutInflater
                .from(getContext()).inflate(R.layout.qd_dial_folder,
                        pullScrollView, false);
        this.addView(folderLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        folderLayer.setVisibility(View.GONE);
        // 设置父容器
        dragLayer.setFolderLayer(folderLayer);
        // The folder takes this layout as its drag layer and the drag layer as the quick dial it
        // refreshes. The drag layer already holds the folder, so all three reference one another.
        folderLayer.setDragLayer(this);
        // 文件夹需要刷新快刷
        folderLayer.setQuickDialLayer(dragLayer);
    }

    /**
     * 初始化拖动布局
     */
    private void initDragLayer(ViewGroup layerLayout) {
        dragLayer = (MxQuickDialDragLayer) layerLayout.findViewById(R.id.quick_dial_drag_id);
        // Initialization, workspace 1 and the link to this layout happen only when the view is
        // found. setDragLayerLayout also passes the drag layer's cellLayer to this layout.
        if (null != dragLayer) {
            dragLayer.initialize();
            dragLayer.setQdWorkspaceNum(1);
            dragLayer.setDragLayerLayout(this);
        }
    }

    private MxHomeSearchPanel searchPanel = null;

    private void initSearchPanel(ViewGroup parent) {
        searchPanel = new MxHomeSearchPanel(getContext());
        int padding = (int) ScreenUtils.dpToPx(getContext(), 16.0F);
        // 16dp of padding on the left, top and right; the bottom works out to 0. The panel is
        // inserted at index 0 so it is the content's first child.
        searchPanel.setPadding(padding, padding, padding, padding - padding);
        searchPanel.setId(R.id.quick_search_bar);
        parent.addView(searchPanel, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public boolean isAtTop() {
        // With a folder displayed, the result is what dismissFolder returns. Otherwise it is the
        // scroll view's answer, or false when there is no scroll view.
        if (folderLayer != null && folderLayer.getIsFolderLayoutDisplay()) {
            return folderLayer.dismissFolder();
        } else {
            return this.pullScrollView != null ? this.pullScrollView.isAtTop() : false;
        }
    }

    public void scrollToBottom() {
        // Scrolls so the drag layer's bottom edge is the target top of the viewport; ScrollView
        // clamps the value to its scroll range.
        this.pullScrollView.scrollTo(0, this.dragLayer.getBottom());
    }

    @Override
    public boolean onLongClick(View v) {
        LogUtils.warn("DragLayerLayout", "2.onLongClick");
        // Only DragItemView presses go to the helper, with this layout and the scroll view. A long
        // click on any other view is reported as consumed.
        return v instanceof DragItemView ? QuickDialLayerHelper
                .getInstance().handleLongClick(
                                v, QuickDialSecondLayout.this,
                                pullScrollView) : true;
    }

    @Override
    public void onResume() {
        pullScrollView.onResume();
    }

    @Override
    public void onPause() {
        pullScrollView.onPause();
        folderLayer.onPause();
    }

    public void onDestroy() {
        this.pullScrollView.onDestroy();
    }

    public void hideTopLayout() {
        View view = getTopLayout();
        if (view != null) {
            // INVISIBLE rather than GONE, so the search panel keeps its space in the layout.
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void showTopLayout() {
        View view = getTopLayout();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public View getTopLayout() {
        return this.searchPanel;
    }

    /**
     * 文件夹已经关闭
     */
    public boolean isFolderClosed() {
        // Requires that initFolder has run, since folderLayer is used without a null check.
        return !folderLayer.isFolderOpen();
    }

    /**
     * 关闭文件夹
     */
    public void setFolderVisible(boolean closeAnim) {
        // closeAnim is passed straight to closeFolder; this method only ever closes the folder.
        folderLayer.closeFolder(closeAnim);
    }
}
