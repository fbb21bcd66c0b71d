/*
 * Adds an MxPullToRefreshView as a full-size child in the constructor. Once inflation is done, it
 * takes the first other child as the content. onInterceptTouchEvent starts a pull when the content
 * cannot scroll up, the finger has moved down past the touch slop and the header is not
 * refreshing. onTouchEvent then turns half the finger's travel into the header's pull and the
 * content's downward translation. After onStopScroll on release, the content is animated to the
 * header's refreshing height or back to 0. The success and error calls also slide it back to 0.
 */
package com.mx.garralia.widget.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Puts an MxPullToRefreshView above its content (the first child from the layout). When the
 * content is scrolled to its top, pulling down moves the content with the finger and feeds the
 * distance to the header; releasing lets the header decide (load, return home or nothing) and the
 * content slides back up.
 */
public class MxRefreshLayout extends FrameLayout {
    /**
     * The content moves half as far as the finger; 100 px of travel gives 50.
     */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Length, in milliseconds, of the content's slide back.
     */
    private static final long RETURN_DURATION = 200;

    private MxPullToRefreshView header;
    private View content;
    private final int touchSlop;
    private float downY;
    private boolean dragging;
    /**
     * Last pull in pixels, already scaled by DRAG_RATE.
     */
    private int pullDistance;

    public MxRefreshLayout(Context context) {
        this(context, null);
    }

    public MxRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new MxPullToRefreshView(context, attrs);  // the header's texts (HeaderProgress) are set on this layout
        header.setId(NO_ID);
        // Added before inflation appends the XML children, so it sits at index 0 and is drawn
        // beneath the content. It shows only where the content has moved down.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Takes the first non-header child; any further children are ignored. With none, content
        // stays null and the translation steps are skipped.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != header) {
                content = getChildAt(i);
                break;
            }
        }
    }

    public MxPullToRefreshView getHeader() {
        return header;
    }

    public void setRefreshingListener(MxPullToRefreshView.OnRefreshListener listener) {
        header.setOnRefreshListener(listener);
    }

    public void setRefreshSuccess() {
        header.setRefreshSuccess();
        moveContentTo(0);
    }

    public void setRefreshError() {
        header.setRefreshError();
        moveContentTo(0);
    }

    private boolean canContentScrollUp() {
        // -1 asks whether the content can still scroll toward its top, meaning it is not at the
        // top yet.
        return content != null && content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Each new gesture starts undecided.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, with a touch slop of 8, moving 10 px down while the content is at
                // its top starts a pull.
                if (!canContentScrollUp() && ev.getY() - downY > touchSlop && !header.isRefreshing()) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent instead of the content.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // A down reaches here only when no child took it; claiming it brings the following
                // moves.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, with upward travel clamped to 0. For example, a
                // down at 300 and a move to 420 give 60.
                pullDistance = (int) Math.max(0, (ev.getY() - downY) * DRAG_RATE);
                header.onPull(pullDistance);
                if (content != null) {
                    content.setTranslationY(pullDistance);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                header.onStopScroll();
                // While the header is refreshing, the content rests at the header's refreshing
                // height instead of 0.
                moveContentTo(header.isRefreshing() ? header.getRefreshingHeight() : 0);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void moveContentTo(int y) {
        if (content == null) {
            return;
        }
        // Starts from the current translation, so the slide begins wherever the pull left the
        // content.
        ValueAnimator animator = ValueAnimator.ofFloat(content.getTranslationY(), y);
        animator.setDuration(RETURN_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                content.setTranslationY((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
