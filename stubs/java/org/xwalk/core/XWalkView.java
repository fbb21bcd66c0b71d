// Stand-in for Crosswalk's org.xwalk.core.XWalkView (no registry serves Crosswalk). Only the
// member the project calls: evaluateJavascript, which here runs nothing and answers null.
// The note editor's members: the (Context, AttributeSet) constructor fails as Crosswalk does
// without its native core (the editor then falls back to WebView); the rest hold what they get.
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        throw new UnsatisfiedLinkError("libxwalkcore.so is not present");
    }

    private final XWalkSettings settings = new XWalkSettings();

    public XWalkSettings getSettings() {
        return settings;
    }

    public void load(String url, String content) {
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public void setUIClient(XWalkUIClient client) {
    }

    public void setResourceClient(XWalkResourceClient client) {
    }

    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    public void onDestroy() {
    }

    public XWalkExtensionManager getExtensionManager() {
        return null;
    }

    public int getContentHeight() {
        return 0;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (callback != null) {
            callback.onReceiveValue(null);
        }
    }
}
