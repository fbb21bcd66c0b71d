/*
 * Draws an animated pull-to-refresh header whose look follows a DrawState stage machine. The host
 * feeds the pull distance into onPull, which picks the stage from three thresholds based on
 * outCirRadius, sets offsetY and paint alphas, and calls updateRects so the shared rectangles move
 * with the pull. onStopScroll then either starts the spinning progress, driven by two repeating
 * ObjectAnimators writing globalAngle and sweepAngle through Property objects, or returns to idle.
 * setRefreshSuccess and setRefreshError stop the spin and fade in a check or cross with
 * alphaAnimator. onSizeChanged must run before any drawing, because centerX and innerRadius are
 * only set there.
 */
package com.mx.garralia.widget.pulltorefresh;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.mx.garralia.R;

public class MxPullToRefreshView extends View
{
    /**
     * Callbacks for the start of the spinning progress and for a release from the circle stage.
     */
    public interface OnRefreshListener
    {
        /**
         * Called when the progress starts loading
         */
        public void onProgressLoading();

        /**
         * Called when the view returns to its home position
         */
        public void onReturnToHome();
    }

    /**
     * Observer of stage changes; changeState feeds onStateChanged either at once or 300 ms later,
     * and onRefreshComplete fires after a finish or a release from the circle stage.
     */
    public interface RefreshStateChangeListener
    {
        /**
         * Notice while state is changed
         */
        void onStateChanged(DrawState preState, DrawState newState);

        /**
         * Notice when refresh end
         */
        void onRefreshComplete();

    }

    /**
     * Drawing stages chosen by onPull, onStopScroll and the setRefresh methods; onDraw switches on
     * these, and IDLE draws nothing.
     */
    public enum DrawState
    {
        STATE_DRAW_IDLE,
        STATE_DRAW_ARC,
        STATE_DRAW_PATH,
        STATE_DRAW_OUT_PATH,
        STATE_DRAW_CIRCLE,
        STATE_DRAW_ARROW,
        STATE_DRAW_PROGRESS,
        STATE_DRAW_ERROR,
        STATE_DRAW_SUCCESS
    }

    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    private static final Interpolator ACCELERATE_DECELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    private static final int MIN_SWEEP_ANGLE = 30;

    private static final int START_ANGLE = 0;

    private static final int ANGLE_ANIMATOR_DURATION = 1000;
    private static final int SWEEP_ANIMATOR_DURATION = 800;

    private static final int DELAY_TIME = 300;
    private static final int ALPHA_FULL = 255;

    private static final int DEFAULT_TEXT_SIZE = 30;
    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#349efe");

    /**
     * Multiplier for arrowDuration when pulling back out of the circle stage, 30 dp worth of
     * pixels.
     */
    private float circleScale;

    /**
     * Multiplier for pathDuration while in the path stage, 50 dp worth of pixels.
     */
    private float pathScale;

    private float density;

    /**
     * Vertical shift applied at full pull or while refreshing; the constructor sets it equal to
     * outCirRadius.
     */
    private int baseOffset;
    private int centerX;
    private int centerY;
    /**
     * Current vertical shift of all layout rectangles, read by updateRects; it grows from 0 to
     * baseOffset over the arc stage.
     */
    private float offsetY;
    private float strokeWidth = 3f;

    private int outCirRadius = 100;
    /**
     * initAttributes replaces this with 1.2 times the XML radius.
     */
    private int circleRadius = (int) (outCirRadius * 1.0f);
    private int gap;
    /**
     * initAttributes replaces this default with the XML value or 12 dp.
     */
    private int progressRadius = outCirRadius - 30;
    private int titleTextSize = DEFAULT_TEXT_SIZE;
    private int titleTextColor = DEFAULT_TEXT_COLOR;

    private int subtitleTextSize = DEFAULT_TEXT_SIZE;
    private int subtitleTextColor = DEFAULT_TEXT_COLOR;

    private Paint fillPaint;
    private Paint circlePaint;
    private Paint debugPaint;
    private Paint shadowPaint;
    private Paint whitePaint;
    private Paint dotPaint;

    private Paint checkPaint;

    private Paint titlePaint;
    private Paint subtitlePaint;

    /**
     * Filled by updateRects and spaced evenly between the title text and the circle.
     */
    private PointF[] dotPoints; // center points of the three dot points

    // arc including progressing arrow
    private RectF arcRect;

    // progress rectangle
    private RectF progressRect;

    // circle rectangle
    private RectF circleRect;

    // first line rectangle
    private RectF textRect;

    // second line rectangle
    private RectF subtitleRect;

    // paths
    private Path basePath;
    private Path successPath;
    private Path errorPath;
    private Path arrowPath;

