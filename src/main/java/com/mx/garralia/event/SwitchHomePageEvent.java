/*
 * Carries a tag naming a home page; the constructor replaces the "home" default, and nothing
 * limits it to the three constants.
 */
package com.mx.garralia.event;

public class SwitchHomePageEvent {
    public static final String TAG_HOME = "home";
    public static final String TAG_MOERKU = "moerku";
    public static final String TAG_USER_CENTER = "user_center";

    public String tag = "home";

    public SwitchHomePageEvent(String tag) {
        this.tag = tag;
    }
}
