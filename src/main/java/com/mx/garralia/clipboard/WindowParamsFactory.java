/*
 * Builds window parameters for a full-width floating overlay, placed from the top-left corner at
 * the given x and y.
 */
package com.mx.garralia.clipboard;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class WindowParamsFactory {

	public static WindowManager.LayoutParams createParams(int x, int y) {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// TYPE_PHONE is a system overlay type, so adding such a window needs the overlay
		// permission that the observer checks.
		layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		layoutParams.format = PixelFormat.TRANSLUCENT;

		// The window never takes focus, and touches outside it reach whatever lies below.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = x;
		layoutParams.y = y;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		return layoutParams;
	}
}
