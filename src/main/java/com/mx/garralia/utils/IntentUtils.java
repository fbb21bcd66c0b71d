package com.mx.garralia.utils;

import android.content.Intent;
import android.os.BadParcelableException;

import java.net.URISyntaxException;

public class IntentUtils {
	public static final String INTENT_PREFIX_LEGACY = "#Intent;";
	public static final String INTENT_PREFIX = "intent:";

	/**
	 * Wrapper around Intent.getStringExtra which avoids BadParcelableExceptions.
	 * @param intent Intent containing the extras, as returned from getIntent().
	 * @param name The name of the extra to retrieve.
	 * @return The String value of the extra, or null on failure.
	 */
	public static String getStringExtraSafe(Intent intent, String name) {
		String value = null;
		try {
			// Only BadParcelableException is caught, so a null intent still throws.
			value = intent.getStringExtra(name);
		} catch (BadParcelableException e) {
			// Do nothing.
		}
		return value;
	}


	/**
	 * Wrapper around Intent.parseUri which returns null if the string is not a valid intent.
	 * @param intentUri Some text that might be a valid intent.
	 * @return The intent created on success, or null.
	 */
	public static Intent parseIntentUri(String intentUri) {
		boolean isIntent = false;
		int flags = 0;
		Intent intent = null;
		// intent: strings are parsed with URI_INTENT_SCHEME and legacy #Intent; strings with no
		// flags. Anything else returns null without calling parseUri.
		if (intentUri.startsWith(INTENT_PREFIX)) {
			isIntent = true;
			flags = Intent.URI_INTENT_SCHEME;
		} else if (intentUri.startsWith(INTENT_PREFIX_LEGACY)) {
			isIntent = true;
		}

		if (isIntent) {
			try {
				intent = Intent.parseUri(intentUri, flags);
			} catch (URISyntaxException e) {
				// Keep intent null.
				e.printStackTrace();
			}
		}
		return intent;
	}
}
