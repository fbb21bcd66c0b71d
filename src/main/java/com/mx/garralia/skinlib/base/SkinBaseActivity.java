/*
 * Routes this activity's layout inflation through a skin factory and registers the activity with
 * the skin loader. On each skin change, the factory's applySkin is called, and the activity is
 * unregistered when it is destroyed.
 */
package com.mx.garralia.skinlib.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.LayoutInflaterCompat;

import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;

/**
 * Activity whose skin-enabled views are redrawn when the skin changes.
 */
public class SkinBaseActivity extends FragmentActivity implements SkinChangeListener {
    private SkinInflaterFactory skinFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory is installed before super.onCreate, so it is in place before any view is
        // inflated.
        skinFactory = new SkinInflaterFactory();
        LayoutInflaterCompat.setFactory2(getLayoutInflater(), skinFactory);
        super.onCreate(savedInstanceState);
        SkinLoader.getInstance().attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SkinLoader.getInstance().detach(this);
        skinFactory.clean();
    }

    @Override
    public void onSkinChanged() {
        skinFactory.applySkin();
    }

    public SkinInflaterFactory getSkinFactory() {
        return skinFactory;
    }

    /**
     * Returns the same factory as getSkinFactory.
     */
    public SkinInflaterFactory getSkinManager() {
        return skinFactory;
    }
}
