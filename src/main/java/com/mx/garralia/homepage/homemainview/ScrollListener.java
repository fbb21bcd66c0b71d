package com.mx.garralia.homepage.homemainview;

public interface ScrollListener {
	
	/**
	 * HomeScrollView reports Open at offset 0, Close at its full height, otherwise Scrolling.
	 */
	public enum ScrollState {Open,Close,Scrolling}
	/**
	 * Called when the scroll container is closed, opened or scrolling.
	 * @see android.widget.ScrollView
	 */
	public void onStateChanged(ScrollState status);
	
	/**
	 * 
	 * @param scrollY The quantity of the container scrolled
	 * @param totalY The total quantity would be scrolled when it is completely closed.
	 */
	public void onScrolled(int scrollY, int totalY);

}
