/*
 * Keeps the host activity's window shadow layer in line with the night-skin setting for fragments
 * from the platform android.app package. It also hands each fragment to LeakWatcher once it is
 * destroyed. When the activity is created, any shadow layer is removed first, and in night skin a
 * new one is added. When the view is torn down, the fragment's views are unregistered from the
 * skin manager if the host is a SkinBaseActivity.
 */
package com.mx.garralia.core;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.base.SkinBaseActivity;
import com.mx.garralia.utils.LeakWatcher;

public class BaseAppFragment extends Fragment {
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

        // The remove call runs in both branches, so in night skin the layer is cleared and then
        // added again rather than added on top of whatever was there.
        if (BrowserSettings.getInstance().isNightSkin()) {
            SkinShadowManager.getInstance().removeShadowLayer(getActivity().getWindow());
            SkinShadowManager.getInstance().addShadowLayer(getActivity().getWindow());
        } else {
            SkinShadowManager.getInstance().removeShadowLayer(getActivity().getWindow());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a SkinBaseActivity host has a skin manager to unregister from. Any other host is
        // skipped without a cast.
        if(getActivity() instanceof SkinBaseActivity) {
            ((SkinBaseActivity) getActivity()).getSkinManager().removeSkinViews(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment is handed to LeakWatcher after super.onDestroy(), so the watcher receives
        // it in its destroyed state.
        LeakWatcher.getInstance().watch(this);
    }
}
