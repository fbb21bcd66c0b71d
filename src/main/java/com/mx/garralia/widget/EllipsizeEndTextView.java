/*
 * Keeps the full text in text and sets the shown text in onDraw. When ellipsize is END it shows
 * ScreenUtils' ellipsized version, otherwise the full text. dirty marks the shown text as current;
 * setEllipsizeText and an orientation change clear it so the next draw recomputes.
 */
package com.mx.garralia.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

/**
 * 自定义文字省略号在尾部的textview
 * */
@SuppressLint("AppCompatCustomView")
public class EllipsizeEndTextView extends TextView {

	private final String TAG="EllipsizeEndTextView";
	String text="";
	/**
	 * Only the three-argument constructor sets this. The other constructors leave -1, so their
	 * first configuration change counts as an orientation change.
	 */
	int orientation=-1;
	boolean dirty=false;
	
	public EllipsizeEndTextView(Context context) {
		super(context);
	}
	
	public EllipsizeEndTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizeEndTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		orientation=context.getResources().getConfiguration().orientation;
	}
	
	/**
	 * 设置省略号显示文本
	 * */
	public void setEllipsizeText(CharSequence text){
		if (text==null)
			this.text="";
		else
			this.text=text.toString();
		dirty=false;
		invalidate();
	}
	
	/**
	 * 设置省略号显示文本
	 * */
	public void setEllipsizeText(int resId){
		this.text=getContext().getResources().getString(resId);
		dirty=false;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// setText inside onDraw causes another draw, and dirty keeps that from looping.
		if (!dirty){
			if(getEllipsize() == TextUtils.TruncateAt.END){
				setText(ScreenUtils.ellipsize(text, this));
			}else{
				setText(text);
			}
			LogUtils.info(TAG, "onDraw");
			dirty=true;
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation!=orientation){
			orientation=newConfig.orientation;
			dirty=false;
			// Restoring the full text lets the next onDraw ellipsize again for the new width.
			setText(text);
		}
	}

}
