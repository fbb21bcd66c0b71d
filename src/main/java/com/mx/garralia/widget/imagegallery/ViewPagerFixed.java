/*
 * A ViewPager whose swiping can be switched off. When locked, it claims every touch for itself and
 * then ignores it, so neither the pager nor its page views react to the gesture. When unlocked it
 * behaves as a normal ViewPager, except that an IllegalArgumentException from ViewPager's touch
 * handling is printed and the event is reported as not handled.
 */
package com.mx.garralia.widget.imagegallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerFixed extends ViewPager {
    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //是否禁止滚动
    private boolean lockScroll = false;
    
    public void setLockScroll(boolean lock){
        this.lockScroll = lock;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When locked, the event goes unhandled and no scrolling happens.
        if (lockScroll == false) {
            try {
                return super.onTouchEvent(ev);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean b = false;
        if (this.lockScroll) {
            // Intercepting every event while locked keeps child views, such as the zoomable photo,
            // from receiving the gesture at all.
            return true;
        }else{
            try{
                b = super.onInterceptTouchEvent(ev);
            }catch(IllegalArgumentException ex){
                ex.printStackTrace();
            }
        }
        return b;
    }
}
