/*
 * Describes a soft-input action, 0 for show or 1 for hide, with an optional height and View. The
 * constructors fill fields left to right, so the height stays 0 and the view null when they are
 * omitted.
 */
package com.mx.garralia.event;

import android.view.View;

public class SoftInputModeEvent {
    public static int ACTION_SHOW = 0;
    public static int ACTION_HIDE = 1;

    private int mSoftInputHeight = 0;

    private int mAction;

    private View mView;

    /**
     * Private, so every instance is built with an action.
     */
    private SoftInputModeEvent() {

    }

    public SoftInputModeEvent(int action) {
        mAction = action;
    }

    public SoftInputModeEvent(int action, int softInputHeight) {
        mAction = action;
        mSoftInputHeight = softInputHeight;
    }

    public SoftInputModeEvent(int action, int softInputHeight, View v) {
        mAction = action;
        mSoftInputHeight = softInputHeight;
        mView = v;
    }

    public int getAction() {
        return mAction;
    }

    public int getSoftInputHeight() {
        return mSoftInputHeight;
    }

    public View getView() {
        return mView;
    }
}
