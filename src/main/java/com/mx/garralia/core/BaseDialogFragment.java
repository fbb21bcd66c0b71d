/*
 * Keeps the dialog window of support-library dialog fragments in step with the immersive-mode and
 * night-skin settings. onActivityCreated adds a shadow layer in night skin, and onResume applies
 * or clears immersive mode on each return. onDestroy posts an ImmersiveModeEvent on the bus.
 * show() and dismiss() are overridden, so callers of the standard API get transactions that allow
 * state loss.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mx.garralia.event.ImmersiveModeEvent;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.base.SkinBaseDialogFragment;
import com.mx.garralia.utils.WindowUtils;
import com.mx.brisarex.bus.BusProvider;

/**
 * Base dialog fragment class.
 */
public abstract class BaseDialogFragment extends SkinBaseDialogFragment {
    @Override
    public void onResume() {
        super.onResume();
        // A fragment with no dialog (getDialog() is null) has no window to adjust, so immersive
        // handling is skipped.
        if(getDialog() == null) {
            return;
        }
        if(BrowserSettings.getInstance().immersiveMode) {
            WindowUtils.enterImmersiveMode(getDialog().getWindow());
        } else {
            WindowUtils.exitImmersiveMode(getDialog().getWindow());
        }
    }

    @Override
    public void onDestroy() {
        // The event is posted on every destroy, before super runs, so subscribers hear of each
        // dialog going away.
        BusProvider.getInstance().post(new ImmersiveModeEvent());
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(BrowserSettings.getInstance().isNightSkin() && getDialog() != null) {
            SkinShadowManager.getInstance().addShadowLayer(getDialog().getWindow());
        }
    }

    @Override
    public void dismiss() {
        // Because dismiss goes through dismissAllowingStateLoss, dismissing after the host's state
        // was saved does not throw.
        dismissAllowingStateLoss();
    }

    /**
     * Adds this fragment under the tag and commits allowing state loss, so showing after
     * onSaveInstanceState does not throw. The addition may be lost if the activity is later
     * restored.
     */
    protected void showInTransaction(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        showInTransaction(manager, tag);
    }
}
