/*
 * A frame view whose three constructors each inflate the browser_tip1 layout and add it as a
 * child, exposing its info text, OK button and close button as public fields for callers to set
 * text and listeners on.
 */
package com.mx.garralia.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;

public class BrowserTip extends FrameLayout {
	public TextView okButton;
	public View closeButton;
	public TextView infoText;

	public BrowserTip(Context context) {
		super(context);
		inflateLayout();
	}

	public BrowserTip(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();
	}

	public BrowserTip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout();
	}

	private void inflateLayout() {
	    // A null parent returns the layout's root detached, and the cast throws if that root is
	    // not a LinearLayout.
	    LinearLayout view = (LinearLayout)View.inflate(getContext(), R.layout.browser_tip1, null);
	    setupUI(view);
	}
	
	private void setupUI(View v) {
		this.infoText = (TextView)v.findViewById(R.id.browser_tip_info);
		this.okButton = (TextView)v.findViewById(R.id.browser_tip_ok);
		// The close button is looked up as a plain View, so the layout may use any view type for
		// it.
		this.closeButton = v.findViewById(R.id.browser_tip_close);		
		addView(v);
	}
}
