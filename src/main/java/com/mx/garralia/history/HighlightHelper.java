package com.mx.garralia.history;

import android.view.MotionEvent;
import android.view.View;

/**
 * Highlights (activated state) the history row under the finger while it is pressed. One row at
 * a time; clear() drops the highlight, e.g. after rows were removed and views move to other
 * positions.
 */
final class HighlightHelper {

    private static View highlightedView;

    private static int highlightedPosition = -1;

    private HighlightHelper() {
    }

    static void bindItem(View itemView, final int position) {
        // A recycled view that carried the highlight for another row loses it.
        if (itemView == highlightedView && position != highlightedPosition) {
            clear();
        }
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        clear();
                        highlightedView = v;
                        highlightedPosition = position;
                        v.setActivated(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        clear();
                        break;
                }
                return false;
            }
        });
    }

    static void clear() {
        if (highlightedView != null) {
            highlightedView.setActivated(false);
        }
        highlightedView = null;
        highlightedPosition = -1;
    }
}
