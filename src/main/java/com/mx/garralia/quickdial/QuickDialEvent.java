/*
 * Event carrying an integer type, one of the EVENT_ constants. Its flags value stays 0 because
 * nothing here assigns it.
 */
package com.mx.garralia.quickdial;

public class QuickDialEvent {
    final static int EVENT_FOLDER_UPDATE_UI = 0;

    public final static int EVENT_QUICKDIAL_DATA_UI = 1;

    final static int EVENT_QUICKDIAL_UPDATE_SCROLL_HEIGHT = 2;

    final static int EVENT_DOWNLOAD_FINISH_UPDATE = 3;

    public final static int EVENT_QUICKDIAL_ADD = 4;

    final static int EVENT_QUICKDIAL_DELETE = 5;

    private int type = -1;

    private int flags = 0;

    public QuickDialEvent(int type) {
        this.type = type;
    }

	public int getType() {
		return type;
	}

	public int getFlags() {
		return flags;
	}

}
