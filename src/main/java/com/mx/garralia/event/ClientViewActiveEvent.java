/*
 * Carries an index, left at -1 when the no-argument constructor is used.
 */
package com.mx.garralia.event;

public class ClientViewActiveEvent {
    public int activeIndex = -1;

    public ClientViewActiveEvent() {
    }

    public ClientViewActiveEvent(int index) {
        activeIndex = index;
    }
}
