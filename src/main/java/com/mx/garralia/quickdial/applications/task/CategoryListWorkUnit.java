/*
 * Background task that asks AppRepoDelegate for the category names and reports them to its
 * callback. Any non-null list, even an empty one, is a success; null or an exception leads to
 * onFail.
 */
package com.mx.garralia.quickdial.applications.task;

import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;
import com.mx.garralia.workunit.MxWorkUnit;

import java.util.List;

public class CategoryListWorkUnit extends MxWorkUnit<CategoryListWorkUnit.CategoryListParams, CategoryListWorkUnit.CategoryListResult> {
    @Override
    protected void doWork(CategoryListParams workParams) {
        try {
            List<String> categories = AppRepoDelegate.getInstance().getCategoryNames();
            // Unlike AppListWorkUnit, an empty list passes this check.
            if (categories != null) {
                CategoryListResult result = new CategoryListResult(categories);
                getCallback().onSuccess(result);
            } else {
                getCallback().onFail();
            }
        } catch (Exception e) {
            getCallback().onFail();
        }
    }

    /**
     * Has no fields; it fills the parameter slot of the work unit's type arguments.
     */
    public static final class CategoryListParams implements WorkParams {
    }

    public static final class CategoryListResult implements WorkResult {
        public List<String> getCategories() {
            return categories;
        }

        private final List<String> categories;

        public CategoryListResult(List<String> categories) {
            this.categories = categories;
        }
    }
}
