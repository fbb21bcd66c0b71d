package com.mx.garralia.skinlib.base;

import android.support.v4.app.DialogFragment;

/**
 * Dialog fragment whose skin-enabled views are forgotten by the activity when its view goes.
 */
public class SkinBaseDialogFragment extends DialogFragment {
    @Override
    public void onDestroyView() {
        if (getActivity() instanceof SkinBaseActivity) {
            ((SkinBaseActivity) getActivity()).getSkinFactory().removeSkinViews(this);
        }
        super.onDestroyView();
    }
}
