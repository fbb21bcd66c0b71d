/*
 * Shows a text label or an image in one FrameLayout. Setting text hides the image, and setting an
 * image hides the text. ensureViews creates both children lazily and centres them, so no layout
 * XML is needed. Enabled state is passed down to the children, and startAnimation does nothing.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;

public class ImageTextView extends FrameLayout {

    private TextView textView;

    private ImageView imageView;

    private int horizontalMargin;

    public ImageTextView(Context context) {
        this(context, null);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMargin();
    }

    private void initMargin() {
        horizontalMargin = (int) getResources().getDimension(R.dimen.common_horizontal_margin);
    }

    /**
     * 设置文字
     * @param resId 文字资源id
     */
    public void setText(int resId) {
        setText(getContext().getString(resId));
    }

    /**
     * 设置文字
     */
    public void setText(String text) {

        ensureViews();

        if(textView.getVisibility() != View.VISIBLE) {
            textView.setVisibility(View.VISIBLE);
        }

        textView.setText(text);

        if(imageView != null && imageView.getVisibility() != View.GONE) {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置文字大小
     * @param textSize 文字大小资源id
     */
    public void setTextSize(int textSize) {
        ensureViews();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getContext().getResources().getDimensionPixelSize(textSize));
    }

    /**
     * 设置图片
     * @param resId 图片资源id
     */
    public void setImageResource(int resId) {
        // The drawable is resolved through SkinLoader so it follows the current skin.
        setImageDrawable(SkinLoader.getInstance().getDrawable(resId));
    }

    /**
     * 设置图片
     */
    public void setImageDrawable(Drawable drawable) {

        ensureViews();

        if(imageView.getVisibility() != View.VISIBLE) {
            imageView.setVisibility(View.VISIBLE);
        }

        imageView.setImageDrawable(drawable);

        if(textView != null && textView.getVisibility() != View.GONE) {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetching the text view switches to text mode and hides the image, so callers can set text on
     * it directly.
     */
    public TextView getTextView() {
        ensureViews();

        if(imageView.getVisibility() != View.GONE) {
            imageView.setVisibility(View.GONE);
        }

        if(textView.getVisibility() != View.VISIBLE) {
            textView.setVisibility(View.VISIBLE);
        }
        return textView;
    }

    /**
     * Each child is created once and then kept. The text gets a default colour and the big title
     * size, which setTextSize can override. Both children are centred and fill the height.
     */
    public void ensureViews() {
        if(textView == null ) {
            textView = new TextView(getContext());
            LayoutParams lp = new LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            lp.gravity = Gravity.CENTER;
            textView.setTextColor(getResources().getColor(R.color.note_titlebar_text_color));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_title_big));
            textView.setGravity(Gravity.CENTER);

            addView(textView, lp);
        }

        if(imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LayoutParams lp = new LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            lp.gravity = Gravity.CENTER;

            addView(imageView, lp);
        }
    }

    // 忽略动画
    @Override
    public void startAnimation(Animation animation){

    }

    /**
     * Only children that already exist get the new state; children created later by ensureViews do
     * not receive it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if(textView != null) {
            textView.setEnabled(enabled);
        }

        if(imageView != null) {
            imageView.setEnabled(enabled);
        }
    }
}
