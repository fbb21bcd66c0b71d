/*
 * Wraps an int action; the private constructor forces callers to supply one.
 */
package com.mx.garralia.event;

public class PasswordWebsiteEvent {
	private int mAction;

	private PasswordWebsiteEvent() {

	}

	public PasswordWebsiteEvent(int action) {

		mAction = action;
	}

	public int getAction() {
		return mAction;
	}

}
