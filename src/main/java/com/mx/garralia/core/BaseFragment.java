/*
 * Support-library counterpart of BaseAppFragment, built on SkinBaseFragment. After the host
 * activity is created, it syncs the activity window's shadow layer with the night-skin setting,
 * and on destroy it hands the fragment to LeakWatcher. The shadow logic lives in the protected
 * applyShadowLayer, so subclasses can call it again or override it.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.base.SkinBaseFragment;
import com.mx.garralia.utils.LeakWatcher;

public class BaseFragment extends SkinBaseFragment {
    /**
     * 与fragment的生命周期相关的内容
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyShadowLayer();
    }

    /** Gives the activity's window the night shadow layer, or takes it away by day. */
    protected void applyShadowLayer() {
        // getActivity() is dereferenced directly, so this must only run while the fragment is
        // attached, as it is when called from onActivityCreated.
        if (BrowserSettings.getInstance().isNightSkin()) {
            SkinShadowManager.getInstance().removeShadowLayer(getActivity().getWindow());
            SkinShadowManager.getInstance().addShadowLayer(getActivity().getWindow());
        } else {
            SkinShadowManager.getInstance().removeShadowLayer(getActivity().getWindow());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The watch starts only after super.onDestroy() has completed.
        LeakWatcher.getInstance().watch(this);
    }
}
