/*
 * Singleton that links a list of GuideItem to a ViewPager and a TabbarImpl. Items are added first.
 * bind then adds one tab per item, sets an adapter that builds page views on demand from the same
 * list, and selects page 0. Tab clicks go through selectPage, which moves the pager and the tab
 * highlight together. Swipes come back through the page-change listener, which updates the tab and
 * currentIndex. reset drops the list, the views and the singleton, so the next getInstance starts
 * empty.
 */
package com.mx.garralia.guide;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class GuidePageController {
	private static GuidePageController instance = null;
	/**
	 * Pages are built by each item's createView when the pager instantiates them and removed from
	 * the container when destroyed; the view itself is the key object, hence the identity check in
	 * isViewFromObject.
	 */
	PagerAdapter adapter = new PagerAdapter() {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			FrameLayout guideItem = items.get(position).createView();
			container.addView(guideItem);
			return guideItem;
		}
	};

	public static GuidePageController getInstance() {
		if (instance == null) {
			instance = new GuidePageController();
			// The list is created only here, so it exists from getInstance until reset.
			instance.items = new ArrayList<GuideItem>();
		}
		return instance;
	}

	private List<GuideItem> items = null;

	public void addItem(GuideItem item) {
		items.add(item);
	}

	public void clearItems() {
		items.clear();
	}

	private PagerAdapter getAdapter() {
		return adapter;
	}

	private void bindPager(ViewPager pager) {
		pager.setAdapter(GuidePageController.getInstance().getAdapter());
	}

	private TabbarImpl tabbar;

	private void addTabs(LinearLayout tabbar) {
		for (int i = 0; i < items.size(); i++) {
			final TabIndicator tab = items.get(i).createTab(this.tabbar.getContext());
			View t = tab.getView();
			// The tab's position is stored as its tag, so the shared click handler can cast it
			// back to Integer and select that page.
			t.setTag(i);
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GuidePageController.this.selectPage((Integer) v.getTag());
				}
			});
			this.tabbar.addTab(tab);
		}
	}

	private ViewPager viewPager;

	public void selectPage(int index) {
		// Both fields are set only by bind, so any selectPage before bind throws.
		if (viewPager == null || tabbar == null) {
			throw new IllegalArgumentException("please use bindEvent method first.");
		}
		// Indexes at or above the item count are clamped to the last page. For example, with 4
		// items, 7 becomes 3.
		if (index >= items.size()) {
			index = items.size() - 1;
		}
		viewPager.setCurrentItem(index);
		tabbar.selectTab(index);
		this.currentIndex = index;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void reset() {
		items.clear();
		// After reset any held reference to this object has no list; callers must go through
		// getInstance again to get a fresh controller.
		items = null;
		viewPager = null;
		tabbar = null;
		instance = null;
	}

	private int currentIndex = 0;
	private boolean bound = false;

	public void bind(ViewPager pager, TabbarImpl tabbar) {
		viewPager = pager;
		this.tabbar = tabbar;
		// Tabs must exist before selectPage(0) highlights one, and the adapter must be set before
		// setCurrentItem, hence this order.
		addTabs(tabbar);
		bindPager(pager);
		selectPage(0);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				// The pager has already moved, so only the tab highlight and index are updated
				// here instead of going through selectPage.
				GuidePageController.this.tabbar.selectTab(index);
				currentIndex = index;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
}
