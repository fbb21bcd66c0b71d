package com.mx.garralia.skinlib.base;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.LayoutInflaterCompat;

import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;

/**
 * Dialog whose skin-enabled views are redrawn when the skin changes while it shows.
 */
public class SkinBaseDialog extends Dialog implements SkinChangeListener {
    private final SkinInflaterFactory skinFactory = new SkinInflaterFactory();

    public SkinBaseDialog(Context context) {
        super(context);
        installFactory();
    }

    public SkinBaseDialog(Context context, int theme) {
        super(context, theme);
        installFactory();
    }

    private void installFactory() {
        try {
            LayoutInflaterCompat.setFactory2(getLayoutInflater(), skinFactory);
        } catch (IllegalStateException e) {
            // the window's inflater already has its own factory: its views follow that one
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SkinLoader.getInstance().attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SkinLoader.getInstance().detach(this);
    }

    @Override
    public void onSkinChanged() {
        skinFactory.applySkin();
    }
}
