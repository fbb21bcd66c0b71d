package com.mx.garralia;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** Test support: the fragment of a type that an activity shows. */
public final class Fragments {

    private Fragments() {
    }

    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
