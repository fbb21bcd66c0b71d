/*
 * Carries a skin type string, empty until the constructor replaces it.
 */
package com.mx.garralia.event;

public class SkinEvent {
	public String mSkinType = "";

	public SkinEvent(String type) {
		mSkinType = type;
	}
}
