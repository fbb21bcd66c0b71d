package com.mx.garralia.space;

/**
 * Posted on the bus when a space fetch ends; info is null when the fetch failed.
 */
public class SpaceEvent {
    public final SpaceInfo info;

    public SpaceEvent(SpaceInfo info) {
        this.info = info;
    }
}
