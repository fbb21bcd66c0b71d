/*
 * ViewPager that can freeze user paging and can slow down its programmatic page scrolls. While
 * lockScroll is set, both touch hooks return false, so the pager neither intercepts nor consumes
 * gestures. startSmoothScroll and stopSmoothScroll use reflection to swap the superclass's private
 * mScroller between a SpeedScroller that stretches durations and a plain Scroller. The
 * smoothScrolling flag makes each swap happen once per change of state.
 */
package com.mx.garralia.widget.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.reflect.Reflect;

public class MxViewPager extends ViewPager {

	private boolean smoothScrolling = false;

	private static final String TAG = "MxViewPager";

	public MxViewPager(Context context) {
		super(context);
	}

	public MxViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);  
	}  

	/**
	 * lockScroll时不拦截触摸事件，外部不能进行滚动
	 */
	@Override 
	public boolean onInterceptTouchEvent(MotionEvent ev){
		return lockScroll ? false : super.onInterceptTouchEvent(ev);
	}

	public void startSmoothScroll(){
		if (smoothScrolling)
			return;
		try{
			Reflect r = Reflect.wrap(this);
			// Reads the superclass's own interpolator so that the replacement scroller keeps the
			// same easing curve.
			Interpolator sInterpolator = (Interpolator) r
					.getField("sInterpolator");
			SpeedScroller s = new SpeedScroller(this.getContext(), sInterpolator);
			// Every requested duration is multiplied by 4, so a 250 ms page settle becomes 1000
			// ms.
			s.setScrollFactor(4);
			r.setField("mScroller", s);
			// The flag is set only after setField succeeds; on a reflection failure it stays
			// false, so a later call tries again.
			smoothScrolling = true;
			LogUtils.warn(TAG, "startSmoothScroll");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void stopSmoothScroll(){
		if(!smoothScrolling)
			return;
		try{
			Reflect r = Reflect.wrap(this);
			Interpolator sInterpolator = (Interpolator) r
					.getField("sInterpolator");
			Scroller s = new Scroller(this.getContext(), sInterpolator);
			r.setField("mScroller", s);
			smoothScrolling = false;
			LogUtils.warn(TAG, "stopSmoothScroll");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public class SpeedScroller extends Scroller{

		private double scrollFactor = 1;

		public SpeedScroller(Context context, Interpolator interpolator){
			super(context, interpolator);
		}

		public void setScrollFactor(double scrollFactor){
			this.scrollFactor = scrollFactor;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration){
			// The scaled value is truncated toward zero; with the default factor of 1 the duration
			// passes through unchanged.
			super.startScroll(startX, startY, dx, dy, (int) (duration*scrollFactor));
		}
	}

	public boolean lockScroll;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return lockScroll ? false: super.onTouchEvent(ev);
	}

	public void setLockScroll(boolean lockScroll) {
		// The hideNews setting forces the lock on whatever the argument is, so passing false
		// unlocks only while that setting is off.
		this.lockScroll = BrowserSettings.getInstance().hideNews||lockScroll;
	}

}
