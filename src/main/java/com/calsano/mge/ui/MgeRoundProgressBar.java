/*
 * A custom view that draws a round indicator in one of three modes: retry, an open arc with a
 * triangular arrowhead; pending, three separate arcs; or progress, an outline circle with an arc
 * swept in proportion to progress over max and a filled square at the centre. init reads the color
 * and sizes from styled XML attributes and creates the shared Paint, Path and RectF that onDraw
 * reuses on every frame. The retry and pending setters clear each other, so at most one of those
 * modes is on through them. The progress, pending and retry setters request a redraw; the color
 * and size setters do not.
 */
package com.calsano.mge.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calsano.mge.R;

public class MgeRoundProgressBar extends View {
    /**
     * Default ARGB color for every stroke and fill, replaced by the roundColor attribute when it
     * is set.
     */
    private int mColor = 0xFF0000FF;
    private int mMax = 100;

    /**
     * Stroke width of the outline circle; it is also the inset that shrinks the arc rectangle
     * inside the circle.
     */
    private float mRoundWidth = 0;
    /**
     * Stroke width used only for the progress arc.
     */
    private float mRoundProgressWidth = 0;
    /**
     * Half the side of the centre square, so 6 gives a 12 by 12 square.
     */
    private float mRectWidth = 0;
    /**
     * 圆形的半径
     */
    private float mRadius = 0;

    /**
     * Side length of the retry arrowhead, replaced by the triangleLength attribute when it is set.
     */
    private float mTriangleLength = 10;

    /**
     * Kept between 0 and mMax by setProgress.
     */
    private int mProgress = 0;

    private boolean mPending = false;

    private boolean mRetry = false;
    private Paint mPaint;
    private Path mPath;
    private RectF mRectF;

    public MgeRoundProgressBar(Context context) {
        super(context);
        init(null, 0);
    }

    public MgeRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MgeRoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Each attribute falls back to the field's current value, so the field initialisers act as XML
     * defaults; the paint, path and rectangle must exist before onDraw runs.
     */
    private void init(AttributeSet attrs, int defStyle) {
        mPaint = new Paint();
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MgeRoundProgressBar, defStyle, 0);
        mColor = a.getColor(R.styleable.MgeRoundProgressBar_roundColor, mColor);
        mRoundWidth = a.getDimension(R.styleable.MgeRoundProgressBar_roundWidth, mRoundWidth);
        mRoundProgressWidth = a.getDimension(R.styleable.MgeRoundProgressBar_roundProgressWidth, mRoundProgressWidth);
        mTriangleLength = a.getDimension(R.styleable.MgeRoundProgressBar_triangleLength, mTriangleLength);
        mRadius = a.getDimension(R.styleable.MgeRoundProgressBar_radius, mRadius);
        mRectWidth = a.getDimension(R.styleable.MgeRoundProgressBar_rectWidth, mRectWidth);
        mMax = a.getInt(R.styleable.MgeRoundProgressBar_max, mMax);

        mRectF = new RectF();
        mPath = new Path();

