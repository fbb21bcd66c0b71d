/*
 * Home-page search bar view that inflates its layout into itself and wires two actions. Tapping
 * the left search area finds the fragment in the activity's content container, toggles its quick
 * dial if it is the main fragment, and logs analytics events either way. The QR button starts the
 * QR scanning activity. getXOfSearchIcon reports the icon's on-screen x position.
 */
package com.mx.garralia.homepage.hometop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.main.MainFragment;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics.event.UeipAnalytics;

public class MxHomeSearchPanel extends FrameLayout{
	private final String tag="MxHomeSearchPanel";
	private ImageView searchIcon=null;
	public MxHomeSearchPanel(Context context) {
		super(context);
		initViews();
	}

	public MxHomeSearchPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}	
	
	public MxHomeSearchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews(){
		// Inflating with this as the root attaches the layout as the panel's children and returns
		// the panel, so the lookups below search inside it.
		View panelView=View.inflate(getContext(), R.layout.qh_search_panel_layout, this);
		View layout = panelView.findViewById(R.id.home_left_search_layout);
		layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The cast requires the panel's context to be a FragmentActivity; any other
				// context throws ClassCastException on tap.
				Fragment current=((FragmentActivity)getContext()).
					getSupportFragmentManager().findFragmentById(android.R.id.content);
				if (current instanceof MainFragment){
					MainFragment instance = MainFragment.class.cast(current);
					instance.toggleQuickDial();
				}
				// Both analytics events are sent whether or not the current fragment is the main
				// fragment.
				FlurryAnalytics.logEvent("home_address_panel");
				UeipAnalytics.getInstance().sendSimpleEvent("\u4e3b\u9875\u641c\u7d22\u680f");
			}
			
		});
		ImageButton openQr = (ImageButton)panelView.findViewById(R.id.open_qr);
		openQr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openQrScanner();
			}
		});
		searchIcon = (ImageView)panelView.findViewById(R.id.home_search_icon);
	}

	private void openQrScanner(){
		final Intent intent = new Intent();
		intent.setClass( getContext() , MxQRCodeScanActivity.class );
		// With FLAG_ACTIVITY_CLEAR_TOP, when a scanner instance is already in the task, the
		// activities above it are cleared instead of a new scanner being stacked on top.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		getContext().startActivity( intent );
	}
	

	/**
	 * Returns the left edge of the search icon in screen coordinates, e.g. 48 when the icon starts
	 * 48 px from the screen's left edge.
	 */
	public int getXOfSearchIcon(){
		int[] position = new int[2];
		this.searchIcon.getLocationOnScreen(position);
		return position[0];
	}
}
