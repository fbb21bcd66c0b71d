/*
 * Builds a bottom toolbar for a web page with previous, back, close, home, menu and multi-window
 * controls. Each tap is forwarded to one ToolbarListener and logged as an analytics event, and
 * nothing happens until setToolbarListener is called. While attached to a window, the toolbar is
 * registered on the event bus: page-count events set the multi-window badge, and traceless events
 * restyle it. updateButtons asks the listener for canGoBack and canGoForward when called, and sets
 * the back/close and previous states from the answers.
 */
package com.mx.garralia.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.event.MultiPageEvent;
import com.mx.garralia.event.TracelessEvent;
import com.mx.garralia.main.HomeGuideHelper;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.MxMultiWindowButton;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

public class WebToolbar extends LinearLayout {
    ImageView preButton;
    ImageView backButton;
    ImageView homeButton;
    ImageView menuButton;
    ImageView closeButton;
    private MxMultiWindowButton multiWindowButton;

	private ToolbarListener toolbarListener;
	private String logTag = "WebToolbar";
	public WebToolbar(Context context) {
		super(context);
		initViews();
	}
	
	public WebToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public WebToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	public ImageView getMenu(){
		return menuButton;
	}
	
	public ImageView getHomeView(){
		return homeButton;
	}
	
	private void initViews(){
		// Inflates with this toolbar as the attached root, so toolView is this same view and all
		// lookups search the inflated children.
		View toolView = inflate(getContext(), R.layout.web_toolbar, this);
		
		closeButton = (ImageView) toolView.findViewById(R.id.max_home_close);
		preButton = (ImageView) toolView.findViewById(R.id.max_home_pre);
		backButton = (ImageView) toolView.findViewById(R.id.max_home_back);
		homeButton = (ImageView) toolView.findViewById(R.id.max_home);
		menuButton = (ImageView) toolView.findViewById(R.id.max_home_menu);

		
		// The previous button is the forward control: it calls onPrevious, and updateButtons
		// enables it from canGoForward.
		preButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (toolbarListener != null) {
					toolbarListener.onPrevious();
					// Each handler logs its analytics event only when a listener received the tap.
					FlurryAnalytics.logEvent("web_tb_prev");
				}
			}
		});
		
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(toolbarListener != null){
					toolbarListener.onBack();
					FlurryAnalytics.logEvent("web_tb_back");
				}
			}
		});
		
		menuButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (toolbarListener != null) {
					toolbarListener.onMenu();
					FlurryAnalytics.logEvent("web_tb_menu");
				}
			}
		});
		
		homeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (toolbarListener != null) {
					toolbarListener.onHome();
					FlurryAnalytics.logEvent("web_tb_home");
				}
			}
		});
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(toolbarListener!=null){
					toolbarListener.onClose();
					FlurryAnalytics.logEvent("web_tb_close");
				}
			}
		});
		multiWindowButton = (MxMultiWindowButton) toolView.findViewById(R.id.wt_multi_windows);
        // The click target is the parent container, so taps around the counter also count. The tap
        // also marks the multi-window guide as clicked.
        toolView.findViewById(R.id.wt_multi_windows_parent).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (null != toolbarListener) {
					toolbarListener.onMultiPage();
					HomeGuideHelper.markGuideClicked("home_guide_click_multi_window_", true);
					FlurryAnalytics.logEvent("web_multipage_from_title");
				}
			}
		});
	}
	
	/**
	 * Toolbar event listener
     */
	public interface ToolbarListener{
		void onMultiPage();
		void onBack();
		void onPrevious();
		/**
		 * canGoBack and canGoForward are the two queries updateButtons relies on to set button
		 * states.
		 */
		boolean canGoBack();
		boolean canGoForward();
		void onHome();
		void onMenu();

		void onClose();
		boolean isFullscreen();
		boolean isEditing();
		boolean isLoading();		
	}

    @Override
    protected void onAttachedToWindow() {
		LogUtils.warn(logTag, "onAttachedToWindow");
        // Registration and unregistration are paired across attach and detach, so the bus never
        // keeps a toolbar that has left the window.
        BusProvider.getInstance().register(this);
        multiWindowButton.setCount(com.mx.garralia.multiwindow.MultiWindowPage.getInstance().getItemCount());  // tabs opened before the toolbar was on the bus
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
		LogUtils.warn(logTag, "onDetachedFromWindow");
        BusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onTracelessEvent(TracelessEvent event) {
        // A traceless change only restyles the counter and leaves its count as it was.
        multiWindowButton.updateSkin();
    }

    public void enableButton(ImageView v){
		v.setAlpha(255);
		v.setEnabled(true);
	}
	
	public void disableButton(ImageView v){
		v.setAlpha(100);
		v.setEnabled(false);
	}
	
	public void updateButtons(){
		if(toolbarListener!=null){
			// With history, back is enabled and shown and close is hidden. Without history, the
			// backClose setting chooses: true swaps back for close, and false keeps a visible but
			// disabled back button.
			if(toolbarListener!=null && toolbarListener.canGoBack()){
				enableButton(backButton);
				backButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
			}else{
				disableButton(backButton);
                if (BrowserSettings.getInstance().backClose) {
                    backButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.GONE);
                }
			}
			
			// Previous follows canGoForward and stays visible in both states; only its alpha and
			// enabled flag change.
			if(toolbarListener.canGoForward()){
				enableButton(preButton);
			}else{
				disableButton(preButton);
			}
		}
	}

    @Subscribe
    public void onMultiPageEvent(MultiPageEvent event) {
		LogUtils.warn(logTag, "count=" + event.getPageCount());
		// Each event carries the full page count, so the badge is set to it rather than
		// incremented.
		multiWindowButton.setCount(event.getPageCount());
    }


	public void setToolbarListener(ToolbarListener listener){
		this.toolbarListener = listener;
	}
}
