/*
 * An ImageView whose measured size is always a square, one third of the screen width after 4 dp is
 * taken off. The size is worked out once in the constructor and then reused for every measure
 * pass.
 */
package com.mx.garralia.note.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mx.garralia.note.image.utils.ImageUtils;

public class SquareImageView extends ImageView {

    Context context;
    int itemSize;

    public SquareImageView(Context context) {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // For example, a 1080 px screen at density 3 gives 4 dp = 12 px, so (1080 - 12) / 3 = 356
        // px per side, with integer division dropping any remainder.
        itemSize = (ImageUtils.getScreenWidth(context)
                - ImageUtils.dpToPx(context, 4)) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored, so the view keeps this size whatever space it is
        // offered.
        setMeasuredDimension(itemSize, itemSize);
    }
}
