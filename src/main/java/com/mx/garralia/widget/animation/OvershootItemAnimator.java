/*
 * Makes a RecyclerView's new rows grow to full size while DefaultItemAnimator fades them in.
 * animateAdd shrinks the row to half size before handing it to the default add. onAddStarting,
 * which runs when that add begins, starts a separate scale animator from 0.5 to 1 over the add
 * duration with the caller's interpolator. endAnimation snaps the scale back to 1 so a row that is
 * cut short is not left shrunk.
 */
package com.mx.garralia.widget.animation;

import android.animation.ValueAnimator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Item animator whose added rows grow from half size with the given (overshooting) interpolator
 * while they fade in.
 */
public class OvershootItemAnimator extends DefaultItemAnimator {
    private static final float START_SCALE = 0.5f;
    private final Interpolator interpolator;

    public OvershootItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // Set before super queues the add, so the row is already small on its first frame.
        holder.itemView.setScaleX(START_SCALE);
        holder.itemView.setScaleY(START_SCALE);
        return super.animateAdd(holder);
    }

    @Override
    public void onAddStarting(RecyclerView.ViewHolder item) {
        final View view = item.itemView;
        // With an overshooting interpolator the scale briefly passes 1 before settling there.
        ValueAnimator scale = ValueAnimator.ofFloat(START_SCALE, 1f);
        // Matches the fade's duration, so the growth and the fade end together.
        scale.setDuration(getAddDuration());
        scale.setInterpolator(interpolator);
        scale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                view.setScaleX(value);
                view.setScaleY(value);
            }
        });
        scale.start();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        // Restores full size, because the scale animator is not tracked by the default end logic.
        item.itemView.setScaleX(1f);
        item.itemView.setScaleY(1f);
        super.endAnimation(item);
    }
}
