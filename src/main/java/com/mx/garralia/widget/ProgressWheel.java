/*
 * Draws an indeterminate progress arc that spins while the view is shown. Each onDraw advances the
 * angle by the time elapsed since the previous frame, so the speed does not depend on the frame
 * rate. It then schedules the next frame while the view is shown. onVisibilityChanged resets the
 * clock when the view becomes visible, so time spent hidden does not make the arc jump.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * An indeterminate progress indicator: an arc that turns while the view is shown.
 */
public class ProgressWheel extends View {
    private static final float DEGREES_PER_SECOND = 270f;
    private static final float ARC_LENGTH = 90f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle = 0;
    /**
     * A value of 0 means there is no previous frame, so the first frame draws without advancing
     * the angle.
     */
    private long lastTime = 0;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        paint.setColor(0xFF2196F3);
    }

    public void setBarColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The arc is inset by half the stroke width plus one pixel, so the stroke is not clipped
        // at the view's edges.
        float inset = paint.getStrokeWidth() / 2 + 1;
        // The arc is drawn in the largest square that fits inside the padding, centred in the
        // spare space.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            lastTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        if (lastTime != 0) {
            // At 270° per second, a 16 ms frame turns the arc by 4.32°. The modulo keeps the angle
            // below 360.
            angle = (angle + (now - lastTime) * DEGREES_PER_SECOND / 1000f) % 360;
        }
        lastTime = now;
        // drawArc measures 0° at three o'clock, so subtracting 90 starts the turn at twelve
        // o'clock.
        canvas.drawArc(bounds, angle - 90, ARC_LENGTH, false, paint);
        if (isShown()) {
            // The redraw loop stops once the view is not shown; becoming visible again restarts
            // it.
            postInvalidateOnAnimation();
        }
    }
}
