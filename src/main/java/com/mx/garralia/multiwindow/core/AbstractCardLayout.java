package com.mx.garralia.multiwindow.core;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base layouting strategy for cards. Any subclass of
 * {@link AbstractCardLayout} should support getting a View's Rect and it's scale
 * index in an ArrayList at a certain layout.
 */
public abstract class AbstractCardLayout<T> {
	/**
	 * Exponent base for easeOutExpo; input 0 yields 3000^1 / 3000 = 1, so the curve starts at
	 * exactly 0.
	 */
	static final float LogBase = 3000.0f;
	static final int PrecisionSteps = 250;

	static final float StackPeekMinScale = 0.80f;

	static final float XScale = 1.75f;

	/**
	 * Holds the host that interacts with this layout
	 */
	public LayoutHost host = null;

	int firstIndex;
	int lastIndex;

	float scrollPos;
	float offsetX;
	float offsetY;
	static float positionLut[];
	static float timeLut[];

	public Rect contentRect = new Rect();
	Rect visibleRect = new Rect();
	Rect clipRect = new Rect();
	Rect tempRect = new Rect();

	HashMap<T, Float> scaleCache = new HashMap<>();

	/**
	 * Maps 0..1 linearly onto exponents 1..-0.75 with slope -XScale, e.g. 0.4 gives 0.3.
	 */
	static float mapToExponent(float input) {
		float m = -XScale;
		float b = 1.0f;

		return (input * m) + b;
	}

	/**
	 * Exponential ease-out: input 0 gives 0, input 1 gives just under 1, and the curve rises
	 * steeply at first.
	 */
	static float easeOutExpo(float input) {
		float y = (1.0f - ((float) Math.pow(LogBase, mapToExponent(input)) / LogBase));
		return y;
	}

	/**
	 * The tables are static and shared by all layouts; only the first call builds them, and later
	 * calls return at once.
	 */
	public void initCurveTables() {
		if (positionLut != null && timeLut != null) {
			return;
		}

		positionLut = new float[PrecisionSteps + 1];
		timeLut = new float[PrecisionSteps + 1];

		float[] ttable = new float[PrecisionSteps + 1];
		float start = 0.0f, end = 1.0f;
		// With 250 steps, delta is 0.004.
		float delta = (end - start) / PrecisionSteps;

		// build a table of x value where dt = 1.0f/PrecisionSteps
		float t = start;
		for (int i = 0; i <= PrecisionSteps; i++) {
			ttable[i] = easeOutExpo(t);
			t += delta;
		}

		// calculate arclen for each segment within the graph
		float[] arclen = new float[PrecisionSteps + 1];
		float totalArclen = 0.0f;

		arclen[0] = 0.0f;
		// Index 0 has no segment, and the loop stops before the last index, so
		// arclen[PrecisionSteps] stays 0 and is left out of totalArclen.
		for (int i = 1; i < PrecisionSteps; i++) {
			// length of the segment ending at point i
			arclen[i] = (float) Math.sqrt(Math.pow((ttable[i] - ttable[i - 1]), 2.0) + Math.pow(delta, 2.0));
			totalArclen += arclen[i];
		}

		t = 0.0f;
		timeLut[0] = 0.0f;
		timeLut[PrecisionSteps] = 1.0f;
		// Running share of the total arc length, so timeLut never decreases and ends at 1; the 1.0
		// set just above is overwritten by this sum.
		for (int i = 1; i <= PrecisionSteps; i++) {
			t += Math.abs(arclen[i] / totalArclen);

			timeLut[i] = t;
		}

		// set positionLut
		t = 0.0f;
		positionLut[0] = 0.0f;
		positionLut[PrecisionSteps] = 1.0f;

		// i is not reset per step: t only grows, so the search for the first timeLut entry above t
		// resumes where it stopped.
		int i = 0;
		// Inverts timeLut by linear interpolation back to 0..1. Example: if t lies 30% of the way
		// from timeLut[9] to timeLut[10], the result is (0.3 + 9) * 0.004 = 0.0372. The loop stops
		// before the last index, which keeps the 1.0 set above.
		for (int a = 0; a < PrecisionSteps; a++) {
			while ((i < PrecisionSteps) && !(timeLut[i] > t)) {
				i++;
			}

			// Keeps the interpolation from reading timeLut[-1].
			if (i == 0) {
				positionLut[a] = 0.0f;
			} else {
				positionLut[a] = ((t - timeLut[i - 1]) / (timeLut[i] - timeLut[i - 1]) + (i - 1)) * delta;
			}
			t += delta;
		}
	}

	/**
	 * Returns one shared scratch rect, recreated only if it was nulled; callers must not hold it
	 * across calls.
	 */
	public Rect getTempRect() {
		if (tempRect == null) {
			tempRect = new Rect();
		}

		return tempRect;
	}

	/**
	 * The first instance builds the shared curve tables.
	 */
	public AbstractCardLayout(LayoutHost host) {
		this.host = host;
		initCurveTables();
	}

	/**
	 * Returns a slot rect for the item at a specified index
	 * 
	 * @param index
	 *            The index at which to get slot position
	 * @param out
	 *            The slot rect for the item
	 */
	abstract void getItemRect(int index, int scale, Rect out);

	/**
	 * Returns the scale index of an item at a specified index
	 * 
	 * @param index
	 *            The index at which to get scale index of the item
	 * @return The scale index of the item at a specified index
	 */
	abstract float getScaleAt(int index);

	/**
	 * Returns the scale index of an item with specified T reference
	 * 
	 * @param t
	 *            The object that is used to calculate scale index
	 * @return The scale index of an item with specified T reference
	 */
	abstract float getScaleFor(T t);

	/**
	 * Update layout depend on new ArrayList<T> array
	 * 
	 * @param list
	 *            the items to lay out
	 */
	abstract void updateItems(ArrayList<T> list);

	/**
	 * Calculate layout for the given scroll offsets.
	 */
	abstract ItemState computeLayout(float scrollX, float scrollY, ItemState contentArea, ItemState viewport);

	/**
	 * Calculate layout of specified object.
	 */
	abstract ItemState computeLayoutFor(T t, float scrollX, ItemState contentArea, ItemState viewport);

}
