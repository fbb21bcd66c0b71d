/*
 * Lets list rows slide sideways by splitting each gesture between the list and the row under the
 * finger. onInterceptTouchEvent records the down point and the touched row, then takes over the
 * gesture once horizontal movement passes the touch slop and outweighs vertical movement.
 * onTouchEvent then moves that row, and on release lets it snap and records whether it stayed
 * open. openItem holds the row left open, and a new touch anywhere other than on that row closes
 * it first.
 */
package com.mx.garralia.account.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A list whose rows ({@link SlideItemView}) slide sideways to uncover the views behind them: a
 * drag to the left uncovers the right back view, a drag to the right the left one. At most one row
 * is open; touching another row or scrolling closes it.
 */
public class SlideListView extends ListView {

    /**
     * Distance in pixels the finger must travel before a drag counts, scaled for screen density by
     * ViewConfiguration.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean sliding;
    /**
     * Row under the latest ACTION_DOWN, or null; it remains the row being slid for the whole
     * gesture even if the finger passes over other rows.
     */
    private SlideItemView touchedItem;
    /**
     * The row left open by the last settle, or null.
     */
    private SlideItemView openItem;

    public SlideListView(Context context) {
        this(context, null);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                touchedItem = findItem(ev.getX(), ev.getY());
                // Touching the open row itself keeps it open, so a drag can continue from its open
                // offset.
                if (openItem != null && openItem != touchedItem) {
                    openItem.close();
                    openItem = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A mostly horizontal drag past the slop on a slideable row: returning true takes
                // the rest of the gesture from the child views and sends it to onTouchEvent. With
                // touchSlop 16, dx 20 and dy 5 starts a slide, while dx 20 and dy 25 leaves the
                // gesture to the list's scrolling.
                if (touchedItem != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    sliding = true;
                    return true;
                }
                break;
            default:
                break;
        }
        // Otherwise the list's own handling decides, so vertical scrolling and clicks keep
        // working.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // sliding is only set after interception, so ordinary touches fall through to ListView.
        if (sliding && touchedItem != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // The offset is the row's resting offset plus the drag distance, so an open
                    // row starts from where it stands; with a 120 px right back view open at -120,
                    // a finger moving +50 puts it at -70.
                    touchedItem.slideTo(touchedItem.getBaseOffset() + ev.getX() - downX);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    sliding = false;
                    // openItem follows settle, so the next touch elsewhere knows which row to
                    // close.
                    if (touchedItem.settle()) {
                        openItem = touchedItem;
                    } else if (openItem == touchedItem) {
                        openItem = null;
                    }
                    return true;
                default:
                    // Other actions, such as extra pointers, are consumed while a slide is in
                    // progress.
                    return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    private SlideItemView findItem(float x, float y) {
        // pointToPosition gives an adapter position; subtracting the first visible position turns
        // it into the index among the children on screen.
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        // Rows that are not SlideItemView give null and so never slide.
        return child instanceof SlideItemView ? (SlideItemView) child : null;
    }

    /**
     * One row: the left and right back views under the front view. Either back view may be
     * missing.
     */
    public static class SlideItemView extends FrameLayout {
        private View frontView;
        private View leftBackView;
        private View rightBackView;
        /**
         * Resting translation of the front view: 0 when closed, minus the right back width or plus
         * the left back width when open. The list adds drags to it.
         */
        private float baseOffset;

        public SlideItemView(Context context) {
            super(context);
        }

        public void setContent(View front, View leftBack, View rightBack) {
            // Children go in back to front: the back views first, then the front view, which
            // FrameLayout draws over them.
            removeAllViews();
            leftBackView = leftBack;
            rightBackView = rightBack;
            frontView = front;
            if (leftBack != null) {
                // The back views hug opposite edges, so each is uncovered as the front view moves
                // away from that edge.
                addView(leftBack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                        android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL));
            }
            if (rightBack != null) {
                addView(rightBack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                        android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL));
            }
            addView(front, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        public View getFrontView() {
            return frontView;
        }

        float getBaseOffset() {
            return baseOffset;
        }

        /** Moves the front view, limited by the widths of the back views. */
        void slideTo(float offset) {
            if (frontView == null) {
                return;
            }
            // Dragging left can go as far as the right back view's width and dragging right as far
            // as the left back view's width, and a missing side limits to 0. With no left view and
            // a 120 px right view, -200 becomes -120 and +40 becomes 0.
            float min = rightBackView == null ? 0 : -rightBackView.getWidth();
            float max = leftBackView == null ? 0 : leftBackView.getWidth();
            frontView.setTranslationX(Math.max(min, Math.min(max, offset)));
        }

        /** Snaps open when moved past half of a back view, else closed; returns true if open. */
        boolean settle() {
            if (frontView == null) {
                return false;
            }
            float x = frontView.getTranslationX();
            float target = 0;
            // Past half the back view's width the row snaps open, otherwise it returns to 0; with
            // a 120 px right view, x = -70 gives 70 > 60 and target -120, while x = -50 gives
            // target 0.
            if (x < 0 && rightBackView != null && -x > rightBackView.getWidth() / 2f) {
                target = -rightBackView.getWidth();
            } else if (x > 0 && leftBackView != null && x > leftBackView.getWidth() / 2f) {
                target = leftBackView.getWidth();
            }
            // baseOffset takes the target at once, before the 150 ms animation ends, so a drag
            // started during the animation counts from the target.
            baseOffset = target;
            frontView.animate().translationX(target).setDuration(150).start();
            return target != 0;
        }

        public void close() {
            // Resetting the resting offset makes the next drag start from closed.
            baseOffset = 0;
            if (frontView != null) {
                frontView.animate().translationX(0).setDuration(150).start();
            }
        }
    }
}
