package com.mx.garralia.homepage.homemainview;

/**
 * Indicate that a view/viewgroup can be toggled when scrolling.
 * {@code true} means open; {@code false} means close.
 */
public interface ScrollToggleable {
	
	/**
	 * HomeScrollView posts an animation and skips it if one is already running.
	 */
	public void toggleScroll(boolean open);

}
