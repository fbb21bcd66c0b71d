/*
 * A SwipeRefreshLayout that decides whether a pull may start by checking a ScrollView named
 * through a layout attribute instead of its default child. The ScrollView is looked up in the
 * constructor and again on each check until it is found.
 */
package com.mx.garralia.pwdmaster.cardbase.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.mx.garralia.R;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout{
    private int scrollViewId;
    private ScrollView scrollView;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSwipeLayoutAttrs);
        // Attribute index 0 of the styleable holds the ScrollView id, and 0 means none was set.
        // While the constructor runs, the children are not inflated yet, so this lookup can miss,
        // and ensureScrollView tries again later.
        scrollViewId = a.getResourceId(0, 0);
        if (scrollViewId != 0) {
            scrollView = (ScrollView) findViewById(scrollViewId);
        }
        a.recycle();
    }

    @Override
    public boolean canChildScrollUp() {
        ensureScrollView();
        return scrollView != null && scrollView.getVisibility() == VISIBLE ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                ViewCompat.canScrollVertically(scrollView, -1) || scrollView.getScrollY() > 0 :
                ViewCompat.canScrollVertically(scrollView, -1)) : super.canChildScrollUp();
    }

    private void ensureScrollView() {
        if (scrollView == null) {
            scrollView = (ScrollView) findViewById(scrollViewId);
        }
    }
}
