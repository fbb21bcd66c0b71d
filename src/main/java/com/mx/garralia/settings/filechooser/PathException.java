/*
 * Checked error for a path that can't be opened. It carries an optional display message, which is
 * preferred over the cause's message.
 */
package com.mx.garralia.settings.filechooser;

import android.text.TextUtils;

public class PathException extends Exception {
	private String message;
	private Throwable cause;

	public PathException() {
		super();
	}

	public PathException(Throwable cause) {
		super(cause);
		this.cause = cause;
	}

	public String getDisplayMessage() {
		// When neither a message nor a cause is set this returns null, and callers that append ""
		// then print "null".
		return !TextUtils.isEmpty(message) ? message : (cause != null ? cause.getMessage() : null);
	}

	public void setMessage(String msg) {
		this.message = msg;
	}
}
