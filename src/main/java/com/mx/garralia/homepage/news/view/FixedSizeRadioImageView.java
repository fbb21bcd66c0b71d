/*
 * Measures an ImageView so its height is its width times sizeRadio, taking the width from the
 * parent's measure spec, or from the ImageView's own measurement when the parent leaves the width
 * unspecified.
 */
package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image whose height is its width times a fixed ratio (news thumbnails are 3:2).
 */
public class FixedSizeRadioImageView extends ImageView {
    private float sizeRadio = 2f / 3f;

    public FixedSizeRadioImageView(Context context) {
        super(context);
    }

    public FixedSizeRadioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Height divided by width. */
    public float getSizeRadio() {
        return sizeRadio;
    }

    public void setSizeRadio(float sizeRadio) {
        this.sizeRadio = sizeRadio;
        // The ratio only takes effect in onMeasure, so a new layout pass is requested.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            width = getMeasuredWidth();
        }
        // For example, width 300 with the default 2/3 gives height 200; the int cast drops any
        // fraction.
        setMeasuredDimension(width, (int) (width * sizeRadio));
    }
}
