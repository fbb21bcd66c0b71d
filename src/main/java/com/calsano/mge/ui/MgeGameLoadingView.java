/*
 * Wraps an inflated progress layout and takes progress from two loading callback interfaces that
 * report in different units. Almost every path ends in updateProgress(float), which clamps values
 * at or above 100 to 100 and truncates the rest to an int. LoadingFinish removes the inflated
 * content.
 */
package com.calsano.mge.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.laya.iexternalinterface.ILoadingView;
import com.calsano.mge.R;

import org.egret.egretframeworknative.engine.IGameZipUpdateListener;

public class MgeGameLoadingView extends FrameLayout implements ILoadingView, IGameZipUpdateListener
{
	private Context mContext;
	private ProgressBar mProgressBar;
	public MgeGameLoadingView(Context context)
	{
		super(context);
		mContext = context;

		initView();
	}

	private void initView()
	{
		View view = LayoutInflater.from(mContext).inflate(R.layout.mge_game_loading_view, null);
		mProgressBar = (ProgressBar)view.findViewById(R.id.progress);

		addView(view);
	}

	/**
	 * With size_all 0, the float division gives Infinity, which is clamped to 100, or NaN for 0 of
	 * 0, which casts to 0.
	 */
	public void updateProgress(String filename, int size_received,int size_all){
		// As a percentage, e.g. 500 of 1000 is 50.
		updateProgress(size_received * 100f / size_all);
	}

	/**
	 * downloaded_count is used directly as a percentage. Speed is shown in whole KB by integer
	 * division, so 2560 bytes per second shows as 2.
	 */
	public void updateProgress(int downloaded_count,int bytes_per_second)
	{
		updateProgress(downloaded_count);
		TextView tv = (TextView) findViewById(R.id.speed);
		if (tv != null)
			tv.setText(String.format(mContext.getString(R.string.mge_download_speed), bytes_per_second/1024));
	}

	public void updateProgress(float progress)
	{
		if (mProgressBar != null) {
			if (progress >= 100)
				mProgressBar.setProgress(100);
			else
				mProgressBar.setProgress((int) progress);
		}

	}

	/**
	 * Integer percentage, so 3 of 4 gives 75; count must not be 0.
	 */
	public void updateProgressSum(int sum, int count)
	{
		if(mProgressBar!=null)
			mProgressBar.setProgress(sum * 100 / count);

	}

	@Override
	public void onGameZipUpdateSuccess()
	{

		updateProgress(100F);

	}

	@Override
	public void onGameZipUpdateError()
	{

	}

	@Override
	public void onGameZipUpdateProgress(float progress)
	{

		// The value is truncated to an int, then widened back to float for the single-argument
		// overload.
		updateProgress((int)progress);
	}

	@Override
	public void LoadingStart() {

		updateProgress(0F);
	}

	@Override
	public void LoadingProgress(int progress)
	{
		updateProgress(progress);
	}

	@Override
	public void LoadingFinish()
	{
		// Clears the inflated layout; the view itself stays but is left empty.
		removeAllViews();
	}


}
