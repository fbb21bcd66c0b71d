/*
 * Hosts the note search flow, with each page stacked as a fragment over the activity's content
 * view. On first creation it opens the search input page. handleAction maps an action id to a
 * fragment: 144 opens the search input page, 160 opens the results page, and any other id falls
 * back to the search input page. Each fragment is added to the back stack.
 */
package com.mx.garralia.note.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;

import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.core.MultistageFragmentActivity;

/**
 * note 搜索页面
 */
public class NoteSearchActivity extends MultistageFragmentActivity {
    private static final String TAG = "NoteSearchActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate, so the mode is already set when the base class's onCreate
        // runs.
        setTabletMode(true);
        super.onCreate(savedInstanceState);
        // Runs on first creation only; after recreation the restored search page is reused.
        if (savedInstanceState == null) {
            handleAction(144, null);
        }
    }

    @Override
    public void handleActionAnimated(int actionId, Bundle args, boolean animation) {
        // The animation flag is ignored, so every action is shown the same way.
        handleAction(actionId, args);
    }

    @Override
    public void handleAction(int actionId, Bundle args) {
        BaseFragment baseFragment;
        switch (actionId) {
            case 144:
                baseFragment = new NoteSearchFragment();
                break;
            case 160:
                baseFragment = new NoteSearchResultFragment();
                break;
            default:
                baseFragment = new NoteSearchFragment();
                break;
        }
        if (baseFragment != null) {
            if (args != null) {
                baseFragment.setArguments(args);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment is added rather than replaced, so the earlier page stays underneath.
            // The tag is the action id as text, for example "160".
            transaction.add(android.R.id.content, baseFragment, "" + actionId);
            // Using the same name on the back stack means a back press pops this page and shows
            // the one below it.
            transaction.addToBackStack("" + actionId);
            transaction.commit();
        } else {
            finish();
        }
    }
}
