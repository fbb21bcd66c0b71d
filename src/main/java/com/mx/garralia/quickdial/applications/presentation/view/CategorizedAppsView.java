/*
 * Screen contract for drawing apps grouped by category name, each key mapping to its entries, plus
 * the shared load callbacks.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import com.mx.garralia.quickdial.applications.AppEntry;

import java.util.List;
import java.util.Map;

public interface CategorizedAppsView extends LoadDataView {
    //为成功加载到的数据画页面
    void showCategorizedApps(Map<String, List<AppEntry>> categories);
}
