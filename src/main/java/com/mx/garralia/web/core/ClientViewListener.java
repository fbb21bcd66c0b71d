package com.mx.garralia.web.core;

import android.graphics.Bitmap;

/**
 * Callbacks from client views. ClientViewControl casts the fragment to this type when it builds a
 * view, so the fragment must implement it.
 */
public interface ClientViewListener {
	void onProgressChanged(BrowserClientView view, int newProgress,
	        boolean isThumbnail);

	void onPageStarted(BrowserClientView view, String url, Bitmap favicon,
	        boolean isThumbnail);

	void onPageFinished(BrowserClientView view, String url, boolean isThumbnail);

	boolean shouldOverrideUrlLoading(BrowserClientView view, String url);

	void onReceivedTitle(BrowserClientView view, String title, boolean isThumbnail);

	void onReceivedIcon(BrowserClientView view, Bitmap icon, boolean isThumbnail);

	/** A page's touch icon; only the phone fragment listens. */
	default void onReceivedTouchIconUrl(BrowserClientView view, String url, boolean precomposed,
	        boolean isThumbnail) {
	}

	/** Told of every new-window request before the view opens or refuses the popup. */
	default void onCreateWindow(BrowserClientView view) {
	}

	void onVisitedHistoryUpdate(BrowserClientView view, String url, boolean isReload,
	        boolean isThumbnail);

	void onAdblockStateChanged(BrowserClientView view);
}
