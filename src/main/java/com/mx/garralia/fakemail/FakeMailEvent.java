/*
 * Bus event carrying a type code: EVENT_UPDATE_DATA makes the fragment refetch,
 * EVENT_UPDATE_PUB_HOSTS makes it reload stored hosts.
 */
package com.mx.garralia.fakemail;

public class FakeMailEvent {
    public final static int EVENT_UPDATE_DATA = 0;
    public final static int EVENT_UPDATE_PUB_HOSTS = 1;

    private int eventType = -1;
    FakeMailEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
