/*
 * A RippleView that inflates a password detail layout into itself and records the width of its
 * content area after each layout pass. On a touch-down to the right of that width it declines to
 * intercept, so views there, such as the switch image, get the touch instead of the ripple
 * container.
 */
package com.mx.garralia.pwdmaster.cardbase.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.widget.RippleView;

public class PasswordRippleView extends RippleView  {
    private ImageView switchView;
    private View detailView;
    private LinearLayout contentLayout;
    /**
     * Stays 0 until the first layout pass. Until then, every down event with x above 0 is left to
     * the children.
     */
    private int contentWidth = 0;
    public boolean enabled = false;

    public PasswordRippleView(Context context) {
        super(context);
        initView(context, null);
    }

    public PasswordRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // The layout is inflated with no parent and then added, so it gets the default layout
        // params of this container.
        detailView = inflate(context, R.layout.pwd_password_info_detail_item_child_layout, null);
        this.addView(detailView);
        switchView = (ImageView) detailView.findViewById(R.id.pwd_switch_iv);
        contentLayout = (LinearLayout) detailView.findViewById(R.id.pwd_ripple_detail_ll_content);
    }

    public ImageView getmSwitchPasswordView() {
        return switchView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        contentWidth = contentLayout.getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the down event is tested. For example, with a 600px content width, a down at x=650
        // returns false, while a down at x=400 goes to RippleView's handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            if (x > contentWidth) {
                return false;
            }
        }

        return super.onInterceptTouchEvent(event);
    }
}
