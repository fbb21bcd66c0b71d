package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The recommended-channels grid. It lays out all its rows, since the page scrolls as a whole.
 */
public class SysRecGridView extends GridView {
    public SysRecGridView(Context context) {
        super(context);
    }

    public SysRecGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expanded = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expanded);
    }
}
