package com.mx.garralia.widget.pulltorefresh;

import android.animation.Animator;

/**
 * Animator listener whose callbacks do nothing; subclasses override only the ones they need.
 */
public class AnimatorEndListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
