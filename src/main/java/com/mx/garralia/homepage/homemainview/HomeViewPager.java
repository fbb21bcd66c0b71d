/*
 * Pager whose swiping can be switched off: while pagingEnabled is false it neither intercepts nor
 * handles touches, and both methods return false, so events stay with children or go to parents.
 */
package com.mx.garralia.homepage.homemainview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mx.garralia.widget.viewpager.MxViewPager;

public class HomeViewPager extends MxViewPager {

	private boolean pagingEnabled = true;

	public HomeViewPager(Context context) {
		super(context);
	}

	public HomeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnable(boolean enable) {
		pagingEnabled = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}

}
