// Stand-in for Crosswalk's org.xwalk.core.XWalkUIClient (no registry serves Crosswalk): the
// callback the note editor overrides.
package org.xwalk.core;

public class XWalkUIClient {
    public XWalkUIClient(XWalkView view) {
    }

    public void onReceivedTitle(XWalkView view, String title) {
    }
}
