/*
 * setRotating(true) starts an endless, linear 360-degree turn that lasts one second per turn, and
 * setRotating(false) clears the animation. The rotating flag makes repeated calls with the same
 * value do nothing, so a running animation is not restarted.
 */
package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * A spinner image that turns round its centre while rotating is on.
 */
public class RotateImageView extends ImageView {
    private boolean rotating = false;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRotating() {
        return rotating;
    }

    public void setRotating(boolean rotating) {
        if (this.rotating == rotating) {
            return;
        }
        this.rotating = rotating;
        if (rotating) {
            // RELATIVE_TO_SELF at 0.5 on both axes puts the pivot at the middle of the view.
            RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            startAnimation(animation);
        } else {
            clearAnimation();
        }
    }
}
