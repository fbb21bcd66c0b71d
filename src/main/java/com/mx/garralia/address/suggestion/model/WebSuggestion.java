/*
 * Search-engine completion holding its result-page URL, label and query; setQuery mirrors the
 * query into word.
 */
package com.mx.garralia.address.suggestion.model;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

public class WebSuggestion extends Suggestion{
	/** search page URL opened for this suggestion */
	public String searchUrl;
	/**
	 * The weak reference lets the bitmap be reclaimed under memory pressure.
	 */
	public WeakReference<Bitmap> icon = null;
	public int iconState = 0;
	public String label;
	public String query;

	public void setQuery(String query){
		this.query = query;
		word = query;
	}
}
