/*
 * Horizontal scroll container that adds nothing to HorizontalScrollView; TabPanel inflates one to
 * hold and scroll its row of tabs.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

class TabGroup extends HorizontalScrollView {

    public TabGroup(Context context) {
        super(context);
    }

    public TabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
