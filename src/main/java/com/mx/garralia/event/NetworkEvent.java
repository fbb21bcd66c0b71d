/*
 * Wraps a string action; the private constructor forces callers to supply one.
 */
package com.mx.garralia.event;

public class NetworkEvent {
	private String mAction;

	private NetworkEvent() {

	}

	public NetworkEvent(String action) {
		mAction = action;
	}

	public String getAction() {
		return mAction;
	}
}
