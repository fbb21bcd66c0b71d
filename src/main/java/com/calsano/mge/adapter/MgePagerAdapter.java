package com.calsano.mge.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the game centre: each tab has a fragment, a title and an icon.
 */
public class MgePagerAdapter extends TopChartsPagerAdapter {
    private final List<Integer> mIcons = new ArrayList<>();

    public MgePagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title, int icon) {
        addFragment(fragment, title);
        mIcons.add(icon);
    }

    public int getIcon(int position) {
        return mIcons.get(position);
    }

    public Fragment getFragment(int position) {
        return getItem(position);
    }
}
