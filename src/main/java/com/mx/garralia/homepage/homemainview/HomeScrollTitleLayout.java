/*
 * Moves the title area as the home page scrolls, driven only by onScrolled.
 */
package com.mx.garralia.homepage.homemainview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mx.garralia.R;

public class HomeScrollTitleLayout extends FrameLayout implements ScrollListener {
    public HomeScrollTitleLayout(Context context) {
        super(context);
    }

    public HomeScrollTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onStateChanged(ScrollState state) {

    }

    @Override
    public void onScrolled(int scrollY, int finalY) {
        float ratio = (float)scrollY/finalY;
        int height = (int)getContext().getResources().getDimension(R.dimen.home_title_top_height);
        // Offset is the scroll amount plus a share of the title height, e.g. height 100, scrollY
        // 200 and finalY 400 give 50 + 200 = 250.
        setTranslationY((int)(height * ratio) + scrollY);
    }
}
