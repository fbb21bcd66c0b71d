/*
 * Lays children left to right and wraps them onto new lines, showing at most maxRows lines.
 * onMeasure measures each child with its margins, sums widths line by line to decide where lines
 * break, and adds the height of each line's tallest child. onLayout repeats the same walk to place
 * the children. The measured width comes from screenWidth, a static field that every instance
 * shares and overwrites on each measure.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

public class AutoLayoutLinearLayout extends LinearLayout {

    private String className = AutoLayoutLinearLayout.class.getName();

    private static int screenWidth = 0;

    public AutoLayoutLinearLayout(Context context) {
        super(context);
    }

    public AutoLayoutLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLayoutLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxRows(int row) {
        maxRows = row;
    }

    /**
     * Line limit for both the measure and layout passes. setMaxRows stores it without asking for a
     * new layout.
     */
    private int maxRows = 2;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        //当前行数
        int lineNum = 0;

        int childCount = getChildCount();
        //当前行已测量的宽度
        int curWidth = 0;

        //最后得出本控件需要的高度
        int allHeight = 0;

        //当前行最大高度
        int curHeight = 0;

        int firstLineChildCount = 0;

        //测量宽度 获取最大宽度
        screenWidth = widthMode == MeasureSpec.UNSPECIFIED ? ScreenUtils.getScreenSize(getContext()).x
                : MeasureSpec.getSize(widthMeasureSpec);

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);

            measureChildWithMargins(childView, widthMeasureSpec, -1, heightMeasureSpec, -1);

            LayoutParams params = (LayoutParams) childView.getLayoutParams();

            int childWidth = childView.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = childView.getMeasuredHeight() + params.topMargin + params.bottomMargin;

            curWidth += childWidth;

            //换行
            if (curWidth > screenWidth - getPaddingLeft() - getPaddingRight()) {
                curWidth = childWidth;
                lineNum++;
                allHeight += curHeight;
                curHeight = 0;
            }else if(lineNum == 0){
                firstLineChildCount++;
            }

            //高度增加
            if (curHeight < childHeight){
                curHeight = childHeight;
            }

            //仅展示maxRows行
            if(lineNum == maxRows){
                break;
            }
        }

        // Adds the final partial line when at least one child falls outside the first line.
        if(lineNum != maxRows && (childCount - firstLineChildCount) >= 1){
            lineNum++;
            allHeight += curHeight;
        }

        // If every child fits on one line, no wrap added any height, so the height is that line's
        // tallest child.
        if(allHeight == 0){
            allHeight = curHeight;
        }

        LogUtils.warn(className, "Hotword.onMeasure widthMeasureSpec=" + widthMeasureSpec + ",heightMeasureSpec="
                + heightMeasureSpec + ",heightMode=" + heightMode + ",height=" + MeasureSpec.getSize(widthMeasureSpec)
                + ",allHeight=" + allHeight);

        setMeasuredDimension(screenWidth,allHeight == 0 ? 0 : (allHeight + getPaddingTop() + getPaddingBottom()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        LogUtils.warn(className, "Hotword.onLayout,l=" + l + ",t=" + t + ",r=" + r + ",b=" + b);

        int maxWidth = getPaddingLeft();

        int curWidth = getWidth() - getPaddingRight();

        // Masks off the mode bits; a normal non-negative width comes back unchanged.
        curWidth = MeasureSpec.getSize(curWidth);

        int r2 = 0, b2 = 0, l2 = 0, t2 = 0, curHeight = getPaddingTop();

        //当前已布局子视图(含下边距)的最大底部
        int lastBottom = getPaddingTop();

        int lastRightMargin = 0, lastBottomMargin = 0;

        //记录当前行数
        int lineNum = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            int width = childView.getMeasuredWidth();
            int height = childView.getMeasuredHeight();

            LayoutParams params = (LayoutParams) childView.getLayoutParams();

            l2 = maxWidth + params.leftMargin + lastRightMargin;
            t2 = params.topMargin + curHeight;

            r2 = l2 + width;
            b2 = t2 + height;

            maxWidth = r2;

            lastRightMargin = params.rightMargin;
            lastBottomMargin = params.bottomMargin;

            //换行,当前子视图在新的一行重新布局
            if (r2 + params.rightMargin > curWidth) {
                lineNum++;

                //仅展示maxRows行
                if(lineNum >= maxRows){
                    break;
                }

                maxWidth = getPaddingLeft();
                lastRightMargin = 0;
                // The new row starts below the lowest child of the previous row.
                curHeight = lastBottom;

                i--;
            } else {

                //仅展示maxRows行
                if(lineNum == maxRows){
                    break;
                }

                childView.layout(l2, t2, r2, b2);

                LogUtils.warn(className, "Hotword.newlayout l=" + l2 + ",t=" + t2 + ",r=" + r2 + ",b=" + b2 + "" +
                        ",margin_left=" + params.leftMargin + ",layout.r=" + getRight() + ",layout.b=" + getBottom() + "" +
                        ",height=" + getMeasuredHeight()+ ",b=" + b);

                // Tracks the lowest bottom edge, including the bottom margin, so the next row sits
                // below every child of this one.
                lastBottom = Math.max(lastBottom, b2 + params.bottomMargin);
            }
        }
    }
}
