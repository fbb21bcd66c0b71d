/*
 * Screen contract for drawing loaded category names, plus the shared load callbacks.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import java.util.List;

public interface CategoriesView extends LoadDataView {
    void showCategories(List<String> categories);
}
