/*
 * Spins one view at a time without end through a process-wide singleton. startRotate replaces any
 * running animation with a one-second linear loop from 0 to 360 degrees, and stop cancels it,
 * which leaves the view at rotation 0.
 */
package com.mx.garralia.note.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class RotationAnimator {
    private ValueAnimator animator;
    /**
     * The holder class defers creating the instance until getInstance first runs, and JVM class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        static RotationAnimator INSTANCE = new RotationAnimator();
    }
    
    private RotationAnimator() {
         
    }
    
    public static RotationAnimator getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    public void startRotate(final View view) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // ofInt resolves to ValueAnimator.ofInt, giving an animator with no target; the update
        // listener applies each value as the view's rotation in degrees.
        animator = ObjectAnimator.ofInt(0, 360);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                view.setRotation(currentValue); 
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // An infinite repeat ends only through cancel, which also fires onAnimationEnd, so
                // stop or a new startRotate puts the view back to 0.
                view.setRotation(0);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }
    
    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
    }
}
