/*
 * Custom view that fills one rectangle in the common divider color. The rectangle is inset by the
 * left, top and bottom padding and runs to the full width on the right.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;

public class NoteDividerView extends View {

    private Paint dividerPaint;
    private int leftPadding;
    private int rightPadding;
    private int bottomPadding;
    private int topPadding;

    public NoteDividerView(Context context) {
        this(context, null);
    }

    public NoteDividerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoteDividerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Padding is re-read on every draw, so a padding change takes effect on the next
        // invalidate.
        leftPadding = getPaddingLeft();
        rightPadding = getPaddingRight();
        topPadding = getPaddingTop();
        bottomPadding = getPaddingBottom();

        LogUtils.warn("dividerLine", "left:" + leftPadding + "; top:" + topPadding + "; right:" + (getWidth() - rightPadding) + "; bottom:" + (getHeight() - bottomPadding));
        canvas.drawRect(new Rect(leftPadding, topPadding, getWidth(), getHeight() - bottomPadding), getPaint());
    }

    /**
     * Creates the fill paint on first use, taking its color from resources at that moment, and
     * reuses it for every later draw.
     */
    private Paint getPaint() {
        if (dividerPaint == null){
            dividerPaint = new Paint();
            dividerPaint.setColor(getResources().getColor(R.color.common_divider_bg));
            dividerPaint.setStyle(Paint.Style.FILL);
        }
        return dividerPaint;
    }
}
