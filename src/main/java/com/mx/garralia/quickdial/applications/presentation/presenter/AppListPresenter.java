/*
 * Drives an app list for one category in one of two sort modes, hot or latest. Each load first
 * puts the view into its loading state through onRetry, then runs AppListWorkUnit on
 * MxWorkUnitHandler with the category and sort type. The callback either hands the apps to the
 * view, which must also implement AppsView, or switches it to the error state. sortType remembers
 * the last mode requested, so a repeated request for the same mode skips the reload. The lifecycle
 * hooks are empty.
 */
package com.mx.garralia.quickdial.applications.presentation.presenter;

import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.presentation.view.AppsView;
import com.mx.garralia.quickdial.applications.presentation.view.LoadDataView;
import com.mx.garralia.quickdial.applications.task.AppListWorkUnit;
import com.mx.garralia.workunit.MxWorkUnit;
import com.mx.garralia.workunit.MxWorkUnitHandler;

import java.util.List;

public class AppListPresenter {
    /**
     * Last sort mode requested; starts at hot. Only showLatest and showHot change it, and only
     * after they have started the load.
     */
    private int sortType = AppListWorkUnit.SORT_BY_HOT;
    private MxWorkUnit workUnit;
    /**
     * Cast to AppsView in onSuccess, so a view that does not implement it throws
     * ClassCastException there.
     */
    private LoadDataView view;
    private String category;

    public AppListPresenter(LoadDataView view, String category) {
        this.category = category;
        this.view = view;
        this.workUnit = new AppListWorkUnit();
    }

    public void onResume() {
    }

    public void onPause(){
    }

    public void onDestroy(){
    }

    /**
     * Reloads with the current mode; a sortType other than the two constants would load nothing.
     */
    public void refresh() {
        if (sortType == AppListWorkUnit.SORT_BY_HOT) {
            loadApps(AppListWorkUnit.SORT_BY_HOT);
        } else if (sortType == AppListWorkUnit.SORT_BY_LATEST) {
            loadApps(AppListWorkUnit.SORT_BY_LATEST);
        }
    }

    public void showLatest(){
        if (sortType != AppListWorkUnit.SORT_BY_LATEST) {
            loadApps(AppListWorkUnit.SORT_BY_LATEST);
            sortType = AppListWorkUnit.SORT_BY_LATEST;
        }
    }

    /**
     * force reloads hot even when hot is already current, for example after the category has
     * changed.
     */
    public void showHot(boolean force) {
        if (force || sortType != AppListWorkUnit.SORT_BY_HOT) {
            loadApps(AppListWorkUnit.SORT_BY_HOT);
            sortType = AppListWorkUnit.SORT_BY_HOT;
        }
    }

    /**
     * The argument becomes the sort type of AppListParams. Example: showLatest passes
     * SORT_BY_LATEST (2), so the work unit asks the repository for latest apps.
     */
    private void loadApps(int beginCount) {
        view.onRetry();

        if (workUnit != null) {
            MxWorkUnitHandler.getInstance().execute(workUnit, new AppListWorkUnit.AppListParams(category, beginCount),
                    new MxWorkUnit.AppWorkUnitCallback<AppListWorkUnit.AppListResult>() {
                        @Override
                        public void onSuccess(AppListWorkUnit.AppListResult result) {
                            // showLoading and showEmpty both run before showApps; in
                            // AppCatDetailFragment each of them makes the recycler visible and
                            // hides the load/error panel.
                            view.showLoading();
                            view.showEmpty();
                            List<AppEntry> apps = result.getApps();
                            ((AppsView) view).showApps(apps);
                        }

                        @Override
                        public void onFail() {
                            // In AppCatDetailFragment hideLoading shows the load/error panel with
                            // the error-and-reload text.
                            view.hideLoading();
                        }
                    });
        }
    }

    /**
     * Only stored; the new category takes effect on the next load.
     */
    public void setCategory(String category) {
        this.category = category;
    }
}
