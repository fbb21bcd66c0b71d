/*
 * Caps this FrameLayout's size. When the parent gives an exact width or height above maxWidth or
 * maxHeight, the spec is cut to that limit before FrameLayout measures. The limits come from XML
 * attributes or the setters, and 0 turns a limit off.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;

public class BoundaryFrame extends FrameLayout {

    private static final String TAG = "BoundaryFrame";

    private int maxWidth;

    private int maxHeight;

    public BoundaryFrame(Context context) {
        this(context, null);
    }

    public BoundaryFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoundaryFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BoundaryFrame,
                defStyle, 0);

        try{
            // The default of 0, or any failure to read, leaves that limit off.
            float maxWidth = ta.getDimension(R.styleable.BoundaryFrame_boundaryFrame_a_maxWidth, 0);
            LogUtils.warn(TAG, "parse from xml maxWidth = " + maxWidth);
            // The cast drops fractional pixels.
            setMaxWidth((int)maxWidth);
        }catch(Exception ex){}

        try{
            float maxHeight = ta.getDimension(R.styleable.BoundaryFrame_boundaryFrame_b_maxHeight, 0);
            LogUtils.warn(TAG, "parse from xml maxWidth = " + maxHeight);
            setMaxHeight((int)maxHeight);
        }catch(Exception ex){}

        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(maxWidth > 0) {
            // Only EXACTLY specs are capped; AT_MOST and UNSPECIFIED pass through unchanged. For
            // example, with maxWidth 400 an exact 600 becomes exactly 400, while an exact 300
            // stays 300.
            if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                int curWidth = MeasureSpec.getSize(widthMeasureSpec);
                LogUtils.warn(TAG, "curWidth = " + curWidth);
                if(curWidth > maxWidth) {
                    LogUtils.warn(TAG, "setWidth = " + maxWidth);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
                }
            }
        }

        if(maxHeight > 0) {
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                int curHeight = MeasureSpec.getSize(heightMeasureSpec);
                LogUtils.warn(TAG, "curHeight = " + curHeight);
                if (curHeight > maxHeight) {
                    LogUtils.warn(TAG, "setHeight = " + maxHeight);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes effect at the next measure; no layout is requested here.
     */
    public void setMaxWidth(int width) {
        maxWidth = width;
    }

    public void setMaxHeight(int height) {
        maxHeight = height;
    }
}