        // The TypedArray is returned to the system once every value has been copied into fields.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int cx = getWidth() / 2;
        final int cy = getHeight() / 2;
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundWidth);
        mPaint.setAntiAlias(true);
        // The arc rectangle is the circle shrunk by mRoundWidth on each side; with centre (60,60),
        // radius 50 and width 4, it spans 14 to 106 on both axes.
        mRectF.left = cx - mRadius + mRoundWidth; // 左上角的x
        mRectF.top = cy - mRadius + mRoundWidth; // 左上角的y
        mRectF.right = cx + mRadius - mRoundWidth; // 右下角的x
        mRectF.bottom = cy + mRadius - mRoundWidth; // 右下角的y

        if (mRetry) {
            // Angles run clockwise from three o'clock, so this 300 degree arc leaves a 60 degree
            // gap centred on the right side.
            canvas.drawArc(mRectF, 30, 300, false, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.translate(cx, cy);
            // 1.732 approximates the square root of 3, so this moves to (r cos 30, -r sin 30), the
            // arc end at 330 degrees, then left by 0.8 triangle lengths; with r 50 and length 10
            // the origin lands at about (35.3, -25).
            canvas.translate((float) (mRadius * 1.732 / 2 - mTriangleLength * 0.8), -mRadius / 2);

            // An equilateral triangle with a flat top edge and its tip pointing down, drawn
            // relative to the translated origin.
            mPath.moveTo(0, 0);
            mPath.lineTo(mTriangleLength, 0);
            mPath.lineTo(mTriangleLength / 2, (float) (mTriangleLength / 2 * 1.732));
            mPath.close();

            // Tilts the arrowhead 15 degrees counter-clockwise before it is filled.
            canvas.rotate(-15);
            canvas.drawPath(mPath, mPaint);
        } else {
            if (mPending) {
                for (int i = 0; i < 3; ++i) {
                    // Three 100 degree arcs start at -80, 40 and 160 degrees, leaving three 20
                    // degree gaps.
                    canvas.drawArc(mRectF, 120 * i - 80, 100, false, mPaint);
                }
            } else {
                canvas.drawCircle(cx, cy, mRadius, mPaint);
                mPaint.setStrokeWidth(mRoundProgressWidth);
                // Starts at twelve o'clock; the sweep uses integer math, so progress 25 of max 100
                // gives 90 degrees, and max 0 gives no sweep.
                canvas.drawArc(mRectF, -90, mMax == 0 ? 0 : 360 * mProgress / mMax, false, mPaint);

                mPaint.setStyle(Paint.Style.FILL);
                // Fill style is set just before this, so the centre square is solid in the current
                // color.
                canvas.drawRect(cx - mRectWidth, cy - mRectWidth, cx + mRectWidth, cy + mRectWidth, mPaint);
            }
        }
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Takes effect on the next redraw, because no invalidate is requested here.
     */
    public void setColor(int color) {
        mColor = color;
    }

    public float getRoundWidth() {
        return mRoundWidth;
    }

    public void setRoundWidth(float mRoundWidth) {
        this.mRoundWidth = mRoundWidth;
    }

    /**
     * Shares the object lock with setMax, getProgress and setProgress, so the clamp in setProgress
     * reads a consistent max.
     */
    public synchronized int getMax() {
        return mMax;
    }

    /**
     * 设置进度的最大值
     *
     * @param max
     */
    public synchronized void setMax(int max) {
        // Zero is accepted, and onDraw then draws no progress sweep; a progress above a lowered
        // max is not re-clamped here.
        if (max < 0) {
            throw new IllegalArgumentException("progress can not less than 0");
        }
        this.mMax = max;
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRadius(float radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius can not less than 0");
        }
        this.mRadius = radius;
    }

    public float getRoundProgressWidth() {
        return mRoundProgressWidth;
    }

    public void setRoundProgressWidth(float roundProgressWidth) {
        this.mRoundProgressWidth = roundProgressWidth;
    }

    public float getRectWidth() {
        return mRectWidth;
    }

    public void setRectWidth(float rect) {
        this.mRectWidth = rect;
    }

    /**
     * 获取进度.需要同步
     *
     * @return
     */
    public synchronized int getProgress() {
        return mProgress;
    }

    /**
     * 设置进度.需要同步
     *
     * @param progress
     */
    public synchronized void setProgress(int progress) {
        // Values above mMax are clamped, so with max 100 a call with 150 stores 100.
        if (progress < 0) {
            throw new IllegalArgumentException("progress can not less than 0");
        }
        if (progress > mMax) {
            this.mProgress = mMax;
        } else {
            this.mProgress = progress;
        }
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    public void setPending(boolean isPending) {
        mPending = isPending;
        // Pending and retry exclude each other, so entering or leaving pending also turns retry
        // off.
        mRetry = false;
        postInvalidate();
    }

    public boolean isPending() {
        return mPending;
    }

    public boolean isRetry() {
        return mRetry;
    }

    public void setRetry(boolean retry) {
        this.mRetry = retry;
        // setRetry(false) leaves both flags off, which returns the view to progress mode.
        mPending = false;
        postInvalidate();
    }
}
