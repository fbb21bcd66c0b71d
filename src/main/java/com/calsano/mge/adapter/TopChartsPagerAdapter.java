/*
 * Supplies a ViewPager with fragments and tab titles registered in order by addFragment. The two
 * lists share indexes, so page N's fragment and title both sit at position N. getCount just reads
 * the list size, so a page added later changes the count without notifying the pager.
 */
package com.calsano.mge.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the top charts, one per chart, each with its tab title.
 */
public class TopChartsPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public TopChartsPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Fragment and title are appended together so the two lists always stay the same length.
     */
    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
