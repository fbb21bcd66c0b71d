/*
 * Builds property animators for a View. Each single-property method wraps ObjectAnimator.ofFloat
 * on one named property and applies the given duration and interpolator. createScaleAnimator joins
 * the X and Y scale animators in one AnimatorSet. Nothing here starts an animator, so the caller
 * must call start on what is returned.
 */
package com.mx.brisarex.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.Interpolator;

public class DefaultAnimatorFactory implements AnimatorFactory {

    private static final Interpolator defaultInterpolator = new FastOutSlowInInterpolator();

    public Animator createScaleXAnimator(View view, float start, float end, long duration,
            Interpolator interpolator) {
        // ObjectAnimator resolves the name to the View's setScaleX setter, so start and end are
        // scale factors; for example 1f to 0.5f halves the drawn width.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", start, end);
        scaleXAnimator.setDuration(duration);
        scaleXAnimator.setInterpolator(interpolator);
        return scaleXAnimator;
    }

    public Animator createScaleYAnimator(View view, float start, float end, long duration,
            Interpolator interpolator) {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleY", start, end);
        scaleXAnimator.setDuration(duration);
        scaleXAnimator.setInterpolator(interpolator);
        return scaleXAnimator;
    }

    public Animator createAlphaAnimator(View view, float start, float end, long duration,
            Interpolator interpolator) {
        // Values follow View alpha, where 0f is fully transparent and 1f fully opaque.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", start, end);
        alphaAnimator.setDuration(duration);
        alphaAnimator.setInterpolator(interpolator);
        return alphaAnimator;
    }

    /**
     * Scales X and Y together.
     */
    public Animator createScaleAnimator(View view, float start, float end, long duration,
            Interpolator interpolator) {
        AnimatorSet scaleAnimator = new AnimatorSet();
        // Both children get identical start, end, duration and interpolator, so width and height
        // stay in proportion the whole time; for example 0.8f to 1f grows the view uniformly.
        scaleAnimator.playTogether(createScaleXAnimator(view, start, end, duration, interpolator),
                createScaleYAnimator(view, start, end, duration, interpolator));
        return scaleAnimator;
    }

}
