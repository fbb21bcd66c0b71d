/*
 * Result carrying total and used traffic, both zero until parsed.
 */
package com.mx.garralia.note.sync;

public class TrafficInfo extends NoteResult {
    public long totalTraffic;
    public long usedTraffic;

    public TrafficInfo() {
        totalTraffic = 0;
        usedTraffic = 0;
    }
}
