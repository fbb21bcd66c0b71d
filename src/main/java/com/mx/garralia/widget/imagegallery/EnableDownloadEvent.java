/*
 * Carries whether downloading is allowed and the page index it applies to, for posting on the
 * event bus.
 */
package com.mx.garralia.widget.imagegallery;

/**
 * 事件：是否可以启动下载
 */
public class EnableDownloadEvent {
    public boolean enabled = false;
    
    public int index = 0;
    
    public EnableDownloadEvent(boolean enabled, int index) {
        this.enabled = enabled;
        this.index = index;
    }
}
