/*
 * Lets an outside listener consume any touch before RecyclerView sees it, for example to close the
 * keyboard. When checkIntercept returns true the event goes no further and counts as handled.
 */
package com.mx.garralia.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义RecyclerView，分发触摸事件前先交给监听器检查是否拦截
 */

public class SupportCloseInputRecyclerView extends RecyclerView {
    private TouchInterceptListener interceptListener;

    interface TouchInterceptListener {
        boolean checkIntercept(MotionEvent event);
    }

    public void setCheckInterceptListener(TouchInterceptListener interceptListener) {
        this.interceptListener = interceptListener;
    }

    public SupportCloseInputRecyclerView(Context context) {
        super(context);
    }

    public SupportCloseInputRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportCloseInputRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener is called without a null check, so setCheckInterceptListener must run
        // before the first touch arrives.
        if (interceptListener.checkIntercept(ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }


}
