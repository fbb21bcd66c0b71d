// Stand-in for Crosswalk's org.xwalk.core.XWalkPreferences (no registry serves Crosswalk): the
// member CrossWalkUtils calls. No preference is ever set here, so every key reads false, as
// Crosswalk's defaults for the keys the app reads.
package org.xwalk.core;

public class XWalkPreferences {
    public static boolean getBooleanValue(String key) {
        return false;
    }
}
