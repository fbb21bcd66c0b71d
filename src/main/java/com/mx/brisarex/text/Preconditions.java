package com.mx.brisarex.text;

/**
 * Simple static methods to be called at the start of your own methods to verify
 * that arguments are not null.
 */
public class Preconditions {
	/**
	 * Returns the argument, so the check can sit inside an assignment.
	 */
	public static <T> T requireNonNull(T obj) {
		return requireNonNull(obj, "Argument must not be null");
	}

	public static <T> T requireNonNull(T obj, String message) {
		if (obj == null)
			throw new NullPointerException(message);
		return obj;
	}

}
