/*
 * Pairs a PushMessage with a popup location, POP_LOC_TOP or POP_LOC_BOTTOM.
 * PushNotificationDispatcher posts it on the bus, and PushHandler.showPopupAdaptive picks the
 * layout from that location.
 */
package com.mx.melvirex;

public class PopupEvent {

    public PushMessage message;

    public int popLocation;

    public PopupEvent(int popLocation, PushMessage message) {
        this.message = message;
        this.popLocation = popLocation;
    }

    public static final int POP_LOC_TOP = 0x01;

    public static final int POP_LOC_BOTTOM = 0x02;
}
