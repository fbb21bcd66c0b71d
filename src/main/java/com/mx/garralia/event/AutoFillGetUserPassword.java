/*
 * Carries one public URL string, set by the sole constructor.
 */
package com.mx.garralia.event;

public class AutoFillGetUserPassword {
	public String url;

	public AutoFillGetUserPassword(String url) {
		this.url = url;
	}

}
