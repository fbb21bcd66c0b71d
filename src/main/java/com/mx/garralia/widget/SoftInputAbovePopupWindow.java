package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup placed just above the soft keyboard (for an editor's tool bar).
 */
public class SoftInputAbovePopupWindow extends PopupWindow {
    private int softInputHeight = 0;

    public SoftInputAbovePopupWindow(Context context) {
        super(context);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
    }

    public void setSoftInputHeight(int height) {
        this.softInputHeight = height;
    }

    public int getSoftInputHeight() {
        return softInputHeight;
    }

    public void setBackground(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    /**
     * The y at which the popup's top sits right above the keyboard in the given root view.
     */
    public int computeOffsetY(View root) {
        return root.getHeight() - softInputHeight - getHeight();
    }

    public void show(View parent, int gravity, int x, int y) {
        showAtLocation(parent, gravity, x, y);
    }
}
