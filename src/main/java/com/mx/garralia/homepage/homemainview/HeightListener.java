package com.mx.garralia.homepage.homemainview;

/**
 * 
 * Used to notify the height changes to the scrollable view container.
 * 
 */
public interface HeightListener {
	/**
	 * Receives the change in height, not the new total height.
	 */
	public void onHeightChanged(int increment);

}
