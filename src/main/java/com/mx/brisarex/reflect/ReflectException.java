package com.mx.brisarex.reflect;

/**
 * Unchecked wrapper for exceptions thrown by reflection
 */
public class ReflectException extends RuntimeException {

	/**
	 * Fixed serialVersionUID, so the serialized form does not depend on a computed default.
	 */
	private static final long serialVersionUID = 663038727503637969L;

	/**
	 * Constructor for ReflectException.
	 */
	public ReflectException() {
	}

	/**
	 * Constructor for ReflectException.
	 * 
	 * @param cause
	 *            a {@link java.lang.Throwable} object.
	 */
	public ReflectException(Throwable cause) {
		super(cause);
	}
}