    private String pullText;
    private String releaseText;
    private String loadingText;
    private String successText;
    private String errorText;

    /**
     * True while the spin animators run; startLoading and cancelLoading guard on it, so repeated
     * calls have no effect.
     */
    private boolean refreshing;
    private boolean arcVisible;
    /**
     * Chooses which half of the spin arc drawProgress draws; the sweep animator flips it on every
     * repeat.
     */
    private boolean reversed;

    private Bitmap arcBitmap;
    private Bitmap circleBitmap;
    private Bitmap pathBitmap;
    private Bitmap outPathBitmap;

    /**
     * Rotation of the spinning arc in degrees, written by globalAngleAnimator through
     * angleProperty.
     */
    private float globalAngle;
    private float sweepAngle;
    /**
     * Extra rotation added each time the spin becomes reversed, kept in 0 to 359 by
     * toggleDirection.
     */
    private float angleOffset;

    /**
     * Last pull distance handled in the arc stage, so the same distance reported twice does no
     * work.
     */
    private long lastArcAngle;
    private long pathDuration;
    private long arrowDuration;
    private static int arrowLength = 40;
    private static int arrowWidth = 20;
    private float arrowScale = 1.0f;
    /**
     * Distance from the progress centre to the arrow base, set in onSizeChanged as progressRadius
     * minus strokeWidth.
     */
    private float innerRadius;
    /**
     * Fraction 0 to 1 from alphaAnimator that scales the check and cross paths outward from the
     * centre.
     */
    private float animFraction;
    private OnRefreshListener onRefreshListener;
    private RefreshStateChangeListener stateChangeListener;

