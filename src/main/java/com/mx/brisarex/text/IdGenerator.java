package com.mx.brisarex.text;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Ids in the UUID form "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx" (36 characters, lower-case hex).
 */
public final class IdGenerator {

	/**
	 * A new random id.
	 */
	public static String generateId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The id made of the first 16 bytes, e.g. of an MD5 digest, so the same bytes always give
	 * the same id.
	 */
	public static String fromBytes(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return new UUID(buffer.getLong(), buffer.getLong()).toString();
	}
}
