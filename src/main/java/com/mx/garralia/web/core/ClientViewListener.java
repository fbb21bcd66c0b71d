package com.mx.garralia.web.core;

import android.graphics.Bitmap;

/**
 * Callbacks from client views. ClientViewControl casts the fragment to this type when it builds a
 * view, so the fragment must implement it.
 */
public interface ClientViewListener {
	void onClientViewReady(BrowserClientView view);

	void onProgressChanged(BrowserClientView view, int newProgress,
	        boolean go);

	void onIconReceived(BrowserClientView view, Bitmap icon, boolean go);

	void onPageStarted(BrowserClientView view, String url, Bitmap favicon,
	        boolean go);

	void onPageFinished(BrowserClientView view, String url, boolean go);

	void onUrlLoading(BrowserClientView view, String url, boolean mainFrame,
	        boolean go);

	boolean shouldOverrideUrl(BrowserClientView view, String url);

	void onTitleChanged(BrowserClientView view, String title, boolean go);

	void onUrlChanged(BrowserClientView view, String url, boolean go);
}
