/*
 * Exposes a scroll view and an integer top height for callers.
 */
package com.mx.garralia.quickdial;

import android.widget.ScrollView;

public interface IPullScrollView {
    ScrollView getScrollView();

    int getTopHeight();
}
