/*
 * Infers whether the soft keyboard is open from changes in this layout's height and announces each
 * change on the event bus. onSizeChanged compares the new height with the screen height minus the
 * status bar. A gap larger than a density-based threshold counts as the keyboard being shown, and
 * the result is kept as pending. The next onLayout pass with changed set posts a
 * SoftInputModeEvent carrying the action, the keyboard height and this view, then clears the
 * pending flag. Each height change therefore yields at most one event.
 */
package com.mx.garralia.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

/**
 * Customized FrameLayout. Used to detect soft input hided of shown
 */
public class MxFrameLayout extends FrameLayout {
    private final String logTag = "MxFrameLayout";

    /**
     * The pixel gap above which the missing height is taken to be the keyboard. Every constructor
     * overwrites this initial value.
     */
    private int keyboardThreshold = 300;

    private boolean softInputShown = false;

    /**
     * Set in onSizeChanged and consumed in onLayout, so the event goes out only after the new
     * layout has been applied.
     */
    private boolean pendingSoftInputCheck = false;

    /**
     * Keeps its last shown value when the keyboard hides, so a hide event carries the previous
     * keyboard height, or 0 if none was seen.
     */
    private int softInputHeight = 0;

    private int screenHeight = 0;

    private int screenWidth = 0;

    public MxFrameLayout(Context context) {
        super(context);

        initKeyboardThreshold();
    }

    public MxFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initKeyboardThreshold();
    }

    public MxFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initKeyboardThreshold();
    }

    private void initKeyboardThreshold() {
        float scale = ApplicationHolder.getApplicationContext().getResources().getDisplayMetrics().density;
        // A density above 2 (for example 3.0) gives 300, and anything else (for example 2.0 or
        // 1.5) gives 200. The threshold is compared with raw pixels, not dp.
        if (scale > 2) {
            keyboardThreshold = 300;
        } else {
            keyboardThreshold = 200;
        }
        LogUtils.warn(logTag, "magicNumber:" + keyboardThreshold + " scale:" + scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LogUtils.warn(logTag, "onMeasure: width:" + MeasureSpec.getSize(widthMeasureSpec)
                + " height:" + MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Screen size is read again on every size change, so a rotation is reflected.
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels - ScreenUtils.getStatusBarHeight(getContext());
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;


        LogUtils.warn(logTag, "width:" + getWidth() + "height:" + getHeight() + "mScreenHeight:" + screenHeight + " mScreenWidth:" + screenWidth);
        LogUtils.warn(logTag, "onSizeChanged: w:" + w + " h:" + h + " oldW:" + oldw + "oldH:" + oldh);
        // Only pure height changes count. A width change, such as a rotation or the first sizing
        // from oldw 0, is ignored and leaves no check pending.
        if (w == oldw && oldh != h) {
            // change in height
            if (screenHeight - h > keyboardThreshold) {
                softInputShown = true;
                softInputHeight = (screenHeight - h);
            } else {
                softInputShown = false;
            }

            pendingSoftInputCheck = true;
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        LogUtils.warn(logTag, "onLayout: changed:" + changed +
                "l:" + left + " t:" + top + " r:" + right + " b:" + bottom + "  StatusBar: " + ScreenUtils.getStatusBarHeight(getContext()));

        // Both conditions are needed, so a pending check waits for a layout pass in which the
        // bounds actually changed.
        if (pendingSoftInputCheck && changed) {
            LogUtils.warn(logTag, "onLayout: softInputStatus:" + softInputShown);
            if (softInputShown) {
                SoftInputModeEvent softInputModeEvent = new SoftInputModeEvent(
                        SoftInputModeEvent.ACTION_SHOW, softInputHeight, this);
                BusProvider.getInstance().post(softInputModeEvent);
                LogUtils.warn("LOG_TAG", "SoftInputHeight:" + softInputHeight);
            } else {
                SoftInputModeEvent softInputModeEvent = new SoftInputModeEvent(
                        SoftInputModeEvent.ACTION_HIDE, softInputHeight, this);
                BusProvider.getInstance().post(softInputModeEvent);
            }

            pendingSoftInputCheck = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
