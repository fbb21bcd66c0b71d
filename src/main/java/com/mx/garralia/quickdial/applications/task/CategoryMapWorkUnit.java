/*
 * Background task that fetches the whole category-to-apps map from AppRepoDelegate and reports it
 * to the callback. A null or empty map, or any exception, counts as failure. It extends the raw
 * MxWorkUnit type, so doWork takes plain WorkParams and the compiler does not check the parameter
 * or result types. Every callback call is skipped when no callback is set.
 */
package com.mx.garralia.quickdial.applications.task;

import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;
import com.mx.garralia.workunit.MxWorkUnit;

import java.util.List;
import java.util.Map;

public class CategoryMapWorkUnit extends MxWorkUnit {
    @Override
    protected void doWork(WorkParams workParams) {
        try {
            Map<String, List<AppEntry>> map = AppRepoDelegate.getInstance().getCategoryMap();
            // A map with no categories fails here, just like a null one.
            if (map != null && map.size() > 0) {
                CategoryMapResult result = new CategoryMapResult();
                result.setCategoryMap(map);
                if (getCallback() != null) {
                    getCallback().onSuccess(result);
                }
            } else {
                if (getCallback() != null) {
                    getCallback().onFail();
                }
            }
        } catch (Exception e) {
            // Also reached when onSuccess itself throws.
            if (getCallback() != null) {
                getCallback().onFail();
            }
        }
    }

    public static final class CategoryMapResult implements WorkResult {
        private Map<String, List<AppEntry>> categoryMap;

        public Map<String, List<AppEntry>> getCategoryMap() {
            return categoryMap;
        }

        public void setCategoryMap(Map<String, List<AppEntry>> categoryMap) {
            this.categoryMap = categoryMap;
        }
    }

    /**
     * Empty parameters object that CategoryMapPresenter passes with each request.
     */
    public static final class CategoryMapParams implements WorkParams {
    }
}
