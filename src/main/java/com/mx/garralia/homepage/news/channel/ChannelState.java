/*
 * Mutable holder for one public enabled flag that is set at construction.
 */
package com.mx.garralia.homepage.news.channel;

public class ChannelState {

    public boolean enabled;

    public ChannelState(boolean enabled) {
        this.enabled = enabled;
    }
}
