/*
 * Declares lookup of a Preference by string, plus a refresh call.
 */
package com.mx.garralia.settings;

import android.preference.Preference;

public interface PreferenceFinder {
	public Preference findPreference(String preferenceStr);

	public void refresh();
}
