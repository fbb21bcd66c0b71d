/*
 * Holds parallel lists of fragments and tab titles, plus an inner FragmentPagerAdapter that serves
 * pages from them by index. The adapter reads the lists of its enclosing instance, so both lists
 * must stay the same length and in the same order, or getItem and getPageTitle disagree or index
 * out of range.
 */
package com.mx.garralia.widget.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class MxViewPagerWithTabLayout {

	public class ViewPagerAdapter extends FragmentPagerAdapter {

		MxViewPagerWithTabLayout owner;

		@Override
		public Fragment getItem(int position) {
			LogUtils.warn("MxViewPagerWithTabLayout", "getItem position="+position);
			return (Fragment) owner.fragments.get(position);
		}

		@Override
		public int getCount() {
			LogUtils.warn("MxViewPagerWithTabLayout", "getCount");
			return owner.fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int pos) {
			return owner.titles.get(pos);
		}

		protected ViewPagerAdapter(FragmentManager fm) {
			super(fm);
			owner = MxViewPagerWithTabLayout.this;
		}

	}

	private List<Fragment> fragments = new ArrayList<>();

	private List<String> titles = new ArrayList<>();
}
