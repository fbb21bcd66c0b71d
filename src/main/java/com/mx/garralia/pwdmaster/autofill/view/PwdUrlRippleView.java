/*
 * A ripple row for the URL that inflates its own title/content layout. After each layout it
 * records the title's height. A touch that starts below the title is not intercepted, so the URL
 * text's own click listener gets it, while a touch on the title still goes to the ripple.
 */
package com.mx.garralia.pwdmaster.autofill.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.widget.RippleView;

public class PwdUrlRippleView extends RippleView {

    private View childView;
    private TextView titleView;
    private TextView contentView;
    private int titleHeight;


    public PwdUrlRippleView(Context context) {
        super(context);
        initViews(context, null);
    }

    public PwdUrlRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }


    private void initViews(Context context, AttributeSet attrs) {
        childView = inflate(context, R.layout.pwd_url_info_detail_item_child_layout, null);
        addView(childView);
        titleView = (TextView) childView.findViewById(R.id.pwd_ripple_detail_item_title);
        contentView = (TextView) childView.findViewById(R.id.pwd_ripple_detail_item_content);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-read on every layout; before the first layout it is 0, so any press below the top
        // edge goes to the children.
        titleHeight = titleView.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // touches below the title go to the children instead of the ripple
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > titleHeight) {

            // Not intercepting the down event lets the children get the gesture; every other event
            // goes through the ripple's own interception.
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
