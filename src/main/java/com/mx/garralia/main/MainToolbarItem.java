/*
 * Toolbar image that switches between an active and an inactive drawable, both loaded through
 * SkinLoader, so a skin change can reload the image for whichever state is current.
 */
package com.mx.garralia.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;

public class MainToolbarItem extends ImageView implements SkinChangeListener {
    private int activeImageResId;
    private int inactiveImageResId;
    private boolean activeState = false;

    public MainToolbarItem(Context context) {
        super(context);
    }

    public MainToolbarItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainToolbarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 0 of the MainToolbar styleable is the active image and index 1 the inactive one,
        // with 0 meaning the attribute is absent. The one-argument constructor skips this step and
        // leaves both ids 0, so the show methods then do nothing.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MainToolbar, defStyleAttr, 0);
        activeImageResId = a.getResourceId(0, 0);
        inactiveImageResId = a.getResourceId(1, 0);
        a.recycle();
    }

    public ImageView getView() {
        return this;
    }

    /**
     * activeState changes only when the matching id exists, so onSkinChanged reloads the image
     * that is actually on screen.
     */
    public void showActiveImage() {
        if (activeImageResId != 0) {
            setImageDrawable(SkinLoader.getInstance().getDrawable(activeImageResId));
            activeState = true;
        }
    }

    public void showInactiveImage() {
        if (inactiveImageResId != 0) {
            setImageDrawable(SkinLoader.getInstance().getDrawable(inactiveImageResId));
            activeState = false;
        }
    }

    @Override
    public void onSkinChanged() {
        if (activeState) {
            if (activeImageResId != 0) {
                setImageDrawable(SkinLoader.getInstance().getDrawable(activeImageResId));
            }
        } else {
            if (inactiveImageResId != 0) {
                setImageDrawable(SkinLoader.getInstance().getDrawable(inactiveImageResId));
            }
        }
    }
}