    private final Runnable completeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            completeRefresh();
        }
    };

    /**
     * Posted by setRefresh(true) so the rectangles are rebuilt at the new offset and the spin
     * starts on the UI thread after the current call returns.
     */
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateRects();
            restoreProgressAlpha();
        }
    };

    private DrawState currentState = DrawState.STATE_DRAW_IDLE;

    /**
     * Pull distances that mark the stage borders; the constructor sets them to 6, 8 and 9 times
     * outCirRadius.
     */
    float arcThreshold;
    float arrowThreshold;
    float pathThreshold;

    private ObjectAnimator globalAngleAnimator;
    private ObjectAnimator sweepAnimator;
    private ValueAnimator alphaAnimator;

    public DrawState getCurrentState()
    {
        return currentState;
    }

    /**
     * Sets the stage without telling stateChangeListener, unlike changeState, and redraws.
     */
    public void setCurrentState(DrawState currentState)
    {
        this.currentState = currentState;
        invalidate();
    }

    public boolean isRefreshing()
    {
        return refreshing;
    }

    public void setOutCirRadius(int outCirRadius)
    {
        this.outCirRadius = outCirRadius;
    }

    public int getOutCirRadius()
    {
        return outCirRadius;
    }

    public MxPullToRefreshView(Context context)
    {
        this(context, null);
    }

    public MxPullToRefreshView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Reads density first because the XML defaults and the scales depend on it.
     */
    public MxPullToRefreshView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;

        gap = (int) (3 * density);

        circleScale = density * 30;
        pathScale = density * 50;

        initAttributes(context, attrs, defStyleAttr);

        // Computed after initAttributes because outCirRadius comes from XML; at 20 dp and density
        // 2 (radius 40 px) the borders are 240, 320 and 360 px of pull.
        arcThreshold = 6 * outCirRadius;
        arrowThreshold = 8 * outCirRadius;
        pathThreshold = 9 * outCirRadius;
        baseOffset = outCirRadius;

        // Creates the animators, rectangles, dots and paints; the paints need the text sizes and
        // stroke width read just above.
        initGeometry();
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // Each attribute falls back to a density-scaled default when absent, and the TypedArray is
        // recycled once all values are copied.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeaderProgress, defStyleAttr, 0);

        strokeWidth = a.getDimension(R.styleable.HeaderProgress_headerProgress_a_strokeWidth, 1.0f * density);
        outCirRadius = (int) a.getDimension(R.styleable.HeaderProgress_headerProgress_c_outCircleRadius, 20 * density);
        progressRadius = (int) a.getDimension(R.styleable.HeaderProgress_headerProgress_d_progressRadius, 12 * density);
        circleRadius = (int) (outCirRadius * 1.2f);

        titleTextSize = (int) a.getDimension(R.styleable.HeaderProgress_headerProgress_i_titleTextSize, 10 * density);
        pullText = a.getString(R.styleable.HeaderProgress_headerProgress_e_pullText);
        titleTextColor = a.getColor(R.styleable.HeaderProgress_headerProgress_j_titleTextColor, DEFAULT_TEXT_COLOR);

        subtitleTextSize = (int) a.getDimension(R.styleable.HeaderProgress_headerProgress_l_subtitleTextSize, 10 * density);
        releaseText = a.getString(R.styleable.HeaderProgress_headerProgress_k_releaseText);
        subtitleTextColor = a.getColor(R.styleable.HeaderProgress_headerProgress_m_subtitleTextColor, DEFAULT_TEXT_COLOR);

        loadingText = a.getString(R.styleable.HeaderProgress_headerProgress_f_loadingText);
        successText = a.getString(R.styleable.HeaderProgress_headerProgress_g_successText);
        errorText = a.getString(R.styleable.HeaderProgress_headerProgress_h_errorText);

        circleBitmap = BitmapFactory.decodeResource(getResources(), a.getResourceId(R.styleable.HeaderProgress_headerProgress_n_circleImage, 0));
        arcBitmap = BitmapFactory.decodeResource(getResources(), a.getResourceId(R.styleable.HeaderProgress_headerProgress_o_arcImage, 0));
        pathBitmap = BitmapFactory.decodeResource(getResources(), a.getResourceId(R.styleable.HeaderProgress_headerProgress_p_pathImage, 0));
        outPathBitmap = BitmapFactory.decodeResource(getResources(), a.getResourceId(R.styleable.HeaderProgress_headerProgress_q_outPathImage, 0));

        a.recycle();
    }

    /**
     * Returns the top dot's y coordinate, truncated to whole pixels, which updateRects recomputes
     * on every offset change.
     */
    public int getRefreshingHeight()
    {
        return (int) this.dotPoints[0].y;
    }

    private void initGeometry()
    {
        initAnimators();
        progressRect = new RectF();
        circleRect = new RectF();
        arcRect = new RectF();
        textRect = new RectF();
        subtitleRect = new RectF();
        dotPoints = new PointF[3];

        dotPoints[0] = new PointF(0, 0);
        dotPoints[1] = new PointF(0, 0);
        dotPoints[2] = new PointF(0, 0);

        // The arrow head is sized from the stroke width, so a 2 px stroke gives a 3 px long, 1 px
        // wide triangle.
        arrowLength = (int) (strokeWidth * 1.5f);
        arrowWidth = (int) (strokeWidth * 0.75f);

        initPaints();
    }

    /**
     * Maps a pull distance in pixels to a stage. Negative input counts as zero. The middle bands
     * are only entered from the expected earlier stage, and any distance past pathThreshold jumps
     * straight to the circle stage.
     */
    public void onPull(int dy)
    {
        if (dy < 0)
        {
            dy = 0;
        }
        Log.d("nice-work", "------dy = " + dy + "-------");
        reversed = true;
        // Arc stage: fill alpha and offset grow with the pull; with arcThreshold 240, dy 120 gives
        // delta 0.5, alpha 127 and offsetY half of baseOffset. A repeated dy while already in ARC
        // matches no branch and is ignored.
        if ((dy != lastArcAngle || currentState != DrawState.STATE_DRAW_ARC) && dy >= 0 && dy <= arcThreshold)
        {
            float delta = dy / arcThreshold;
            int alpha = (int) (ALPHA_FULL * delta);
            fillPaint.setAlpha(alpha);
            changeState(DrawState.STATE_DRAW_ARC, false);
            resetAngles();
            offsetY = baseOffset * delta;
            updateRects();
            lastArcAngle = dy;
            invalidate();
        }
        else if (currentState == DrawState.STATE_DRAW_ARC && dy > arcThreshold && dy <= arrowThreshold)
        {
            whitePaint.setAlpha(ALPHA_FULL);
            titlePaint.setAlpha(ALPHA_FULL);

            // Fixes the arc rectangle at the offset reached at the end of the arc stage.
            arcRect.set(centerX - outCirRadius, offsetY, centerX + outCirRadius, centerY + outCirRadius + offsetY);

            changeState(DrawState.STATE_DRAW_ARROW, false);

            // Angle grows 0 to 100 across the arrow band; with borders 240 and 320, dy 280 gives
            // (40 / 80) * 100 = 50. Only reached from ARC, so later moves inside this band while
            // already in ARROW leave the angle unchanged.
            sweepAngle = globalAngle = ((dy - arcThreshold) / (arrowThreshold - arcThreshold)) * 100f;
            invalidate();
        }
        else if ((currentState == DrawState.STATE_DRAW_ARROW || currentState == DrawState.STATE_DRAW_PATH)
                && dy > arrowThreshold && dy <= pathThreshold)
        {
            changeState(DrawState.STATE_DRAW_PATH, false);
            float delta = (dy - arrowThreshold) / (pathThreshold - arrowThreshold);
            // Uses at least 20 dp; at density 2, pathScale is 100, so delta 0.5 gives 50, which
            // beats the 40 px floor.
            pathDuration = (long) (pathScale * delta > 20 * density ? pathScale * delta : 20 * density);
            titlePaint.setAlpha((int) (1 - delta) * ALPHA_FULL);
            invalidate();
        }
        else if (currentState == DrawState.STATE_DRAW_CIRCLE && dy <= pathThreshold)
        {
            changeState(DrawState.STATE_DRAW_ARROW, false);
            // Measures how far the pull has come back below pathThreshold; with borders 320 and
            // 360 and dy 340, delta is 0.5 and at density 2 arrowDuration is 60 * 0.5 + 60 = 90.
            float delta = (pathThreshold - dy) / (pathThreshold - arrowThreshold);
            arrowDuration = (long) (circleScale * delta + 30 * density);
            invalidate();
        }
        else if (dy > pathThreshold)
        {
            changeState(DrawState.STATE_DRAW_CIRCLE, false);
            invalidate();
        }
    }

    /**
     * Sets the new stage at once but may post the listener call 300 ms later; the posted task
     * checks the listener again because it may be cleared during the wait.
     */
    private void changeState(final DrawState newState, boolean delay)
    {
        final DrawState previous = currentState;
        currentState = newState;
        if (stateChangeListener != null)
        {
            if (delay)
            {
                postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (stateChangeListener != null)
                                {
                                    stateChangeListener.onStateChanged(previous, newState);
                                }
                            }
                        }, DELAY_TIME);
            }
            else
            {
                stateChangeListener.onStateChanged(previous, newState);
            }

        }
    }

    /**
     * Ends a drag. A release in the arrow, path or out-path stage starts the spin, a release in
     * the circle stage reports a return home and completion, and anything else goes idle. It does
     * nothing while a refresh is already running.
     */
    public void onStopScroll()
    {
        if (refreshing)
        {
            return;
        }

        if (DrawState.STATE_DRAW_ARROW == currentState || DrawState.STATE_DRAW_PATH == currentState || DrawState.STATE_DRAW_OUT_PATH == currentState)
        {
            // Sets the arc rectangle at the current offset so the progress stage draws where the
            // pull left it.
            arcRect.set(centerX - outCirRadius, offsetY, centerX + outCirRadius, centerY + outCirRadius + offsetY);
            whitePaint.setAlpha(ALPHA_FULL);
            titlePaint.setAlpha(ALPHA_FULL);
            changeState(DrawState.STATE_DRAW_PROGRESS, false);
            startLoading();
        }
        else if(DrawState.STATE_DRAW_CIRCLE == currentState)
        {
            if(onRefreshListener != null) {
                onRefreshListener.onReturnToHome();
            }
            if(stateChangeListener != null) {
                stateChangeListener.onRefreshComplete();
            }
            // Stops any spin before going idle so the animators stop changing the angles.
            cancelLoading();
            changeState(DrawState.STATE_DRAW_IDLE, false);
            invalidate();
        }
        else
        {
            cancelLoading();
            changeState(DrawState.STATE_DRAW_IDLE, false);
            invalidate();
        }
    }

    /**
     * Full alpha is restored because the pull stages may have faded the title and arc paints.
     */
    private void restoreProgressAlpha()
    {
        titlePaint.setAlpha(ALPHA_FULL);
        whitePaint.setAlpha(ALPHA_FULL);
        startLoading();
    }

    /**
     * Builds every paint and path once; whitePaint, dotPaint and checkPaint use the stroke width
     * from XML, while fillPaint and circlePaint share one blue fill.
     */
    private void initPaints()
    {
        debugPaint = new Paint();
        debugPaint.setStyle(Paint.Style.STROKE);
        debugPaint.setColor(Color.GREEN);

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.BLUE);
        shadowPaint.setStrokeWidth(10);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setAlpha(50);

        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.GRAY);
        dotPaint.setStrokeWidth(this.strokeWidth);

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setStyle(Paint.Style.STROKE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(titleTextSize);
        titlePaint.setColor(titleTextColor);

        subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subtitlePaint.setStyle(Paint.Style.STROKE);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setTextSize(subtitleTextSize);
        subtitlePaint.setColor(subtitleTextColor);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(20);
        fillPaint.setColor(DEFAULT_TEXT_COLOR);
        fillPaint.setStrokeCap(Paint.Cap.SQUARE);

        // Copy constructor, so circlePaint starts with all fillPaint settings.
        circlePaint = new Paint(fillPaint);
        circlePaint.setColor(DEFAULT_TEXT_COLOR);

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(this.strokeWidth);

        checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStrokeWidth(this.strokeWidth);
        checkPaint.setColor(Color.WHITE);

        basePath = new Path();
        arrowPath = new Path();
        successPath = new Path();
        errorPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The header is centred on the view width, and the circle centre sits one outer radius
        // below the top before any offset.
        centerX = w / 2;
        centerY = outCirRadius;
        updateRects();
        // Both half sizes equal progressRadius, so with 24 px and a 2 px stroke the arrow base
        // sits 22 px from the centre.
        innerRadius = Math.min(progressRect.centerX() - progressRect.left, progressRect.centerY() - progressRect.top) - strokeWidth;
    }

    /**
     * Lays out the rectangles top to bottom: arc, title band below it, circle below that, subtitle
     * last. Each hangs off the bottom of the one before it plus gap, so moving offsetY shifts them
     * all together.
     */
    private void updateRects()
    {
        arcRect.set(centerX - outCirRadius, offsetY, centerX + outCirRadius, centerY + outCirRadius + offsetY);
        progressRect.set(centerX - progressRadius, centerY - progressRadius + offsetY, centerX + progressRadius, centerY + progressRadius + offsetY);

        Paint.FontMetrics titleFm = titlePaint.getFontMetrics();
        int titleHeight = (int) (titleFm.descent - titleFm.ascent);
        // Title band is three text heights plus two gaps tall.
        textRect.set(centerX - outCirRadius, arcRect.bottom + gap, centerX + outCirRadius, arcRect.bottom + gap + gap + 3 * titleHeight);

        circleRect.set(centerX - circleRadius, textRect.bottom + gap, centerX + circleRadius, textRect.bottom + gap + 2 * circleRadius);
        float dotLength = (titleFm.bottom - titleFm.top);
        // Space from the title centre, less half a line, down to the circle top; with circle top
        // 200, title centre 150 and line height 20, dotShift is 40 and the dots land at 170, 180
        // and 190.
        float dotShift = circleRect.top - textRect.centerY() - dotLength / 2;
        float top1 = circleRect.top - 3 * dotShift / 4;
        float top2 = circleRect.top - 2 * dotShift / 4;
        float top3 = circleRect.top - 1 * dotShift / 4;
        dotPoints[0].set(arcRect.centerX(), top1);
        dotPoints[1].set(arcRect.centerX(), top2);
        dotPoints[2].set(arcRect.centerX(), top3);

        subtitleRect.set(centerX - outCirRadius, circleRect.bottom + gap, centerX + outCirRadius, titleHeight + (circleRect.bottom + gap));
    }

    /**
     * Redrawn on every stage change and on every animator step. The pull stages stack the dots,
     * title, arc bitmap, filled disc and a fixed 60 to 330 degree arrow arc, while the progress
     * stage swaps the fixed arc for the animated one.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        switch (currentState)
        {
            case STATE_DRAW_PROGRESS:
                arcVisible = true;
                drawText(canvas, loadingText, true);
                canvas.drawArc(arcRect, 0, 360, true, fillPaint);
                drawProgress(canvas);
                break;
            case STATE_DRAW_SUCCESS:
                drawText(canvas, successText, true);
                drawSuccess(canvas);
                break;
            case STATE_DRAW_ERROR:
                drawText(canvas, errorText, true);
                drawError(canvas);
                break;
            case STATE_DRAW_ARC:
                arcVisible = true;
                drawDots(canvas);
                drawBitmapCentered(canvas, arcBitmap, circleRect);
                canvas.drawArc(arcRect, 0, 360, true, fillPaint);
                drawArcWithArrow(canvas, 60, 270, whitePaint);
                break;

            case STATE_DRAW_ARROW:
                drawDots(canvas);
                drawText(canvas, pullText, true);
                drawBitmapCentered(canvas, arcBitmap, circleRect);
                canvas.drawArc(arcRect, 0, 360, true, fillPaint);
                drawArcWithArrow(canvas, 60, 270, whitePaint);
                break;

            case STATE_DRAW_PATH:
                drawText(canvas, pullText, true);
                drawDots(canvas);
                drawBitmapCentered(canvas, arcBitmap, circleRect);
                canvas.drawArc(arcRect, 0, 360, true, fillPaint);
                drawArcWithArrow(canvas, 60, 270, whitePaint);
                break;

            case STATE_DRAW_OUT_PATH:
                arcVisible = true;
                drawDots(canvas);
                drawText(canvas, pullText, true);
                drawBitmapCentered(canvas, arcBitmap, circleRect);
                canvas.drawArc(arcRect, 0, 360, true, fillPaint);
                drawArcWithArrow(canvas, 60, 270, whitePaint);
                break;

            // The circle stage draws the disc in circleRect and a grey arrow arc with dotPaint
            // instead of the white one.
            case STATE_DRAW_CIRCLE:
                drawText(canvas, releaseText, true);
                drawDots(canvas);
                canvas.drawArc(circleRect, 0, 360, true, circlePaint);
                drawBitmapCentered(canvas, circleBitmap, circleRect);
                drawArcWithArrow(canvas, 60, 270, dotPaint);
                break;

            default:
                break;
        }

    }

    /**
     * Centres the bitmap on the rectangle's centre using integer half sizes; a null bitmap draws
     * nothing.
     */
    private void drawBitmapCentered(Canvas canvas, Bitmap bitmap, RectF parentRect)
    {
        if (bitmap != null)
        {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            canvas.drawBitmap(bitmap, parentRect.centerX() - bitmapWidth / 2, parentRect.centerY() - bitmapHeight / 2, null);
        }
    }

    private void drawDots(Canvas canvas)
    {
        canvas.drawPoint(dotPoints[0].x, dotPoints[0].y, dotPaint);
        canvas.drawPoint(dotPoints[1].x, dotPoints[1].y, dotPaint);
        canvas.drawPoint(dotPoints[2].x, dotPoints[2].y, dotPaint);
    }

    /**
     * Title baseline is centre minus the average of descent and ascent, which centres the glyphs
     * vertically; with ascent -20 and descent 5 the baseline sits 7.5 px below the centre.
     */
    private void drawText(Canvas canvas, String str, boolean isTitle)
    {
        if (isTitle)
        {
            titlePaint.setAlpha(ALPHA_FULL);
            Paint.FontMetrics titleFm = titlePaint.getFontMetrics();
            int titleHeight = (int) (titleFm.descent - titleFm.ascent);
            canvas.drawText(str, textRect.left + textRect.width() / 2, textRect.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2, titlePaint);
        }
        else
        {
            Paint.FontMetrics subTitleFm = subtitlePaint.getFontMetrics();
            int subTitleHeight = (int) (subTitleFm.descent - subTitleFm.ascent);
            canvas.drawText(str, subtitleRect.left + subtitleRect.width() / 2, subtitleRect.centerY() - subTitleHeight / 2, subtitlePaint);
        }
    }

    /**
     * In reversed mode the arc starts at the rotated angle and sweeps sweepAngle plus 30;
     * otherwise it starts where that arc would end and covers the remaining 360 minus sweep minus
     * 30. With angle 90 and sweep 100 the arcs are 90 to 220 and 190 to 420.
     */
    private void drawProgress(Canvas canvas)
    {
        float startAngle = START_ANGLE + globalAngle - angleOffset;
        float sweepAngle = this.sweepAngle;
        if (!reversed)
        {
            startAngle += sweepAngle;
            sweepAngle = 360 - sweepAngle - MIN_SWEEP_ANGLE;
        }
        else
        {
            sweepAngle += MIN_SWEEP_ANGLE;
        }
        canvas.drawArc(progressRect, startAngle, sweepAngle, false, whitePaint);
        if (arcVisible)
        {
            drawArrow(canvas, startAngle, sweepAngle, whitePaint);
        }
    }

    /**
     * Draws an open arc on the progress circle and an arrow head rotated to the arc's end angle.
     */
    public void drawArcWithArrow(Canvas canvas, float startAngle, float sweepAngle, Paint arcPaint)
    {
        canvas.drawArc(progressRect, startAngle, sweepAngle, false, arcPaint);
        drawArrow(canvas, startAngle, sweepAngle, arcPaint);
    }

    /**
     * Builds a triangle at the origin, shifts it to angle zero on the inner circle, then rotates
     * the canvas about the progress centre by start plus sweep so the head lands at the arc's end.
     */
    public void drawArrow(Canvas canvas, float startAngle, float sweepAngle, Paint color)
    {
        if (arrowPath == null)
        {
            arrowPath = new Path();
            arrowPath.setFillType(Path.FillType.EVEN_ODD);
        }
        else
        {
            arrowPath.reset();
        }

        // the arrow is built at angle 0 and then rotated to the end of the arc
        float endXPosition = (float) (innerRadius * Math.cos(0.0) + progressRect.centerX());
        float endYPosition = (float) (innerRadius * Math.sin(0.0) + progressRect.centerY());
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(arrowLength * arrowScale, 0);
        arrowPath.lineTo(arrowLength * arrowScale / 2, arrowWidth * arrowScale);
        arrowPath.offset(endXPosition, endYPosition);
        arrowPath.close();
        canvas.rotate(startAngle + sweepAngle, progressRect.centerX(), progressRect.centerY());
        canvas.drawPath(arrowPath, color);
    }

    /**
     * Three-point check mark scaled by animFraction, so at 0 every point is the centre and at 1 it
     * reaches 35 to 50 percent of the width from the centre.
     */
    private void drawSuccess(Canvas canvas)
    {
        successPath.reset();
        successPath.moveTo(progressRect.centerX() - progressRect.width() * 0.35f * animFraction, progressRect.centerY());
        successPath.lineTo(progressRect.centerX() - progressRect.width() * 0.1f * animFraction, progressRect.centerY() + progressRect.height() * 0.3f * animFraction);
        successPath.lineTo(progressRect.centerX() + progressRect.width() * 0.5f * animFraction, progressRect.centerY() - progressRect.height() * 0.35f * animFraction);
        canvas.drawArc(arcRect, 0, 360, false, fillPaint);
        canvas.drawPath(successPath, checkPaint);
    }

    /**
     * Two diagonal strokes through the centre, each growing out to 35 percent of the size as
     * animFraction rises.
     */
    private void drawError(Canvas canvas)
    {
        errorPath.reset();
        errorPath.moveTo(progressRect.centerX() + progressRect.width() * 0.35f * animFraction, progressRect.centerY() - progressRect.height() * 0.35f * animFraction);
        errorPath.lineTo(progressRect.centerX() - progressRect.width() * 0.35f * animFraction, progressRect.centerY() + progressRect.height() * 0.35f * animFraction);
        errorPath.moveTo(progressRect.centerX() - progressRect.width() * 0.35f * animFraction, progressRect.centerY() - progressRect.height() * 0.35f * animFraction);
        errorPath.lineTo(progressRect.centerX() + progressRect.width() * 0.35f * animFraction, progressRect.centerY() + progressRect.height() * 0.35f * animFraction);
        canvas.drawArc(arcRect, 0, 360, false, fillPaint);
        canvas.drawPath(errorPath, checkPaint);
    }

    /**
     * Passes the current angles as start values so the spin continues from where the pull left the
     * arc, then sets refreshing so later calls do nothing until cancelLoading.
     */
    private void startLoading()
    {
        if (!refreshing)
        {
            refreshing = true;
            notifyProgressLoading();
            globalAngleAnimator.setFloatValues(globalAngle, 360);
            sweepAnimator.setFloatValues(sweepAngle, 300);
            globalAngleAnimator.start();
            sweepAnimator.start();
            invalidate();
        }
    }

    private void notifyProgressLoading()
    {
        if (onRefreshListener != null)
        {
            onRefreshListener.onProgressLoading();
        }
    }

    /**
     * Stops the spin, zeroes the angles and fades in the check or cross. The setRefresh methods
     * set currentState before calling, so changeState reports that stage as both previous and new.
     * onRefreshComplete follows after 300 * 4 / 3 = 400 ms.
     */
    public void completeRefresh()
    {
        cancelLoading();
        resetAngles();

        // Starting only when not running keeps a second finish from restarting the fade midway.
        if (!alphaAnimator.isRunning())
        {
            alphaAnimator.start();
        }

        changeState(currentState, false);

        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (stateChangeListener != null)
                {
                    stateChangeListener.onRefreshComplete();
                }
            }
        }, DELAY_TIME * 4 / 3);
    }

    private void resetAngles()
    {
        if (!(sweepAngle == 0 && globalAngle == 0 && angleOffset == 0))
        {
            sweepAngle = 0;
            globalAngle = 0;
            angleOffset = 0;
        }
    }

    /**
     * Both animators repeat without end, so they only stop here.
     */
    private void cancelLoading()
    {
        if (refreshing)
        {
            refreshing = false;
            globalAngleAnimator.cancel();
            sweepAnimator.cancel();
        }
    }

    /**
     * Every second flip turns reversed back on and advances the offset by 60, so an offset of 300
     * wraps to 0.
     */
    private void toggleDirection()
    {
        reversed = !reversed;
        if (reversed)
        {
            angleOffset = (angleOffset + 60) % 360;
        }
    }

    /**
     * Spin animators restart at their ends and repeat forever; alphaAnimator runs once for 100 ms
     * and drives the check and cross fade.
     */
    private void initAnimators()
    {
        globalAngleAnimator = ObjectAnimator.ofFloat(this, angleProperty, new float[]{globalAngle, 360});
        globalAngleAnimator.setInterpolator(LINEAR_INTERPOLATOR);
        globalAngleAnimator.setDuration(ANGLE_ANIMATOR_DURATION);
        globalAngleAnimator.setRepeatMode(ValueAnimator.RESTART);
        globalAngleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        globalAngleAnimator.addListener(new AnimatorEndListener()
        {
            @Override
            public void onAnimationRepeat(Animator animation)
            {
                // On each repeat the values are replaced with the single value 360, dropping the
                // start value given by startLoading.
                globalAngleAnimator.setFloatValues(360);
            }
        });

        sweepAnimator = ObjectAnimator.ofFloat(this, sweepProperty, new float[]{sweepAngle, 300});
        sweepAnimator.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        sweepAnimator.setDuration(SWEEP_ANIMATOR_DURATION);
        sweepAnimator.setRepeatMode(ValueAnimator.RESTART);
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.addListener(new AnimatorEndListener()
        {
            @Override
            public void onAnimationRepeat(Animator animation)
            {
                sweepAnimator.setFloatValues(300);
                // Each sweep cycle flips which half of the circle drawProgress paints, so the arc
                // grows and then shrinks.
                toggleDirection();
            }
        });

        alphaAnimator = ValueAnimator.ofInt(0, ALPHA_FULL);
        alphaAnimator.setInterpolator(LINEAR_INTERPOLATOR);
        alphaAnimator.setDuration(100);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Alpha and scale move together, so the mark grows and fades in over the same 100
                // ms.
                animFraction = animation.getAnimatedFraction();
                checkPaint.setAlpha((Integer) animation.getAnimatedValue());
                invalidate();
            }
        });
    }

    /**
     * Links globalAngleAnimator to the getter and setter below; each set redraws the view.
     */
    private Property<MxPullToRefreshView, Float> angleProperty = new Property<MxPullToRefreshView, Float>(Float.class, "angle")
    {
        @Override
        public Float get(MxPullToRefreshView object)
        {
            return object.getCurrentGlobalAngle();
        }

        @Override
        public void set(MxPullToRefreshView object, Float value)
        {
            object.setCurrentGlobalAngle(value);
        }
    };

    public void setCurrentGlobalAngle(float globalAngle)
    {
        this.globalAngle = globalAngle;
        invalidate();
    }

    public float getCurrentGlobalAngle()
    {
        return globalAngle;
    }

    /**
     * Links sweepAnimator to the sweep getter and setter, so each animator step redraws.
     */
    private Property<MxPullToRefreshView, Float> sweepProperty = new Property<MxPullToRefreshView, Float>(Float.class, "arc")
    {
        @Override
        public Float get(MxPullToRefreshView object)
        {
            return object.getCurrentSweepAngle();
        }

        @Override
        public void set(MxPullToRefreshView object, Float value)
        {
            object.setCurrentSweepAngle(value);
        }
    };

    public void setCurrentSweepAngle(float sweepAngle)
    {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    public float getCurrentSweepAngle()
    {
        return sweepAngle;
    }

    /**
     * Null is ignored, so a listener once set stays in place.
     */
    public void setOnRefreshListener(@Nullable OnRefreshListener onRefreshListener)
    {
        if (onRefreshListener != null)
        {
            this.onRefreshListener = onRefreshListener;
        }
    }

    /**
     * true shows the spin at full offset right away, with the rectangles rebuilt and the spin
     * started in the posted refreshRunnable. false goes idle at zero offset, and the listener
     * hears of it 300 ms later.
     */
    public void setRefresh(boolean refresh)
    {
        this.currentState = refresh ? DrawState.STATE_DRAW_PROGRESS : DrawState.STATE_DRAW_IDLE;
        this.changeState(this.currentState, !refresh);
        if (refresh)
        {
            offsetY = baseOffset;
            post(refreshRunnable);
        }
        else
        {
            offsetY = 0;
            updateRects();
            invalidate();
        }
    }

    /**
     * Sets the stage first so completeRefresh leaves onDraw on the cross.
     */
    public void setRefreshError()
    {
        this.currentState = DrawState.STATE_DRAW_ERROR;
        completeRefresh();
    }

    /**
     * Sets the stage first so completeRefresh leaves onDraw on the check mark.
     */
    public void setRefreshSuccess()
    {
        this.currentState = DrawState.STATE_DRAW_SUCCESS;
        completeRefresh();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the endlessly repeating animators before the view leaves the window.
        cancelLoading();
        super.onDetachedFromWindow();
    }

    public void setRefreshStateChangeListener(RefreshStateChangeListener stateChangeListener)
    {
        this.stateChangeListener = stateChangeListener;
    }
}
