/*
 * Hosts the applications page and switches one container between a default fragment and a category
 * detail fragment. The intent action read at start decides the default: the launcher action gives
 * a shortcut list, and any other action gives a preview. Either one is added under the preview
 * tag, which is why a restore checks the restored fragment's type. Category clicks bring the
 * detail fragment in by show/hide, and back or the detail's back button return to the default.
 * currentFragment tracks what is showing and drives back handling and finishing on stop.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;

import com.mx.garralia.R;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.quickdial.applications.presentation.presenter.AppDataPresenter;
import com.mx.garralia.statistics2.FlurryAnalytics;

public class AppPlusActivity extends MxActivity implements AppCatDetailFragment.CatBackClickListener, AppPreviewFragment.CategoryClickListener {
    private static final String TAG_PREVIEW = "app_preview";
    private static final String TAG_CAT_DETAIL = "app_cat_detail";

    /**
     * The fragment shown now; onBackPressed and onStop decide by its type, so every switch must
     * update it.
     */
    private Fragment currentFragment;
    private Fragment catDetailFragment;
    private String action;
    private AppDataPresenter presenter;
    private Fragment previewFragment;
    private Fragment shortcutListFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called ahead of super.onCreate, so the mode is already set when the base class's
        // onCreate runs.
        setTabletMode(true);
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, or the framework
        // throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.app_main_layout);

        // The action must be known before applyWindowFlags and getDefaultFragment, which both
        // branch on it.
        readIntent();
        if (savedInstanceState == null) {
            // The presenter is created only on a fresh start; after a restore it stays null, so
            // onResume, onPause and onDestroy skip it.
            presenter = new AppDataPresenter();
            applyWindowFlags();
            addFragment(R.id.fragmentContainer, currentFragment, TAG_PREVIEW);
        } else {
            // Either default fragment was added under TAG_PREVIEW, so its type decides which field
            // receives it.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
            if (restored instanceof AppShortcutListFragment) {
                shortcutListFragment = restored;
            } else {
                previewFragment = restored;
            }
            catDetailFragment = getSupportFragmentManager().findFragmentByTag(TAG_CAT_DETAIL);
            // The detail fragment counts as current only if it exists and is not hidden; otherwise
            // the restored default is current.
            currentFragment = catDetailFragment != null && !catDetailFragment.isHidden() ? catDetailFragment : restored;
        }
    }

    protected void addFragment(int containerId, Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(containerId, fragment, tag);
        fragmentTransaction.commit();
    }

    @Override
    public void onCategoryClicked(String category) {
        // Reuses an already added detail fragment and reloads it with false, while a new one is
        // loaded with true before being added. Example: the first tap adds it and hides the
        // default; after back, a second tap finds it by tag and only shows it again.
        catDetailFragment = getSupportFragmentManager().findFragmentByTag(TAG_CAT_DETAIL);
        if (catDetailFragment != null && catDetailFragment instanceof AppCatDetailFragment) {
            ((AppCatDetailFragment) catDetailFragment).loadCategory(category, false);
            switchFragment(catDetailFragment, getDefaultFragment());
        } else {
            catDetailFragment = new AppCatDetailFragment();
            ((AppCatDetailFragment) catDetailFragment).loadCategory(category, true);
            addFragment(R.id.fragmentContainer, catDetailFragment, TAG_CAT_DETAIL);
            switchFragment(catDetailFragment, getDefaultFragment());
        }
        currentFragment = catDetailFragment;
    }

    private void switchFragment(Fragment nextFragment, Fragment previousFragment) {
        // Showing the next fragment and hiding the previous one go into the same commit.
        getSupportFragmentManager().beginTransaction().show(nextFragment).hide(previousFragment).commit();
        currentFragment = nextFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.init();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // shortCut activity use one time activity, close page when first shortCut close
        if (currentFragment instanceof AppShortcutListFragment) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the detail returns to the default fragment; back from the default closes the
        // activity.
        if (currentFragment instanceof AppCatDetailFragment) {
            switchFragment(getDefaultFragment(), catDetailFragment);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.reload();
        }
    }

    @Override
    public void onCatBackClicked() {
        switchFragment(getDefaultFragment(), catDetailFragment);
    }

    private void applyWindowFlags() {
        // launcher enter the app page
        if ("action_open_applications_page".equals(action)) {
            // Both fields get the same instance, so getDefaultFragment and the restore path can
            // find it later.
            currentFragment = shortcutListFragment = new AppShortcutListFragment();
            FlurryAnalytics.logEvent("open_app_from_shut_cut");
        } else {
            currentFragment = previewFragment = new AppPreviewFragment();
        }
    }

    /**
     * The shortcut list for the launcher action, otherwise the preview.
     */
    private Fragment getDefaultFragment() {
        Fragment defaultFragment = null;
        if (!"action_open_applications_page".equals(action)) {
            defaultFragment = previewFragment;
        } else {
            defaultFragment = shortcutListFragment;
        }
        return defaultFragment;
    }

    public String getAction() {
        return action;
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
        }
    }
}
