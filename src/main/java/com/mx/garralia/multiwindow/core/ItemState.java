package com.mx.garralia.multiwindow.core;

import android.graphics.Rect;

/**
 * Where a card is drawn: its bounds and the scale, translation and alpha applied to it. Also
 * used for the content area and viewport a layout is computed in.
 */
public class ItemState {
	public final Rect rect = new Rect();
	public float scale = 1.0f;
	public float translationX = 0;
	public float translationY = 0;
	public float alpha = 1.0f;
	public boolean visible = false;

	public ItemState() {
	}

	public ItemState(Rect bounds) {
		rect.set(bounds);
	}

	public void updateBounds(Rect bounds) {
		rect.set(bounds);
	}

	public void reset() {
		rect.setEmpty();
		scale = 1.0f;
		translationX = 0;
		translationY = 0;
		alpha = 1.0f;
		visible = false;
	}

	@Override
	public String toString() {
		return "ItemState{rect=" + rect + ", scale=" + scale + ", tx=" + translationX + ", ty="
				+ translationY + ", alpha=" + alpha + ", visible=" + visible + "}";
	}
}
