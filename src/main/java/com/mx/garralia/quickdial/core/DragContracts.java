/*
 * Groups three callback contracts for drag and drop: DragSource exposes a view's drag ability and
 * its CellInfo, DragEventListener receives each drag phase, and OnViewClickListener reports a
 * click.
 */
package com.mx.garralia.quickdial.core;

import android.view.View;

public class DragContracts {
    public interface DragSource {
        void setViewDragging(View v, boolean dragging);
        boolean isDropTarget();
        boolean isDraggable();
        DragCellLayout.CellInfo getDragInfo();
        void setDragInfo(DragCellLayout.CellInfo cellInfo);
    }

    /**
     * Every phase gets the same arguments (touch point, offsets and dragInfo), so one drag can be
     * followed from start to end; only onDragEnd returns a result.
     */
    public interface DragEventListener {
        public void onDragStart(DragSource source, View v, int x, int y, int xOffset, int yOffset,
                                Object dragInfo);
        public void onDragMove(DragSource source, View v, int x, int y, int xOffset, int yOffset,
                               Object dragInfo);
        public void onDragEnter(DragSource source, View v, int x, int y, int xOffset, int yOffset,
                                Object dragInfo);
        public void onDragDrop(DragSource source, View v, int x, int y, int xOffset, int yOffset,
                               Object dragInfo);
        public boolean onDragEnd(DragSource source, View v, int x, int y, int xOffset, int yOffset,
                                 Object dragInfo);
    }

    public interface OnViewClickListener {
        public void onViewClick(View view);
    }
}
