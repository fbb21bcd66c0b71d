/*
 * Runs a stack of support fragments, finding each page by using its back-stack entry name as the
 * fragment tag. A back press goes first to the top page if it implements IMultistatgePage, which
 * may consume it. Otherwise notifyUpdate pops one entry, or finishes the activity when at most one
 * is left. The activity registers as the back-stack listener in onCreate, so every stack change
 * tells the newly visible page through onBackStackVisible.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.mx.garralia.core.Interface.IMultistatgePage;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.brisarex.log.LogUtils;

public abstract class MultistageFragmentActivity extends MxActivity implements
        FragmentManager.OnBackStackChangedListener, PageCallback {
    private static final String LOG_TAG = "MxBackStackActivity";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here is what makes onBackStackChanged fire for every later push or pop.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onBackPressed() {
        LogUtils.warn(LOG_TAG, "onBackPressed");

        Fragment topFragment = getStackTopFragment();

        if (topFragment != null && topFragment instanceof IMultistatgePage) {
            //判断top fragment是否拦截返回键
            boolean consume = IMultistatgePage.class.cast(topFragment).consumeBackPress();
            // consumeBackPress returning true means the page handled the press itself, so nothing
            // is popped and the activity stays open.
            if (!consume) {
                notifyUpdate();
            }
        } else {
            //也需要理解finish() 和 onBackPressed() 的区别
            notifyUpdate();
        }

    }

    @Override
    public void notifyUpdate() {
        LogUtils.warn(LOG_TAG, "" + getSupportFragmentManager().getFragments().size());
        FragmentManager fm = getSupportFragmentManager();
        // Example: with 3 entries the top one is popped, leaving 2. With 1 or 0 entries the
        // activity finishes instead of popping to an empty container.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackStackChanged() {
        LogUtils.warn(LOG_TAG, "onBackStackChanged");

        Fragment visibleFragment = getStackTopFragment();
        if (visibleFragment != null && visibleFragment instanceof IMultistatgePage) {
            LogUtils.warn(LOG_TAG, "" + visibleFragment.getClass().getSimpleName());
            IMultistatgePage.class.cast(visibleFragment).onBackStackVisible();
        }
    }

    public Fragment getStackTopFragment() {
        Fragment visibleFragment = null;
        FragmentManager fm = getSupportFragmentManager();
        int backCount = fm.getBackStackEntryCount();
        if (backCount > 0) {
            int lastIndex = backCount - 1;
            FragmentManager.BackStackEntry frame = fm.getBackStackEntryAt(lastIndex);
            LogUtils.info(LOG_TAG, "getStackTopFragment: name:" + frame.getName() + " id:" + frame.getId());
            // Depends on pages being added with a back-stack name equal to their fragment tag. A
            // null name or a mismatched tag yields null, which callers treat as having no
            // multistage page.
            visibleFragment = fm.findFragmentByTag(frame.getName());
        } else {
            visibleFragment = null;
        }

        return visibleFragment;
    }

}
