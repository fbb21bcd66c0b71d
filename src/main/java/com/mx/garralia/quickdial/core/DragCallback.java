/*
 * Declares what a drag controller offers a DragCellLayout: it takes the layout, item data,
 * position maps and touch events, is switched on or off, reports drag and folder display state,
 * and swaps, highlights or dissolves items.
 */
package com.mx.garralia.quickdial.core;

import android.view.MotionEvent;
import android.view.View;

import com.mx.garralia.quickdial.QuickDialInfo;

import java.util.Map;

public interface DragCallback {
    void setDragLayout(DragCellLayout dragCellLayout);
    void swapDragItems(DragItemView itemView, DragItemView dragItemView, QuickDialInfo quickDialInfo);
    void setDragItemData(Object object, int position);
    void setItemPositions(Map<Object, Integer> map);
    void setDragEnabled(boolean enabled);
    boolean handleTouchEvent(MotionEvent motionEvent);
    void onViewRemoved(View view);
    boolean isInDragMode();
    boolean getIsFolderLayoutDisplay();
    void setDragSource(DragContracts.DragSource source);
    void setUpdateDataAfterDrop(boolean updateData);
    void setViewHighlight(View view, boolean highlight);
    void dissolveFolder(DragItemView folderView);
}
