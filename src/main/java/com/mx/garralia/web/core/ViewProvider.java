package com.mx.garralia.web.core;

import android.view.View;

/**
 * Anything that can hand out one Android view.
 */
public interface ViewProvider {

	/**
	 * Get the View.
	 */
	View getView();
}
