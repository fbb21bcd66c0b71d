package com.mx.garralia.event;

/**
 * Events of the plugin part.
 */
public class PluginEvent {
    /**
     * Posted when the default plugins have been imported.
     */
    public static class ImportDefaultFinishEvent {
    }
}
