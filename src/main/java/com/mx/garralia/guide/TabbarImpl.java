/*
 * Horizontal bar that holds TabIndicators in the order they are added. selectTab marks the tab at
 * the given index as selected and every other tab as unselected. GuidePageController adds the tabs
 * and calls selectTab on tab clicks and pager swipes.
 */
package com.mx.garralia.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TabbarImpl extends LinearLayout {
	private List<TabIndicator> tabs;

	public TabbarImpl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public TabbarImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public TabbarImpl(Context context) {
		super(context);
		setup();
	}

	private void setup() {
		// Every constructor runs setup, so the list exists before any tab is added.
		tabs = new ArrayList<TabIndicator>();
		setOrientation(HORIZONTAL);
	}

	public void addTab(TabIndicator tab) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1);
		// Every tab gets the same weight, replacing the 1 passed to the constructor, so the bar's
		// width is split evenly among the tabs.
		params.weight = 2;
		params.gravity = Gravity.CENTER;
		tabs.add(tab);
		addView(tab.getView(), params);
	}

	public void selectTab(int index) {
		for (int i = 0; i < tabs.size(); i++) {
			TabIndicator tab = tabs.get(i);
			// An index outside the list, such as -1, matches no tab, so every tab is deselected.
			if (i == index) {
				tab.select();
			} else {
				tab.deselect();
			}
		}
	}
}
