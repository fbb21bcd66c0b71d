/*
 * Shows the categories list by inflating the shared list layout with a
 * GameCategoriesLinearAdapter. listPage is package-level, so MgeTopChartsPagerFragment builds its
 * ranked pages the same way with a different adapter.
 */
package com.calsano.mge.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsano.mge.R;
import com.calsano.mge.adapter.GameCategoriesLinearAdapter;

/**
 * Categories tab: the banner pager and one row per category.
 */
public class MgeCategoriesFragment extends Fragment {

    public MgeCategoriesFragment() {
    }

    public static MgeCategoriesFragment newInstance() {
        return new MgeCategoriesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new adapter is created on every view creation, with the hosting activity as its
        // context.
        return listPage(inflater, container, new GameCategoriesLinearAdapter(getActivity()));
    }

    /** A game centre list page (fragment_mge_main) showing the adapter's rows. */
    static View listPage(LayoutInflater inflater, ViewGroup container, RecyclerView.Adapter adapter) {
        View view = inflater.inflate(R.layout.fragment_mge_main, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // With fixed size off, changes in the adapter's content can re-measure the RecyclerView
        // itself, not only its rows.
        recyclerView.setHasFixedSize(false);
        // WrapContentLinearLayoutManager turns on auto-measure so the list sizes itself to its
        // rows.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        return view;
    }
}
