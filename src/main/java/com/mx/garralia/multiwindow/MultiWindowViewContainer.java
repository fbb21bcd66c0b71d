/*
 * A LinearLayout that consumes the back key itself and reports a completed press to one
 * OnBackPressListener; other keys go through normal dispatch.
 */
package com.mx.garralia.multiwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * 在dispatchKeyEvent里处理返回键事件
 */
public class MultiWindowViewContainer extends LinearLayout{
    private OnBackPressListener backPressListener;

    public MultiWindowViewContainer(Context context) {
        super(context);
    }

    public MultiWindowViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final KeyEvent.DispatcherState state;
        boolean rc;
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        state = getKeyDispatcherState();
        // Without a dispatcher state, e.g. while the view is detached, back is dispatched
        // normally.
        if (state == null) {
            return super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            // Only the first, non-repeated down is tracked and consumed; the matching up below
            // then counts as a press.
            state.startTracking(event, this);
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_UP
                && !event.isCanceled() && state != null
                && state.isTracking(event)) {
            if (backPressListener != null) {
                backPressListener.onBackPress();
            }
            // A tracked, uncanceled up is consumed even when no listener is set; repeats and
            // canceled ups fall through to normal dispatch.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public interface OnBackPressListener {
        void onBackPress();
    }

    /**
     * Sets the back-press listener used by dispatchKeyEvent; null turns the callback off.
     */
    public void setOnTouchEventListener(OnBackPressListener listener) {
        this.backPressListener = listener;

    }
}
