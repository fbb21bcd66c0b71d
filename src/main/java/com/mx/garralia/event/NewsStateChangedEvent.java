package com.mx.garralia.event;

/**
 * Posted when the news list on the home opens (scrolled up over the quick dial) or closes.
 */
public class NewsStateChangedEvent {
    public enum Status {
        Open, Close
    }

    public Status mStatus;

    public NewsStateChangedEvent(Status status) {
        mStatus = status;
    }
}
