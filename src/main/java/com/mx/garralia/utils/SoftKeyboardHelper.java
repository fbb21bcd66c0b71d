/*
 * Resizes an activity's content view when the soft keyboard appears or goes away. attach registers
 * a global layout listener on the first child of android.R.id.content. On each layout the helper
 * compares the window's visible height with the root view's height. A gap above a quarter of the
 * root height counts as the keyboard shown and shrinks the content; otherwise the height recorded
 * at the first layout is restored. In immersive mode it also posts a SoftInputModeEvent for show
 * or hide.
 */
package com.mx.garralia.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

public class SoftKeyboardHelper {

	public static void attach (Activity activity) {
		// No reference is returned; the listener registered in the constructor captures this
		// instance and keeps it reachable.
		new SoftKeyboardHelper(activity);
	}

	private SoftKeyboardHelper(Activity activity) {
		this.activity = activity;
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		contentView = content.getChildAt(0);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (firstLayout) {
					// The height seen on the first layout is the one restored when the keyboard
					// hides.
					normalHeight = contentView.getHeight();
					firstLayout = false;
				}

				onLayoutChanged();
			}
		});

		layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
	}

	private void onLayoutChanged() {

		int visibleHeight = getVisibleHeight();
		// Returning early when the visible height is unchanged keeps the requestLayout below from
		// starting another round for the same state.
		if (visibleHeight == lastVisibleHeight)
			return;

		int height = contentView.getRootView().getHeight();
		// Example: root 2000 and visible 1200 give a gap of 800, which is above 2000/4 = 500. The
		// keyboard counts as shown and the content height becomes 1200, plus statusBarOffset on
		// KitKat and later. On tablets the navigation bar height is added to the gap first.
		int softInputHeight = height - visibleHeight;
		if (AppEnvironment.getInstance().isTablet())
			softInputHeight += ScreenUtils.getNavigationBarHeight(activity);

		if (softInputHeight > (height / 4)) {
			if (BrowserSettings.getInstance().immersiveMode) {
				BusProvider.getInstance().post(new SoftInputModeEvent(SoftInputModeEvent.ACTION_SHOW, softInputHeight - ScreenUtils.getStatusBarHeight(activity), contentView));
			}
			LogUtils.warn("SoftHideKeyBoardUtil", "SoftInputHeight:" + softInputHeight);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				layoutParams.height = height - softInputHeight + statusBarOffset;
			} else {
				layoutParams.height = height - softInputHeight;
			}
		} else {
			layoutParams.height = normalHeight;
			if (BrowserSettings.getInstance().immersiveMode) {
				// The hide event carries the gap minus the status bar height, computed the same
				// way as for the show event.
				BusProvider.getInstance().post(new SoftInputModeEvent(SoftInputModeEvent.ACTION_HIDE, softInputHeight - ScreenUtils.getStatusBarHeight(activity), contentView));
			}
		}
		contentView.requestLayout();
		lastVisibleHeight = visibleHeight;
	}

	private int getVisibleHeight() {
		Rect r = new Rect();
		contentView.getWindowVisibleDisplayFrame(r);
		// Height of the window area currently visible, which is what the soft keyboard reduces.
		return (r.bottom - r.top);
	}

	private View contentView;
	private FrameLayout.LayoutParams layoutParams;
	private int lastVisibleHeight;
	private boolean firstLayout = true;
	private int normalHeight;
	private Activity activity;
	private int statusBarOffset;

}
