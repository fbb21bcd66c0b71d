package com.mx.garralia.skinlib.base;

import android.support.v4.app.Fragment;

/**
 * Fragment whose skin-enabled views are forgotten by the activity when its view goes.
 */
public class SkinBaseFragment extends Fragment {
    @Override
    public void onDestroyView() {
        if (getActivity() instanceof SkinBaseActivity) {
            ((SkinBaseActivity) getActivity()).getSkinFactory().removeSkinViews(this);
        }
        super.onDestroyView();
    }
}
