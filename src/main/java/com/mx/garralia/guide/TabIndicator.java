/*
 * A tab's view, plus callbacks that draw it as selected or unselected.
 */
package com.mx.garralia.guide;

import android.view.View;

public interface TabIndicator {
	public View getView();

	public void select();

	public void deselect();

}
