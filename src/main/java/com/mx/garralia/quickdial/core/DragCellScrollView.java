/*
 * A ScrollView that can force its single content child to a fixed height and take that height
 * itself while expanded. In layout it shifts that child left by the folder background padding. On
 * each scroll it records the scroll offset and the content's child count into a shared
 * FolderScrollInfo. It can also render itself into a bitmap as tall as its content. Callers change
 * the height through setScrollViewChildHeight, which resets the scroll and requests layout.
 * setExpand only takes effect on the next measure pass.
 */
package com.mx.garralia.quickdial.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;

public class DragCellScrollView extends ScrollView {
    private final String tag = "CellScrollView";
    //updated when scrolling
    private FolderScrollInfo folderScrollInfo;
    /**
     * Zero means no fixed height, so the child follows this view's own measured or laid-out
     * height.
     */
    private int childHeight;
    /**
     * Read only in onMeasure, and only when childHeight is non-zero.
     */
    private boolean expand;

    public DragCellScrollView(Context context) {
        this(context, null);
    }

    public DragCellScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragCellScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFolderScrollInfo();
    }

    private void initFolderScrollInfo(){
        folderScrollInfo = new FolderScrollInfo();
    }

    public int getChildHeight() {
        // Example: with childHeight 0 and a view 600 px tall this returns 600.
        return childHeight == 0 ? getHeight() : childHeight;
    }

    public void setChildHeight(int childHeight) {
        this.childHeight = childHeight;
        // invalidate only redraws, so the new height is applied to measure and layout only after a
        // requestLayout, which setScrollViewChildHeight adds.
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(e);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: spec height 600 and childHeight 900 measure the child at exactly 900. This view
        // then reports 900 when expanded and 600 otherwise, leaving 300 px to scroll.
        if (childHeight != 0) {
            if (getChildAt(0) != null) {
                getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
            if (expand) {
                setMeasuredDimension(width, childHeight);
            } else {
                setMeasuredDimension(width, height);
            }
        } else {
            if (getChildAt(0) != null) {
                getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int folder_bg_padding = (int) getResources().getDimension(R.dimen.qd_folder_bg_padding);
        LogUtils.warn(tag, "onLayout: l" + l);
        LogUtils.warn(tag, "onLayout: padding" + folder_bg_padding);
        int width = r - l;
        int height = b - t;
        // The left edge moves left by the padding but never below zero. For example, with padding
        // 16, l = 40 gives 24 and l = 10 gives 0.
        if (l >= folder_bg_padding) {
            l = l - folder_bg_padding;
        } else {
            l = 0;
        }
        if (childHeight != 0) {
            if (getChildAt(0) != null) {
                // The right edge stays at width, so the child's width becomes width minus the
                // adjusted l.
                getChildAt(0).layout(l, 0, width, childHeight);
            }
        } else {
            if (getChildAt(0) != null) {
                getChildAt(0).layout(l, 0, width, height);
            }
        }
        LogUtils.warn(tag, "onLayout: l" + l);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The content child is assumed to be a ViewGroup; its child count is what gets stored, not
        // this view's.
        final ViewGroup content = (ViewGroup) getChildAt(0);
        folderScrollInfo.childCount = content.getChildCount();
        folderScrollInfo.scrollTop = t;
        LogUtils.warn(tag, "l = " + l);
        LogUtils.warn(tag, "t = " + t);
        LogUtils.warn(tag, "oldl = " + oldl);
        LogUtils.warn(tag, "oldt = " + oldt);
        LogUtils.warn(tag, "childCount = " + getChildCount());
    }

    public void setScrollViewChildHeight(int dstHeight) {
        setChildHeight(dstHeight);
        // The scroll resets to the top so the old offset is not kept past the new content height.
        scrollTo(0, 0);
        requestLayout();
    }

    public void setExpand(boolean deployAnim) {
        expand = deployAnim;
    }

    public Bitmap getScrollShot() {
        Bitmap bmap = null;
        // The bitmap height is the content height rather than the viewport height.
        // Bitmap.createBitmap throws if the width or the summed height is zero.
        int dstHeight = getScrollViewActualHeight();
        LogUtils.info(tag, "实际高度:" + dstHeight);
        LogUtils.info(tag, " 高度:" + getHeight());
        bmap = Bitmap.createBitmap(getWidth(), dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmap);
        draw(canvas);
        return bmap;
    }

    public int getScrollViewActualHeight() {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            // Sums every direct child; a ScrollView holds at most one, so this is normally the
            // content view's height.
            height += getChildAt(i).getHeight();
        }
        return height;
    }

    public FolderScrollInfo getFolderScrollInfo() {
        return folderScrollInfo;
    }

    /**
     * Plain mutable holder filled by onScrollChanged and read by whoever holds the shared
     * instance.
     */
    public static class FolderScrollInfo {
        public int childCount;
        public int scrollTop;
    }
}
