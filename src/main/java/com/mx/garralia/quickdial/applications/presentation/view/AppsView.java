/*
 * Screen contract that adds drawing a flat list of loaded app entries to the shared load
 * callbacks.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import com.mx.garralia.quickdial.applications.AppEntry;

import java.util.List;

public interface AppsView extends LoadDataView{
    //为成功加载到的数据画页面
    void showApps(List<AppEntry> apps);
}
