package com.mx.brisarex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.reflect.Reflect;

public final class ViewUtils {

	private static InputMethodManager getInputMethodManager(Context context) {
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static void hideSoftInput(View view) {
		getInputMethodManager(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void hideSoftInput(Activity activity) {
		View view = activity.getCurrentFocus();
		hideSoftInput(view != null ? view : activity.getWindow().getDecorView());
	}

	public static void showSoftInput(View view) {
		view.requestFocus();
		getInputMethodManager(view.getContext()).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Shows the keyboard for whatever view has the input focus.
	 */
	public static void showSoftInput() {
		InputMethodManager imm = getInputMethodManager(ApplicationHolder.getApplicationContext());
		Object served = null;
		try {
			served = Reflect.wrap(imm).getField("mServedView");
		} catch (Throwable e) {
			// not present on this platform version
		}
		if (served instanceof View) {
			imm.showSoftInput((View) served, InputMethodManager.SHOW_FORCED);
		} else {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * True when something (the keyboard) covers more than a quarter of the window's height.
	 */
	public static boolean isSoftInputShown(Activity activity) {
		View root = activity.getWindow().getDecorView().getRootView();
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		return root.getHeight() - visible.bottom > root.getHeight() / 4;
	}

	/**
	 * True when view is root or lies anywhere below it.
	 */
	public static boolean isInside(View view, View root) {
		if (view == root) {
			return true;
		}
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent == root) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * Brings the view to the front of its siblings and lays the parent out again.
	 */
	public static void bringToFront(View view) {
		view.bringToFront();
		if (view.getParent() instanceof View) {
			((View) view.getParent()).requestLayout();
			((View) view.getParent()).invalidate();
		}
	}

	/**
	 * Makes the view take focus on touch, so its input fields can get the keyboard.
	 */
	public static void prepareView(View view) {
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
	}

	/**
	 * Clears the input method manager's references to views of the context, which would
	 * otherwise keep a destroyed activity in memory. Fields the platform lacks are skipped.
	 */
	public static void releaseContext(Context context) {
		InputMethodManager imm = getInputMethodManager(context);
		for (String name : new String[] { "mCurRootView", "mServedView", "mNextServedView" }) {
			try {
				Object view = Reflect.wrap(imm).getField(name);
				if (view instanceof View && ((View) view).getContext() == context) {
					Reflect.wrap(imm).setField(name, null);
				}
			} catch (Throwable e) {
				// not present on this platform version
			}
		}
	}
}
