/*
 * Background task that fetches one category's apps in hot or latest order from AppRepoDelegate and
 * reports the outcome to its callback. A non-empty list goes to onSuccess wrapped in
 * AppListResult. An unknown sort type, a null or empty list, or any exception leads to onFail.
 */
package com.mx.garralia.quickdial.applications.task;

import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;
import com.mx.garralia.workunit.MxWorkUnit;

import java.util.List;

public class AppListWorkUnit extends MxWorkUnit<AppListWorkUnit.AppListParams, AppListWorkUnit.AppListResult> {
    /**
     * Sort type values carried in AppListParams; AppListPresenter keeps its current mode as one of
     * these.
     */
    public static final int SORT_BY_HOT = 1;
    public static final int SORT_BY_LATEST = 2;

    @Override
    protected void doWork(AppListParams workParams) {
        List<AppEntry> apps = null;
        try {
            if (workParams.getSortType() == SORT_BY_HOT) {
                apps = AppRepoDelegate.getInstance().getHotApps(workParams.getCategory());
            } else if (workParams.getSortType() == SORT_BY_LATEST) {
                apps = AppRepoDelegate.getInstance().getLatestApps(workParams.getCategory());
            }

            // An empty list is treated as a failure, not as an empty success.
            if (apps != null && apps.size() > 0) {
                getCallback().onSuccess(new AppListResult(apps));
            } else {
                getCallback().onFail();
            }
        } catch (Exception e) {
            getCallback().onFail();
        }
    }

    public static final class AppListResult implements WorkResult {
        public List<AppEntry> getApps() {
            return apps;
        }

        private final List<AppEntry> apps;

        public AppListResult(List<AppEntry> apps) {
            this.apps = apps;
        }
    }

    public static final class AppListParams implements WorkParams {
        public int getSortType() {
            return sortType;
        }

        public String getCategory() {
            return category;
        }

        /**
         * These defaults are always overwritten by the only constructor.
         */
        private int sortType = SORT_BY_HOT;
        private String category = null;

        public AppListParams(String category, int sortType) {
            this.sortType = sortType;
            this.category = category;
        }
    }
}
