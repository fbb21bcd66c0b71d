/*
 * Darkens the home page as it scrolls: a full-size view in the skin's dark text colour starts
 * transparent, and its alpha follows the scroll progress reported through onScrolled.
 */
package com.mx.garralia.homepage.homemainview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;

public class HomeScrollCoverLayer extends FrameLayout implements ScrollListener{

    /**
     * Upper bound on the cover's alpha, so the content beneath stays partly visible even at full
     * scroll.
     */
    private static final float ALPHA_THRESHOLD = 0.52f;

    private View coverView;

    public HomeScrollCoverLayer(Context context) {
        super(context);
        setupCover();
    }

    public HomeScrollCoverLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupCover();
    }


    private void setupCover() {
        coverView = new View(getContext());
        coverView.setAlpha(0);
        coverView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
        addView(coverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStateChanged(ScrollState state) {

    }

    @Override
    public void onScrolled(int scrollY, int scrollYHeight) {
        // Progress is clamped to 0..1 and then capped at the threshold, e.g. 300 of 1000 gives
        // alpha 0.3, while 800 of 1000 gives 0.52.
        float ratio = (float)scrollY/scrollYHeight;
        ratio = ratio < 0 ? 0 : ratio;
        ratio = ratio > 1 ? 1 : ratio;
        ratio = ratio > ALPHA_THRESHOLD ? ALPHA_THRESHOLD : ratio;
        coverView.setAlpha(ratio);
    }

}
