/*
 * Loads the whole category-to-apps map through CategoryMapWorkUnit and passes it to the view,
 * which must implement CategorizedAppsView, while a copy is kept in an AppCache built on a
 * background thread. loadFromCache reads the cache's changes on AsyncExecutor and delivers them on
 * the UI thread, but only when the view also implements CategoryMapListener. refreshCache calls
 * refresh on the cache in the background. Both cache methods do nothing until a successful load
 * has created mapCache.
 */
package com.mx.garralia.quickdial.applications.presentation.presenter;

import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.repo.AppRepoUtils.AppCache;
import com.mx.garralia.quickdial.applications.presentation.view.CategorizedAppsView;
import com.mx.garralia.quickdial.applications.presentation.view.LoadDataView;
import com.mx.garralia.quickdial.applications.task.CategoryMapWorkUnit;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.workunit.MxWorkUnit;
import com.mx.garralia.workunit.MxWorkUnitHandler;
import com.mx.brisarex.async.AsyncExecutor;

import java.util.List;
import java.util.Map;

public class CategoryMapPresenter {
    private LoadDataView view;
    /**
     * Set only when the view implements CategoryMapListener; otherwise it stays null and
     * loadFromCache delivers nothing.
     */
    private CategoryMapListener listener;
    /**
     * Created by the first updateCache and reused afterwards; it is read and written only inside
     * AsyncExecutor tasks.
     */
    private AppCache mapCache;
    private MxWorkUnit workUnit;

    public CategoryMapPresenter(LoadDataView view) {
        this.view = view;
        if (this.view instanceof CategoryMapListener) {
            listener = (CategoryMapListener) this.view;
        }
        this.workUnit = new CategoryMapWorkUnit();
    }

    public void loadFromCache() {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (mapCache != null && listener != null) {
                    // When getChanges returns null, nothing is posted to the UI thread.
                    final Map<String, List<AppEntry>> map = mapCache.getChanges();
                    if (map != null) {
                        // Delivery moves back to the UI thread because the listener updates views.
                        ActivityUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onMapLoaded(map);
                            }
                        });
                    }
                }
            }
        });
    }

    public void refreshCache() {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (mapCache != null) {
                    mapCache.refresh();
                }
            }
        });
    }

    public void load() {
        // Before the request, showContent calls view.showEmpty and showLoading calls view.onRetry.
        showContent();
        showLoading();
        MxWorkUnitHandler.getInstance().execute(workUnit, new CategoryMapWorkUnit.CategoryMapParams(),
                new MxWorkUnit.AppWorkUnitCallback<CategoryMapWorkUnit.CategoryMapResult>() {
                    @Override
                    public void onSuccess(CategoryMapWorkUnit.CategoryMapResult result) {
                        hideLoading();
                        showContent();
                        // The cache update is only queued here. The view receives the same map
                        // right away, without waiting for the cache.
                        updateCache(result.getCategoryMap());
                        ((CategorizedAppsView) view).showCategorizedApps(result.getCategoryMap());
                    }

                    @Override
                    public void onFail() {
                        hideLoading();
                        showError();
                    }
                });
    }

    private void updateCache(final Map<String, List<AppEntry>> categoryMap) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The first success builds the cache from the map; later successes replace its
                // contents through setApps.
                if (mapCache == null) {
                    mapCache = new AppCache(categoryMap);
                } else {
                    mapCache.setApps(categoryMap);
                }
            }
        });
    }

    /**
     * Each helper forwards to one LoadDataView method: showError to hideLoading, showContent to
     * showEmpty, showLoading to onRetry, hideLoading to showLoading.
     */
    private void showError() {
        view.hideLoading();
    }

    private void showContent() {
        view.showEmpty();
    }

    private void showLoading() {
        view.onRetry();
    }

    private void hideLoading() {
        view.showLoading();
    }

    /**
     * Receives cached map changes from loadFromCache, always on the UI thread.
     */
    public interface CategoryMapListener {
        void onMapLoaded(Map<String, List<AppEntry>> categoryMap);
    }
}
