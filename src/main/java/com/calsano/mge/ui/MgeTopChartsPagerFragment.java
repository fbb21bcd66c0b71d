package com.calsano.mge.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsano.mge.R;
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
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mge_main, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new GameListLinearAdapter(getActivity(), getArguments().getString(ARG_URL), true));
        return view;
    }
}
