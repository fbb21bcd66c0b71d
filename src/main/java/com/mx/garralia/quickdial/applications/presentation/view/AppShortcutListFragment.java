/*
 * Shows the launcher shortcut page as a vertical list of category cards fed by a
 * CategoryMapPresenter. The presenter is made once in onCreate. onCreateView sets up a fresh
 * CategoryAdapter before starting a load, so the adapter exists by the time showCategorizedApps
 * hands it the map. The loading, empty, error and click callbacks are empty, so this view reacts
 * only to loaded data.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.presentation.presenter.CategoryMapPresenter;
import com.mx.garralia.quickdial.applications.presentation.view.adapter.CategoryAdapter;
import com.mx.garralia.widget.WrapContentLinearLayoutManager;
import com.mx.brisarex.log.LogUtils;

import java.util.List;
import java.util.Map;

public class AppShortcutListFragment extends BaseFragment implements CategorizedAppsView {
    private static final String TAG = "AppShortcutListFragment";
    private CategoryAdapter adapter;
    private CategoryMapPresenter presenter;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView, so a recreated view reuses the same presenter.
        presenter = new CategoryMapPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.app_shortcut_layout, container, false);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        adapter = new CategoryAdapter();
        recyclerView.setAdapter(adapter);
        // Each newly created view starts a fresh load.
        presenter.load();
        return recyclerView;
    }

    @Override
    public void showCategorizedApps(Map<String, List<AppEntry>> data) {
        LogUtils.warn(TAG, "showPreviewData:" + data.size());
        LogUtils.warn(TAG, "current thread = " + Thread.currentThread().getName());
        // The whole category map replaces the adapter's content.
        adapter.setCategories(data);
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showEmpty() {

    }

    @Override
    public void showError(String message) {

    }

    @Override
    public void onItemClick(ImageView ivAction, AppEntry app, int position, LoadDataView.ClickType clickType) {
        // Do nothing
    }
}
