/*
 * Serves a fixed list of prebuilt page views to the pager, and each page view doubles as its own
 * key object.
 */
package com.mx.garralia.menu.main_menu_portrait;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class VerticalPagerAdapter extends PagerAdapter {

    private List<View> pages;

    public VerticalPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pageView = pages.get(position);
        // The page is attached as it is and returned, so isViewFromObject can match it by
        // identity.
        container.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return pageView;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v == obj;
    }

}
