package com.mx.garralia.downloads;

import android.view.View;

import com.mx.garralia.R;

/**
 * Keeps the adapter position a row view was last bound at, for click handlers given only the
 * view.
 */
public final class ItemViewHelper {
    private ItemViewHelper() {
    }

    public static void setPosition(View view, int position) {
        view.setTag(R.id.download_item_position, position);
    }

    /** -1 when the view was never bound. */
    public static int getPosition(View view) {
        Object tag = view.getTag(R.id.download_item_position);
        return tag instanceof Integer ? (Integer) tag : -1;
    }
}
