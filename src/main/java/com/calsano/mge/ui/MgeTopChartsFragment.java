/*
 * A top charts screen with three tabs, each a pager fragment loading its own list URL. onCreate
 * builds one URL per entry in mTops, creates the pager adapter on the child fragment manager and
 * adds the three pages in the same order as their tab titles. onCreateView then attaches that
 * adapter to the ViewPager and links the TabLayout, so onCreate must have run first. Entries of
 * mUrls are read by index, so the order of mTops fixes which list each tab shows.
 */
package com.calsano.mge.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.R;
import com.calsano.mge.adapter.TopChartsPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Use the {@link MgeTopChartsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MgeTopChartsFragment extends android.support.v4.app.Fragment {

    private TopChartsPagerAdapter mAdapter;
    /**
     * Index 0, 1 and 2 feed the new, online and local tabs in onCreate, so reordering this array
     * changes which list each tab loads.
     */
    private String[] mTops = {
            "newtop",
            "onlinetop",
            "consoletop"
    };

    private List<String> mUrls = new ArrayList<>();

    /**
     * For "onlinetop" this yields base URL + "pn=" + pn +
     * "&nav=onlinetop&page=1&offset=50&sdk=1.0.8"; it needs an attached activity, because
     * getActivity supplies the context.
     */
    private void GenerateUrls() {
        StringBuilder URLBuilder = new StringBuilder();
        // Clearing first keeps exactly three entries even if the fragment is created again.
        mUrls.clear();
        for (String type : mTops) {
            // One builder is reused, so it is reset before each URL.
            URLBuilder.setLength(0);
            URLBuilder.append(GameSettingsManager.getInstance().getBaseGameListUrl(getActivity()));
            URLBuilder.append("pn=");
            URLBuilder.append(GameSettingsManager.getPn(getActivity()));
            URLBuilder.append("&nav=" + type);
            URLBuilder.append("&page=1&offset=50");
            URLBuilder.append("&sdk=1.0.8");
            mUrls.add(URLBuilder.toString());
        }
    }

    /**
     * An empty public constructor lets the system re-create the fragment; newInstance only wraps
     * it.
     */
    public MgeTopChartsFragment() {
    }

    public static MgeTopChartsFragment newInstance() {
        MgeTopChartsFragment fragment = new MgeTopChartsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GenerateUrls();

        // The pages are nested inside this fragment, so they are managed by its child fragment
        // manager.
        FragmentManager manager = getChildFragmentManager();

        mAdapter = new TopChartsPagerAdapter(manager);
        mAdapter.addFragment(MgeTopChartsPagerFragment.newInstance(mUrls.get(0)), getString(R.string.mge_top_charts_pager_tab_new));
        mAdapter.addFragment(MgeTopChartsPagerFragment.newInstance(mUrls.get(1)), getString(R.string.mge_top_charts_pager_tab_online));
        mAdapter.addFragment(MgeTopChartsPagerFragment.newInstance(mUrls.get(2)), getString(R.string.mge_top_charts_pager_tab_local));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mge_top_charts, container, false);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);

        // The adapter comes from onCreate, so a recreated view reuses the same adapter and its
        // pages.
        viewPager.setAdapter(mAdapter);

        // The tabs take their titles from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }
}
