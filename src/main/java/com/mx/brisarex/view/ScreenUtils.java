package com.mx.brisarex.view;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

public final class ScreenUtils {
	/**
	 * Two clicks closer together than this count as one fast click.
	 */
	private static final long FAST_CLICK_INTERVAL = 500;
	private static long lastClickTime;

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Width and height in the current orientation.
	 */
	public static Point getScreenSize(Context context) {
		return new Point(getScreenWidth(context), getScreenHeight(context));
	}

	public static int getStatusBarHeight(Context context) {
		return getDimensionByName(context, "status_bar_height");
	}

	public static int getNavigationBarHeight(Context context) {
		return getDimensionByName(context, "navigation_bar_height");
	}

	/**
	 * True when the device shows an on-screen navigation bar, that is when it has no hardware
	 * menu key.
	 */
	public static boolean hasNavigationBar(Context context) {
		int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) {
			return context.getResources().getBoolean(id);
		}
		return !ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	public static float dpToPx(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static float pxToDp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * True when this call comes within FAST_CLICK_INTERVAL ms of the previous call.
	 */
	public static synchronized boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		boolean fast = now - lastClickTime < FAST_CLICK_INTERVAL;
		lastClickTime = now;
		return fast;
	}

	/**
	 * Shortens the text with an ellipsis at the end so it fits the view's lines.
	 */
	public static CharSequence ellipsize(CharSequence text, TextView view) {
		int lineWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
		int lines = Math.max(1, view.getMaxLines() == Integer.MAX_VALUE ? 1 : view.getMaxLines());
		return TextUtils.ellipsize(text, view.getPaint(), lineWidth * lines, TextUtils.TruncateAt.END);
	}

	/**
	 * Measures and lays out the view at exactly this size, e.g. so a view that is not attached
	 * can be drawn at screen size.
	 */
	public static void measureView(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	private static int getDimensionByName(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
