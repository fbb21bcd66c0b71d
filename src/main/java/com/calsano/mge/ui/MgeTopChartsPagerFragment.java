/*
 * Shows one top-charts page. newInstance stores the chart URL in the fragment arguments, and
 * onCreateView builds the shared list page with a GameListLinearAdapter for that URL.
 */
package com.calsano.mge.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsano.mge.adapter.GameListLinearAdapter;

/**
 * One page of the top charts: the ranked list from the chart's URL.
 */
public class MgeTopChartsPagerFragment extends Fragment {
    private static final String ARG_URL = "url";

    public MgeTopChartsPagerFragment() {
    }

    public static MgeTopChartsPagerFragment newInstance(String url) {
        MgeTopChartsPagerFragment fragment = new MgeTopChartsPagerFragment();
        Bundle args = new Bundle();
        // Keeping the URL in the arguments rather than in a field lets it survive when the system
        // recreates the fragment through the empty constructor.
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return MgeCategoriesFragment.listPage(inflater, container,
                new GameListLinearAdapter(getActivity(), getArguments().getString(ARG_URL), true));
    }
}
