/*
 * Namespace type holding a single final, empty nested marker class.
 */
package com.mx.garralia.event;

public class DownloadEvents {

	public final static class OpenDownloadPageEvent {
	}
}
