/*
 * Shows a tab-count badge: an image background with a number on top, inflated from a layout and
 * added as the only child. setCount animates the old number out and the new one in, and
 * setRealCount picks the font size and text. Skin changes reach updateSkin through onSkinChanged,
 * which only acts when the skin attribute was enabled.
 */
package com.mx.garralia.widget;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.web.settings.WebSettings2;

public class MxMultiWindowButton extends FrameLayout implements SkinChangeListener {

    private String tag = "MxMultiWindowButton";

    public TextView countView;

    private ImageView windowBackground;

    /**
     * This is true by default. Only the two-argument constructor reads it, from the XML "enable"
     * attribute in the skin namespace, and there a missing attribute means false.
     */
    private boolean skinEnabled = true;


    public MxMultiWindowButton(Context context) {
        super(context);
        initView();
    }

    public MxMultiWindowButton(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        String skinNameSpace = "http://schemas.android.com/android/skin";
        skinEnabled = attributeSet.getAttributeBooleanValue(skinNameSpace, "enable", false);
        initView();
    }

    public MxMultiWindowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        View v = View.inflate(getContext(), R.layout.title_multiwindow, null);
        countView = (TextView) v.findViewById(R.id.multi_windows_count);
        windowBackground = (ImageView) v.findViewById(R.id.wt_multi_windows);
        updateSkin();
        addView(v);
    }

    public ImageView getWindowBackground() {
        return this.windowBackground;
    }

    public TextView getTextView() {
        return this.countView;
    }

    /**
     * An unchanged value does nothing. When the badge shows "0", the new value is set directly.
     * Otherwise the old text slides down 20 px while fading out, and the new text is set at the
     * end of that animation.
     */
    public void setCount(final int count) {
        if (!countView.getText().equals("" + count)) {
            if (countView.getText().equals("0")) {
                setRealCount(count);
            } else {
                countView
                        .animate()
                        .translationY(20)
                        .setDuration(100)
                        .alpha(0)
                        .setListener(
                                new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Moving to -20 before fading back in makes the new number
                                        // drop in from above. The listener is set to null so the
                                        // second animation does not call onAnimationEnd again.
                                        countView.setTranslationY(-20);
                                        setRealCount(count);
                                        countView.animate()
                                                .translationY(0)
                                                .setDuration(100)
                                                .alpha(1).setListener(null).start();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }
                                });
            }
        }
    }

    /**
     * Sizes go by digit count: 0 to 9 use the smallest text, and 10 to 99 a larger one. Anything
     * from 100 up shows "99+" at that larger size. Negative values leave the text unchanged.
     */
    private void setRealCount(int n) {
        if (n >= 0 && n <= 9) {
            countView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.common_text_size_least));
            countView.setText(n + "");
        } else if (n >= 10 && n <= 99) {
            countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.common_title_small));
            countView.setText(n + "");
        } else if (n >= 100) {
            countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.common_title_small));
            countView.setText("99+");
        }
    }

    /**
     * The traceless setting of WebSettings2 chooses between two background drawables. The text
     * color is reloaded too, so both follow the current skin.
     */
    public void updateSkin() {
        if (WebSettings2.getInstance().traceless) {
            windowBackground.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_stealthlabelbg_icon_double));
        } else {
            windowBackground.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_labelbg_icon_double));
        }

        countView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
    }

    @Override
    public void onSkinChanged() {
        if (skinEnabled) {
            updateSkin();
        }
    }
}
