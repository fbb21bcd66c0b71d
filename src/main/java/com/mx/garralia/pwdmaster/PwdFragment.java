/*
 * Base for password pages: it caches the host activity and marks itself as the activity's current
 * fragment on each start so Back presses reach it.
 */
package com.mx.garralia.pwdmaster;

import android.os.Bundle;

import com.mx.garralia.skinlib.base.SkinBaseFragment;

public class PwdFragment extends SkinBaseFragment {
    protected PasswordMasterActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless the host is a PasswordMasterActivity.
        activity = (PasswordMasterActivity) getActivity();
    }

    protected boolean handleBackPress() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.setCurrentFragment(this);
    }

}
