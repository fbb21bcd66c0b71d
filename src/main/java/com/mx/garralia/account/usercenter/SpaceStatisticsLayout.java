/*
 * Shows the account's storage usage as a text line, a last-update time and a progress bar. On
 * construction it inflates its child layout and reads the cached space info. If no usable info is
 * cached, it registers on the event bus and asks SpaceManager to fetch, and the fetch-done event
 * later fills the same views. The subscribed flag records that registration so
 * onDetachedFromWindow can undo it.
 */
package com.mx.garralia.account.usercenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.space.SpaceEvent;
import com.mx.garralia.space.SpaceHelper;
import com.mx.garralia.space.SpaceInfo;
import com.mx.garralia.space.SpaceManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.text.DateUtils;
import com.squareup.otto.Subscribe;

public class SpaceStatisticsLayout extends LinearLayout {
	
	private float usageRatio = 0;
	private TextView spaceInfoText;
	private TextView updateTimeText;
	private ProgressBar progressBar;
	private boolean subscribed = false;
	
	/**
	 * Usage above this fraction switches the bar to the red drawable; a ratio of exactly 0.9 still
	 * uses blue.
	 */
	private static final float SPACE_THRESHOLD_FACTOR = 0.9f;

	public SpaceStatisticsLayout(Context context) {
		super(context);
		initViews();
	}
	
	public SpaceStatisticsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	private void initViews() {
		View content = View.inflate(getContext(), R.layout.account_userinfo_space_layout, null);
		spaceInfoText = (TextView) content.findViewById(R.id.space_info);
		updateTimeText = (TextView) content.findViewById(R.id.update_time);
		progressBar = (ProgressBar) content.findViewById(R.id.progress_bar);
		addView(content);
		loadSpaceStatistics();
	}
	
	private void loadSpaceStatistics() {
		SpaceInfo info = SpaceHelper.loadInfo();
		if(info == null || info.result == -1) {
			// No usable cached info: wait for the fetch result on the bus
			subscribed = true;
			BusProvider.getInstance().register(this);
			SpaceManager.getInstance().fetchSpaceInfo();
		}else {
			updateStatistics(info);
		}
	}
	
	@Subscribe
	public void onSpaceFetchDoneEvent(final SpaceEvent event) {
		// Posting runs the update through the view's message queue on the UI thread, whatever
		// thread delivered the bus event.
		post(new Runnable() {
			@Override
			public void run() {
				if(event != null) {
					SpaceInfo info = event.info;
					updateStatistics(info);
				}
			}
		});
	}
	
	private void updateStatistics(SpaceInfo info) {
		String text = SpaceHelper.getInfoMessage(info);
		spaceInfoText.setText(text);
		if(info != null) {
			String timeText = DateUtils.formatDateTime(info.updateTime);
			updateTimeText.setText(timeText);
			// Float division, then capped at 1: 950 used of 1000 gives 0.95, progress 95 and the
			// red bar, while 1200 of 1000 caps to 1 and progress 100.
			usageRatio = (float)info.used / info.total;
			usageRatio = Math.min(1, usageRatio);
			progressBar.setProgress((int)(usageRatio * 100));
			progressBar.setProgressDrawable(SkinLoader.getInstance().getDrawable(usageRatio > SPACE_THRESHOLD_FACTOR ? R.drawable.space_progress_bar_red : R.drawable.space_progress_bar_blue));
		}else {
			progressBar.setProgress(0);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The layout is only registered when the cache had no usable info, and Otto's unregister
		// rejects an object that was never registered, hence the flag.
		if(subscribed) {
			BusProvider.getInstance().unregister(this);
			subscribed = false;
		}
	}
}
