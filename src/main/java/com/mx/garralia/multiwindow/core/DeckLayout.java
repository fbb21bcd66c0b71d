/*
 * Works out card positions for DeckView from the stack rect, the item list and the scroll
 * position. computeRects has to run before any scroll math, because every step is derived from the
 * stack width. updateItems replaces the items and resets scaleCache, firstIndex and lastIndex.
 * Both layout methods store the scroll they are given in scrollPos, which getItemRect and
 * getScaleAt then read.
 */
package com.mx.garralia.multiwindow.core;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Lays the cards out in one overlapping horizontal row inside the stack rect. Cards away from the
 * scroll position shrink towards {@link #StackPeekMinScale} along the ease-out curve.
 */
public class DeckLayout<T> extends AbstractCardLayout<T> {
	/** Share of a card's width between the left edges of neighbouring cards. */
	static final float Overlap = 0.6f;

	private final Rect stackRect = new Rect();
	private final ArrayList<T> items = new ArrayList<>();

	public DeckLayout(LayoutHost host) {
		super(host);
	}

	/** The area a card fills: the deck's bounds less the host's insets. */
	public Rect getStackRect() {
		return stackRect;
	}

	void computeRects(int width, int height) {
		// horizontalRatio is a share of the width per side, and verticalInset is pixels per side;
		// for example, width 1000 with ratio 0.1 gives left 100 and right 900.
		int insetX = host != null ? (int) (width * host.horizontalRatio) : 0;
		int insetY = host != null ? host.verticalInset : 0;
		stackRect.set(insetX, insetY, width - insetX, height - insetY);
		contentRect.set(0, 0, width, height);
	}

	int getStep() {
		// For example, 0.6 of an 800-wide stack rect is a 480-pixel step.
		return (int) (stackRect.width() * Overlap);
	}

	int getMaxScroll() {
		// The scroll at which the last card sits in the stack rect: 960 for three items with step
		// 480, and 0 for one item or none.
		return Math.max(0, (items.size() - 1) * getStep());
	}

	int getScrollForIndex(int index) {
		return Math.max(0, Math.min(getMaxScroll(), index * getStep()));
	}

	int getIndexForScroll(float scroll) {
		int step = getStep();
		if (step <= 0 || items.isEmpty()) {
			return 0;
		}
		// Rounds to the nearest card: scroll 700 with step 480 gives 1.46, so index 1; the result
		// is clamped to the list.
		return Math.max(0, Math.min(items.size() - 1, Math.round(scroll / step)));
	}

	@Override
	void getItemRect(int index, int scale, Rect out) {
		out.set(stackRect);
		// A card's x is its index times the step minus the scroll, so the card at the scroll
		// position lies exactly on the stack rect.
		out.offset(index * getStep() - (int) scrollPos, 0);
	}

	@Override
	float getScaleAt(int index) {
		int step = getStep();
		if (step <= 0) {
			return 1.0f;
		}
		// Distance is measured in units of two steps and capped at 1, so t is 0 at the scroll
		// position, 0.5 one step away and 1 from two steps on. The scale drops from 1 by (1 -
		// StackPeekMinScale) times the positionLut value at t.
		float distance = Math.abs(index * step - scrollPos) / (2.0f * step);
		float t = Math.min(1.0f, distance);
		int lut = (int) (t * PrecisionSteps);
		return 1.0f - (1.0f - StackPeekMinScale) * positionLut[lut];
	}

	@Override
	float getScaleFor(T t) {
		int index = items.indexOf(t);
		// Items that are not in the list get StackPeekMinScale.
		return index < 0 ? StackPeekMinScale : getScaleAt(index);
	}

	@Override
	void updateItems(ArrayList<T> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
		scaleCache.clear();
		firstIndex = 0;
		lastIndex = items.size() - 1;
	}

	@Override
	ItemState computeLayout(float scrollX, float scrollY, ItemState contentArea, ItemState viewport) {
		scrollPos = scrollX;
		ItemState state = new ItemState();
		// The content runs from the first card's left edge to the last card's right edge.
		state.rect.set(0, 0, getMaxScroll() + stackRect.width(), contentRect.height());
		state.translationX = -scrollX;
		state.visible = !items.isEmpty();
		return state;
	}

	@Override
	ItemState computeLayoutFor(T t, float scrollX, ItemState contentArea, ItemState viewport) {
		scrollPos = scrollX;
		int index = items.indexOf(t);
		ItemState state = new ItemState();
		if (index < 0) {
			return state;
		}
		getItemRect(index, 0, state.rect);
		state.scale = getScaleAt(index);
		state.translationX = index * getStep() - scrollX;
		// With a null viewport, which is what DeckView passes, every listed card is marked
		// visible.
		state.visible = viewport == null || Rect.intersects(state.rect, viewport.rect);
		return state;
	}
}
