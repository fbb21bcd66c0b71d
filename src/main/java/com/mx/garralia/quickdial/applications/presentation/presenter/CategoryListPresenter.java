/*
 * Loads category names for a CategoriesView by running CategoryListWorkUnit. Before each request
 * it calls showEmpty and then onRetry; success passes the list to showCategories, and failure
 * calls showLoading and then showError with a null message.
 */
package com.mx.garralia.quickdial.applications.presentation.presenter;

import com.mx.garralia.quickdial.applications.presentation.view.CategoriesView;
import com.mx.garralia.quickdial.applications.task.CategoryListWorkUnit;
import com.mx.garralia.workunit.MxWorkUnit;
import com.mx.garralia.workunit.MxWorkUnitHandler;

public class CategoryListPresenter {
    /**
     * One work unit per presenter, reused by every loadCategories call.
     */
    private MxWorkUnit workUnit = new CategoryListWorkUnit();

    public CategoryListPresenter(CategoriesView view) {
        this.view = view;
    }

    private CategoriesView view;

    public void loadCategories() {
        view.showEmpty();
        view.onRetry();
        MxWorkUnitHandler.getInstance().execute(workUnit, new CategoryListWorkUnit.CategoryListParams(),
                new MxWorkUnit.AppWorkUnitCallback<CategoryListWorkUnit.CategoryListResult>() {
                    @Override
                    public void onSuccess(CategoryListWorkUnit.CategoryListResult result) {
                        view.showCategories(result.getCategories());
                    }

                    @Override
                    public void onFail() {
                        view.showLoading();
                        view.showError(null);
                    }
                });
    }
}
