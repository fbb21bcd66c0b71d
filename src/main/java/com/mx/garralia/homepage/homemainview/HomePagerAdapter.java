/*
 * Supplies a fixed list of prebuilt views to a ViewPager: a page is added to the pager when
 * requested and removed when destroyed, and the view itself serves as the page key, so no page
 * state is saved or restored.
 */
package com.mx.garralia.homepage.homemainview;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class HomePagerAdapter extends PagerAdapter{
    private final String TAG = "HomePagerAdapter";

    private List<View> pages;


    /**
     * Keeps the caller's list by reference, and getCount and the page lookups read it directly.
     */
    public HomePagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager)container).addView(pages.get(position), 0);
        // Returning the view as the key is what lets isViewFromObject match pages by identity.
        return pages.get(position);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView(pages.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public void startUpdate(View container) {
    }

    @Override
    public void finishUpdate(View container) {
    }

}
