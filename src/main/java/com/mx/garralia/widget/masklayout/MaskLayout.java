/*
 * Lets the user drag the last child (the surface) left over the first child (the actions), using a
 * ViewDragHelper; layout keeps the actions against the right edge. The surface's left edge is
 * clamped between the left padding and that padding minus the actions' width. On release, a
 * leftward fling or a still release past half the width settles open, and anything else settles
 * closed. computeScroll steps the settling until the helper is idle. settle() then reads the
 * surface position to set open and notify onOpen or onClose. dragStartReported makes each start
 * notification fire once per movement. Listeners are iterated over copies, so they may add or
 * remove themselves during a callback.
 */
package com.mx.garralia.widget.masklayout;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row that slides open to the left: its first child is the action area kept at the right edge,
 * its last child the surface that covers it. Dragging the surface left by more than half the
 * action area (or flinging left) opens the row, otherwise it closes again. Listeners hear each
 * stage.
 */
public class MaskLayout extends FrameLayout {
    public interface MaskLayoutStateListener {
        void onStartOpen(MaskLayout layout);

        void onOpen(MaskLayout layout);

        void onStartClose(MaskLayout layout);

        void onClose(MaskLayout layout);

        /**
         * The surface moved; its left and top edges.
         */
        void onUpdate(MaskLayout layout, int left, int top);

        /**
         * The finger let go, with its speed in px per second.
         */
        void onRelease(MaskLayout layout, float xVelocity, float yVelocity);
    }

    private final ViewDragHelper dragHelper;
    /**
     * No nulls and no duplicates are stored.
     */
    private final List<MaskLayoutStateListener> listeners = new ArrayList<MaskLayoutStateListener>();
    /**
     * Changed only in settle(), once the surface has come to rest.
     */
    private boolean open = false;
    private boolean clickToClose = false;
    /**
     * Set by the first start notification of a movement and cleared in settle(), so a drag
     * followed by its settle reports its start once.
     */
    private boolean dragStartReported = false;

    public MaskLayout(Context context) {
        this(context, null);
    }

    public MaskLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    }

    public void addStateListener(MaskLayoutStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeStateListener(MaskLayoutStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * With true, a tap on the open surface closes the row.
     */
    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public boolean isOpen() {
        return open;
    }

    private View getSurface() {
        // The last child is drawn on top in a FrameLayout, so it covers the actions.
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getActions() {
        // Needs at least two children. With one child the range is 0 and the surface cannot be
        // captured.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int getDragRange() {
        View actions = getActions();
        // Uses the measured width, so this is 0 before the first measure pass.
        return actions == null ? 0 : actions.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout first places each child by its gravity. The actions are then moved to the
        // right edge, keeping their vertical position.
        super.onLayout(changed, left, top, right, bottom);
        View actions = getActions();
        if (actions != null) {
            int width = actions.getMeasuredWidth();
            // In local coordinates. For example, width 400, right padding 0 and actions width 120
            // put the actions at 280..400.
            int parentRight = right - left - getPaddingRight();
            actions.layout(parentRight - width, actions.getTop(), parentRight, actions.getBottom());
        }
        View surface = getSurface();
        // A new layout puts the surface back at its gravity position, so an open row is shifted
        // left again. For example, left 0, padding 0 and range 120 give an offset of -120.
        if (surface != null && open) {
            surface.offsetLeftAndRight(-getDragRange() - surface.getLeft() + getPaddingLeft());
        }
    }

    public void open() {
        smoothSlideTo(-getDragRange());
    }

    public void close() {
        smoothSlideTo(0);
    }

    private void smoothSlideTo(int offset) {
        View surface = getSurface();
        if (surface == null) {
            return;
        }
        // A start is reported only when the target is the other state.
        if (offset != 0 && !open) {
            notifyStartOpen();
        } else if (offset == 0 && open) {
            notifyStartClose();
        }
        // A false result means the surface is already at the target, so settle() runs at once
        // instead of waiting for computeScroll.
        if (dragHelper.smoothSlideViewTo(surface, getPaddingLeft() + offset, surface.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            settle();
        }
    }

    @Override
    public void computeScroll() {
        // Moves the surface one step; true means it is still settling.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            settle();
        }
    }

    /**
     * Reports open or close once the surface has come to rest.
     */
    private void settle() {
        View surface = getSurface();
        if (surface == null) {
            return;
        }
        // Any position left of the padding counts as open.
        boolean nowOpen = surface.getLeft() < getPaddingLeft();
        if (nowOpen != open) {
            open = nowOpen;
            // Cleared so the next movement reports its start again.
            dragStartReported = false;
            for (MaskLayoutStateListener l : new ArrayList<MaskLayoutStateListener>(listeners)) {
                if (open) {
                    l.onOpen(this);
                } else {
                    l.onClose(this);
                }
            }
        } else {
            // Also cleared when a drag ends back in the same state it started from.
            dragStartReported = false;
        }
    }

    private void notifyStartOpen() {
        if (!dragStartReported) {
            dragStartReported = true;
            for (MaskLayoutStateListener l : new ArrayList<MaskLayoutStateListener>(listeners)) {
                l.onStartOpen(this);
            }
        }
    }

    private void notifyStartClose() {
        if (!dragStartReported) {
            dragStartReported = true;
            for (MaskLayoutStateListener l : new ArrayList<MaskLayoutStateListener>(listeners)) {
                l.onStartClose(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down on the open surface closes the row and takes the gesture. Only the x position is
        // tested.
        if (open && clickToClose && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View surface = getSurface();
            if (surface != null && ev.getX() >= surface.getLeft() && ev.getX() < surface.getRight()) {
                close();
                return true;
            }
        }
        // Otherwise the drag helper decides whether a drag has begun.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event feeds the helper, and returning true keeps the rest of the gesture coming
        // here.
        dragHelper.processTouchEvent(event);
        return true;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the surface can be dragged, and only when there is an action area behind it.
            return child == getSurface() && getDragRange() > 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper treat horizontal movement past the touch slop as a
            // drag over clickable children.
            return getDragRange();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // For example, padding 0 and range 120 keep the left edge within -120..0.
            int min = getPaddingLeft() - getDragRange();
            int max = getPaddingLeft();
            return Math.max(min, Math.min(max, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Returning the current top keeps the surface from moving vertically.
            return child.getTop();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // Stops the parent list from taking the gesture while the surface is held.
            getParent().requestDisallowInterceptTouchEvent(true);
            // The start that is reported depends on the state the row was in when grabbed.
            if (open) {
                notifyStartClose();
            } else {
                notifyStartOpen();
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            for (MaskLayoutStateListener l : new ArrayList<MaskLayoutStateListener>(listeners)) {
                l.onUpdate(MaskLayout.this, left, top);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (MaskLayoutStateListener l : new ArrayList<MaskLayoutStateListener>(listeners)) {
                l.onRelease(MaskLayout.this, xvel, yvel);
            }
            int range = getDragRange();
            int offset = getPaddingLeft() - releasedChild.getLeft();
            // Any leftward speed opens and any rightward speed closes. With no speed, half the
            // range decides, using integer division. For example, with range 120 a release at left
            // -70 gives offset 70 > 60 and opens, while -50 closes.
            boolean toOpen = xvel < 0 || (xvel == 0 && offset > range / 2);
            dragHelper.settleCapturedViewAt(getPaddingLeft() - (toOpen ? range : 0), releasedChild.getTop());
            // The settle that follows is carried out step by step by computeScroll.
            ViewCompat.postInvalidateOnAnimation(MaskLayout.this);
        }
    }
}
