/*
 * A clickable LinearLayout that holds one ImageView and shows one of two skin-aware drawables,
 * switching between them on each click. The drawable ids come from the linear_checkbox styleable,
 * and initView builds the image. setChecked swaps the image's drawable through SkinLoader, and
 * onSkinChanged reuses it to reload the current state after a skin switch. Clicks on the layout
 * and clicks on the image both run onClick, which toggles the state and then passes the clicked
 * view to the optional listener.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.LogUtils;

public class LinearLayoutImageView extends LinearLayout implements View.OnClickListener, SkinChangeListener {

    private ImageView imageView = null;

    private int uncheckedResId = 0;

    private int checkedResId = 0;

    private View.OnClickListener clickListener = null;

    private boolean checked = false;

    public LinearLayoutImageView(Context context) {
        super(context);
    }

    public LinearLayoutImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A missing attribute yields 0.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.linear_checkbox, defStyleAttr, 0);
        uncheckedResId = array.getResourceId(R.styleable.linear_checkbox_linearCheckbox_a_unchecked, 0);
        checkedResId = array.getResourceId(R.styleable.linear_checkbox_linearCheckbox_b_checked, 0);
        array.recycle();
        initView();
    }

    public LinearLayoutImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        imageView = new ImageView(getContext());
        imageView.setTag(getId());
        imageView.setImageDrawable(SkinLoader.getInstance().getDrawable(uncheckedResId));
        addView(imageView);
        setOnClickListener(this);
        // The image gets the same listener because, once it has a click listener, it takes its own
        // taps; a tap on either view toggles the state once.
        imageView.setOnClickListener(this);
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // imageView stays null when only the Context constructor ran, because that constructor
        // skips initView; the flag is then stored and no drawable changes.
        if(imageView != null) {
            if(checked) {
                imageView.setImageDrawable(SkinLoader.getInstance().getDrawable(checkedResId));
            } else {
                imageView.setImageDrawable(SkinLoader.getInstance().getDrawable(uncheckedResId));
            }
        }
    }

    @Override
    public void onClick(View v) {
        LogUtils.warn("LinearLayoutCheckbox", v.getId() + v.getClass().getSimpleName());
        // The state flips before the listener is called, so the drawable already shows the new
        // state when the listener runs.
        setChecked(!checked);
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public void onSkinChanged() {
        // Applying the same state again looks up the drawable id through SkinLoader once more.
        setChecked(checked);
    }
}
