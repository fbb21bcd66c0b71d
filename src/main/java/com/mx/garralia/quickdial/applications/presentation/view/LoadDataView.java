/*
 * Shared callback contract for screens that load app data: loading, error, empty and retry states,
 * plus item clicks tagged with the show type and which icon was hit.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import android.widget.ImageView;

import com.mx.garralia.quickdial.applications.AppEntry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface LoadDataView {
    /**
     * The values are distinct bits (1 and 2), passed as showType to the adapters and handed back
     * through onItemClick.
     */
    int APPS_BROWSER = 1;
    int APPS_SHORTCUT = 1 << 1;

    @Retention(RetentionPolicy.SOURCE)
    @interface SHOW_TYPE {}

    //显示加载中
    void showLoading();
    //关闭加载中
    void hideLoading();
    //显示加载异常
    void showError(String errorMessage);
    //显示加载为空
    void showEmpty();

    enum ClickType{
        CLICK_APP_ICON, CLICK_SUBSCRIBE_ICON;
    }
    //给数据加载正常时所设置的事件
    void onItemClick(ImageView icon, AppEntry app, @SHOW_TYPE int showType, ClickType clickType);

    //给加载失败时的retry按钮设置事件
    void onRetry();

}
