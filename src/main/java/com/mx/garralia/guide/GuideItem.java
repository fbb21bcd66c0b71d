/*
 * Contract for one guide page: builds its page view and its matching tab indicator.
 */
package com.mx.garralia.guide;

import android.content.Context;
import android.widget.FrameLayout;

public interface GuideItem {
	FrameLayout createView();

	TabIndicator createTab(Context ctx);
}
