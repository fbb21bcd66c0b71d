/*
 * Wraps an int action; the private constructor forces callers to supply one.
 */
package com.mx.garralia.event;

public class CardEvent {
	private int mAction;

	private CardEvent() {

	}

	public CardEvent(int action) {
		mAction = action;
	}

	public int getAction() {
		return mAction;
	}
}
