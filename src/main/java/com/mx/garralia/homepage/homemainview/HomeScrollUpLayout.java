/*
 * Shifts and slightly shrinks its content as the home page scrolls, driven only by onScrolled.
 */
package com.mx.garralia.homepage.homemainview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class HomeScrollUpLayout extends LinearLayout implements ScrollListener{


    public HomeScrollUpLayout(Context context) {
        super(context);
    }

    public HomeScrollUpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onStateChanged(ScrollState state) {

    }

    @Override
    public void onScrolled(int scrollY, int computeVerticalScrollRange) {
        // Translation matches scrollY one to one, and scale falls linearly from 1 to 0.95 as the
        // clamped ratio goes from 0 to 1, e.g. half the range gives 0.975.
        setTranslationY(scrollY);
        float ratio = (float)scrollY/computeVerticalScrollRange;
        ratio = ratio < 0 ? 0 : ratio;
        ratio = ratio > 1 ? 1 : ratio;
        setScaleX(1 - ratio * 0.05f);
        setScaleY(1 - ratio * 0.05f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
