// Stand-in for Crosswalk's extension manager, returned by XWalkView.getExtensionManager() (no
// registry serves Crosswalk): the member the note editor calls.
package org.xwalk.core;

public class XWalkExtensionManager {
    public void onDestroy() {
    }
}
