/*
 * Builds three equal-width FixedSizeRadioImageView cells in a horizontal row and fills them from a
 * list of URLs through Glide. Each setImageList call sets the scale type on every cell, loads one
 * URL per cell, and hides the cells left over.
 */
package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.mx.garralia.R;

import java.util.List;

/**
 * The first three images of a news item side by side, each 3:2. Inland pictures are cropped to
 * fill their cell; overseas pictures, which come in any shape, are fitted whole.
 */
public class MultiImageView extends LinearLayout {
    static final int MAX_IMAGES = 3;
    private final FixedSizeRadioImageView[] imageViews = new FixedSizeRadioImageView[MAX_IMAGES];

    public MultiImageView(Context context) {
        this(context, null);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // A 4dp gap in pixels, for example 12 at density 3.
        int gap = (int) (4 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < MAX_IMAGES; i++) {
            imageViews[i] = new FixedSizeRadioImageView(context);
            // Width 0 with weight 1 shares the row equally, and each cell's height then follows
            // from its share through the ratio.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) {
                params.leftMargin = gap;
            }
            addView(imageViews[i], params);
        }
    }

    public void setImageList(List<String> urls, boolean isOverseas) {
        for (int i = 0; i < MAX_IMAGES; i++) {
            ImageView view = imageViews[i];
            view.setScaleType(isOverseas ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            // Only the first MAX_IMAGES URLs are used; a null or short list leaves the rest of the
            // cells empty.
            if (urls != null && i < urls.size()) {
                view.setVisibility(VISIBLE);
                Glide.with(getContext()).load(urls.get(i)).placeholder(R.drawable.news_default_img_icon).into(view);
            } else {
                view.setImageDrawable(null);
                // INVISIBLE rather than GONE keeps the cell's space, so the images that are shown
                // still take a third of the width each.
                view.setVisibility(INVISIBLE);
            }
        }
    }
}
