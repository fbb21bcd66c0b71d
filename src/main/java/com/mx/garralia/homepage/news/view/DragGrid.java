package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * The user's channel grid. A long press reports itself and picks the channel up; dropping it on
 * another cell moves it there. The first fixedCount channels are fixed: they can't be picked up
 * and nothing can be dropped among them. All rows are laid out, since the page scrolls as a whole.
 */
public class DragGrid extends GridView {
    public interface GridViewItemLongClickListener {
        void onItemLongClickListener();
    }

    private int fixedCount = 0;
    private GridViewItemLongClickListener longClickListener;
    private int dragPosition = INVALID_POSITION;
    private View dragView;
    private float downX, downY;

    public DragGrid(Context context) {
        this(context, null);
    }

    public DragGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (longClickListener != null) {
                    longClickListener.onItemLongClickListener();
                }
                if (position >= fixedCount) {
                    dragPosition = position;
                    dragView = view;
                    view.setAlpha(0.6f);
                    view.setScaleX(1.1f);
                    view.setScaleY(1.1f);
                }
                return true;
            }
        });
    }

    public void setFixedCount(int fixedCount) {
        this.fixedCount = fixedCount;
    }

    public int getFixedCount() {
        return fixedCount;
    }

    public void setGridViewItemLongClickListener(GridViewItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragPosition != INVALID_POSITION) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
        }
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragView != null) {
                    dragView.setTranslationX(ev.getRawX() - downX);
                    dragView.setTranslationY(ev.getRawY() - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                dragView.setTranslationX(0);  // back in its cell, so the point finds the cell under the finger
                dragView.setTranslationY(0);
                drop(pointToPosition((int) ev.getX(), (int) ev.getY()));
                return true;
            case MotionEvent.ACTION_CANCEL:
                drop(INVALID_POSITION);
                return true;
            default:
                return true;
        }
    }

    /** Moves the picked-up channel to target when that cell may take it. */
    void drop(int target) {
        int from = dragPosition;
        dragPosition = INVALID_POSITION;
        if (dragView != null) {
            dragView.setAlpha(1f);
            dragView.setScaleX(1f);
            dragView.setScaleY(1f);
            dragView.setTranslationX(0);
            dragView.setTranslationY(0);
            dragView = null;
        }
        if (target != INVALID_POSITION && target >= fixedCount && getAdapter() instanceof NewsChannelAdapter) {
            ((NewsChannelAdapter) getAdapter()).moveItem(from, target);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expanded = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expanded);
    }
}
