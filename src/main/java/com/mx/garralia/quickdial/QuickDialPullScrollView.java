/*
 * Scroll view that hosts the quick dial drag layer. After inflation it searches its view tree for
 * an MxQuickDialDragLayer and registers itself as that layer's scroll container. Resume, pause and
 * destroy calls are forwarded to the found layer. Drag callbacks close a displayed folder when
 * another source drags. getTopHeight reports 0 on phones and, elsewhere, how far the drag layer
 * sits below the top of the scrolled content.
 */
package com.mx.garralia.quickdial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.quickdial.core.DragContracts.DragEventListener;
import com.mx.garralia.quickdial.core.DragContracts.DragSource;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.log.LogUtils;

import java.util.LinkedList;
import java.util.List;

public class QuickDialPullScrollView extends ScrollView implements
        IPullScrollView, DragEventListener, IViewGroupState {
    private final String logTag = "QuickDialSecondPull";
    private MxQuickDialDragLayer dragLayer;

    public QuickDialPullScrollView(Context context) {
        super(context);
    }

    public QuickDialPullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickDialPullScrollView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findDragLayer();
    }

    private void findDragLayer() {
        // Breadth-first walk starting at this view. The inner break leaves the child loop and the
        // check after it stops the outer loop, so the first layer found in level order wins.
        List<ViewGroup> list = new LinkedList<ViewGroup>();
        list.add(this);
        while (list.size() > 0) {
            ViewGroup group = list.remove(0);
            for (int i = 0; i < group.getChildCount(); i++) {
                LogUtils.info(logTag,
                        "getSurfaceView:" + group.getChildAt(i).getClass().getName());
                View child = group.getChildAt(i);
                if (child instanceof MxQuickDialDragLayer) {
                    dragLayer = (MxQuickDialDragLayer) child;
                    dragLayer.setIPullScrollView(this);
                    break;
                } else if (child instanceof ViewGroup) {
                    // Only groups that are not the drag layer are queued for the next level.
                    list.add((ViewGroup) child);
                }
            }
            if (dragLayer != null) {
                break;
            }
        }
    }

    public MxQuickDialDragLayer getQuickDialLayer() {
        return dragLayer;
    }

    public void onDestroy() {
        LogUtils.info(logTag, "onDestroy");
        if (dragLayer != null) {
            dragLayer.onDestroy();
        }
    }

    @Override
    public void onResume() {
        if (dragLayer != null) {
            dragLayer.onResume();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public boolean isAtTop() {
        // Returns what consumePendingUpdate reports, not the scroll position. It requires that
        // findDragLayer found a layer.
        return dragLayer.consumePendingUpdate();

    }

    @Override
    public void onPause() {
        if (dragLayer != null) {
            dragLayer.onPause();
        }
    }

    @Override
    public int getTopHeight() {
        // Phones report 0; other devices measure the offset with getOtherViewHeight.
        if (AppEnvironment.getInstance().isPhone()) {
            return 0;
        } else {
            return getOtherViewHeight();
        }
    }

    public int getSearchLayoutHeight() {
        return 0;
    }

    @Override
    public ScrollView getScrollView() {
        return this;
    }

    @Override
    public void onDragStart(DragSource source, View v, int x, int y,
                            int xOffset, int yOffset, Object usrInfo) {

    }

    @Override
    public void onDragMove(DragSource source, View v, int x, int y, int xOffset,
                       int yOffset, Object usrInfo) {
        LogUtils.info(logTag, "drop onDragEnter");
        // Here dragLayer is used without the null check that onDragEnd has, so a layer must have
        // been found.
        if (null != source && source != this) {
            // 非拖动自己
            if (dragLayer.getIsFolderLayoutDisplay()) {
                dragLayer.setDragEnabled(true);
            }
        }
    }

    @Override
    public void onDragEnter(DragSource source, View v, int x, int y,
                            int xOffset, int yOffset, Object usrInfo) {
    }

    @Override
    public void onDragDrop(DragSource source, View v, int x, int y, int xOffset,
                       int yOffset, Object usrInfo) {
    }

    @Override
    public boolean onDragEnd(DragSource source, View v, int x, int y,
                                 int xOffset, int yOffset, Object usrInfo) {
        // Closes the folder only when it is displayed and isInDragMode is false. It always returns
        // true.
        if (source != this && dragLayer != null) {
            // 非拖动自己
            if (dragLayer.getIsFolderLayoutDisplay()) {
                LogUtils.info(logTag, "drop accept drop is folderLayout show ");
                if (!dragLayer.isInDragMode()) {
                    dragLayer.setDragEnabled(true);
                }
            }
        }
        return true;
    }

    /**
     * 获取其他控件的高度
     */
    private int getOtherViewHeight() {
        // Subtracting this view's window y from the layer's window y gives the visible offset;
        // adding scrollY converts it to an offset within the content. For example, layer at 500,
        // this view at 200, scrolled 100: 500 + 100 - 200 = 400.
        int[] location = new int[2];
        getLocationInWindow(location);
        int[] targetLocation = new int[2];
        dragLayer.getLocationInWindow(targetLocation);
        int scrollY = QuickDialPullScrollView.this.getScrollY();
        return targetLocation[1] + scrollY - location[1];
    }
}
