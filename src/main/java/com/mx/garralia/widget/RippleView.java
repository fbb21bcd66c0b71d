/*
 * Draws a filled circle over the layout's children, growing from the point where a tap ends, and
 * calls a listener once the circle covers the whole view. A lift inside the bounds, or a direct
 * call to startRipple, starts a ValueAnimator. Its updates store the radius and invalidate.
 * dispatchDraw paints the circle after the children, so it sits on top. When the animation ends,
 * the radius returns to zero, the circle vanishes and the listener, if set, is called. A start
 * that comes while a ripple is still running is ignored.
 */
package com.mx.garralia.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mx.garralia.R;

/**
 * A layout that answers a tap with a circle growing from the touch point; when the circle has
 * filled the view the listener is told.
 */
public class RippleView extends RelativeLayout {
    public interface OnRippleCompleteListener {
        void onRippleComplete(RippleView rippleView);
    }

    /**
     * ARGB paint colour used when the layout gives no rippleColor attribute.
     */
    private static final int DEFAULT_COLOR = 0x22000000;
    /**
     * Animation length in milliseconds, used when no rippleViewDuration attribute is given.
     */
    private static final int DEFAULT_DURATION = 250;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rippleDuration = DEFAULT_DURATION;
    private float centerX;
    private float centerY;
    /**
     * Current circle radius; zero means nothing is drawn.
     */
    private float radius;
    private ValueAnimator animator;
    private OnRippleCompleteListener onRippleCompleteListener;

    public RippleView(Context context) {
        super(context);
        init(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(DEFAULT_COLOR);
        readRippleAttributes(context, attrs);
    }

    private void readRippleAttributes(Context context, AttributeSet attrs) {
        // A view built in code has no attributes, so the defaults set by init stay.
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleView);
        paint.setColor(a.getColor(R.styleable.RippleView_rippleColor, DEFAULT_COLOR));
        rippleDuration = a.getInt(R.styleable.RippleView_rippleViewDuration, DEFAULT_DURATION);
        // The TypedArray must be recycled once both values are read.
        a.recycle();
    }

    /**
     * Reads the ripple's colour and duration; subclasses that read their own attributes first call
     * this after.
     */
    protected void parseAttributes(Context context, AttributeSet attrs) {
        readRippleAttributes(context, attrs);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        this.onRippleCompleteListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        // The super call still runs click and press handling; its result is ignored. Returning
        // true keeps the rest of the gesture, including the ACTION_UP, coming to this view.
        super.onTouchEvent(event);
        // Only a lift inside the view starts a ripple. For example, on a 100x50 view a lift at
        // (120, 10) starts nothing.
        if (event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= 0 && event.getX() <= getWidth()
                && event.getY() >= 0 && event.getY() <= getHeight()) {
            startRipple(event.getX(), event.getY());
        }
        return true;
    }

    /**
     * Grows the circle from (x, y) until it covers the view, then tells the listener.
     */
    public void startRipple(float x, float y) {
        // A tap during a running ripple is dropped, and the centre stays where it was.
        if (animator != null && animator.isRunning()) {
            return;
        }
        centerX = x;
        centerY = y;
        // Distance to the farthest corner, so the circle ends up covering the view. For example, a
        // tap at (50, 20) on a 200x100 view gives hypot(150, 80) = 170.
        float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        animator = ValueAnimator.ofFloat(0, maxRadius);
        animator.setDuration(rippleDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resetting to zero stops dispatchDraw from painting the finished circle.
                radius = 0;
                invalidate();
                if (onRippleCompleteListener != null) {
                    onRippleCompleteListener.onRippleComplete(RippleView.this);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The circle is drawn after the children, so it lies over them.
        if (radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
