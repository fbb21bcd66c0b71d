/*
 * Closes any swiped-open row when a finger lifts from the list, and still passes every touch to
 * RecyclerView so that scrolling and item clicks keep working. The adapter is found on first use
 * and kept, and it is assumed to be a HistoryAdapter.
 */
package com.mx.garralia.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mx.brisarex.log.LogUtils;

/**
 * 历史记录自定义RecyclerView
 */

public class HistoryRecyclerView extends RecyclerView {
    private static final String LOGTAG = "HistoryRecyclerView";
    private boolean touchHandled = false;
    private HistoryAdapter adapter;

    public HistoryRecyclerView(Context context) {
        super(context);
    }

    public HistoryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        LogUtils.warn(LOGTAG, "onTouchEvent:" + ev.getAction());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // Finds the adapter on the first lift after one is set, casts it once and keeps
                // it; a later setAdapter is not seen.
                if(adapter==null&& getAdapter()!=null){
                    adapter = (HistoryAdapter) getAdapter();
                }
                if (adapter!=null&&adapter.hasOpenItem()) {
                    adapter.closeOpenItem();
                }
                break;
        }
        // The lift is still passed on, so closing a row does not swallow the normal touch
        // handling.
        return super.onTouchEvent(ev);
    }
}
