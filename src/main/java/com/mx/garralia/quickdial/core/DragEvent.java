/*
 * Immutable message that the drag layer posts on the event bus when a drag starts or ends,
 * carrying one of the two type constants and the workspace index.
 */
package com.mx.garralia.quickdial.core;

public class DragEvent {
    public static final int EVENT_DRAG_START = 0;
    public static final int EVENT_DRAG_END = 1;

    private int workspaceIndex = 0;
    private int eventType = -1;

    public DragEvent(int type, int index) {
        eventType = type;
        workspaceIndex = index;
    }

    public int getEventType() {
        return eventType;
    }

    public int getWorkspaceIndex() {
        return workspaceIndex;
    }
}
