/*
 * Empty marker type with no fields; constructing it passes no data.
 */
package com.mx.garralia.event;

public class CollectSuccessEvent {
    /**
     * 表示收藏成功
     */
    public CollectSuccessEvent() {
    }
}
