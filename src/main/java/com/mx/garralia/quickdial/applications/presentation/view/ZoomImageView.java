/*
 * Image view that shrinks while touched, then restores its size on release and fires its click
 * listener itself. On API 11 and newer, onTouchEvent does not call the superclass, so clicks come
 * only from the listener stored by setOnClickListener. On older APIs touch goes to the platform as
 * usual, with no scaling. The pressed flag pairs each down with the next up or cancel.
 */
package com.mx.garralia.quickdial.applications.presentation.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.mx.brisarex.log.LogUtils;

/**
 * 点击缩小的imageview
 *
 */
public class ZoomImageView extends ImageView{

	private static final String TAG="ZoomImageView";
	
	/**
	 * Scale applied on press; defaults to 0.9 on API 11 and newer, and setScaleRatio overrides it.
	 */
	private float scaleRatio ;
	
	private View.OnClickListener clickListener;
	
	/**
	 * True between a handled ACTION_DOWN and the next ACTION_UP or ACTION_CANCEL; a repeated down
	 * while pressed does not rescale.
	 */
	private boolean pressed = false;
	
	public void setScaleRatio(float scaleRatio){
		this.scaleRatio = scaleRatio;
	}
	
	public ZoomImageView(final Context context,final AttributeSet attrs){
		this(context,attrs,0);
	}
	
	public ZoomImageView(final Context context){
		this(context,null);
	}
	
	public ZoomImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
        super(context, attrs, defStyle);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	scaleRatio = 0.9f;
        }
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		
		return super.dispatchTouchEvent(event);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event){
		boolean result = false;
	   	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	   		result = super.onTouchEvent(event) ;
	   	}else{
	   		LogUtils.warn(TAG,event.getAction()+"");
	   		
	   		switch(event.getAction()){
	   		case MotionEvent.ACTION_DOWN:
	    		if(!pressed){
	    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	    		setScaleX(scaleRatio);
	    	    		setScaleY(scaleRatio);
	    			}
	    			
	    			pressed = true;
	    		}
	    		
		    		break;
		    	// Release restores full size and calls the stored listener; cancel restores the
		    	// size without a click.
		    	case MotionEvent.ACTION_UP:
		    		if(pressed){
		    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    	    		setScaleX(1);
		    	    		setScaleY(1);
		    	    		
		    	    		if(clickListener != null){
		    	    			clickListener.onClick(this);
		    	    		}
		    	    		
			    		}
		    			
		    			pressed = false;
		    		}
		    		
		    		break;
		    	case MotionEvent.ACTION_CANCEL:
		    		if(pressed){
		    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    	    		setScaleX(1);
		    	    		setScaleY(1);
		    	    		
			    		}
		    			
		    			pressed = false;
		    		}
		    		
		    		break;
	    		default:
					break;
	   		}
	    	
	   		// Returning pressed claims the gesture after a down, so later events of that gesture
	   		// reach this view; after up or cancel it returns false.
	   		result = pressed;
	   	}
		
		return result;
	}
	
	@Override
	public void setOnClickListener (OnClickListener listener){
		super.setOnClickListener(listener);
		// Kept here because onTouchEvent invokes it directly on API 11 and newer.
		clickListener = listener;
	}

}
