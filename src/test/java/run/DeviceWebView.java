package run;

import android.graphics.Picture;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: on a device a "javascript:" URL runs a script in the page shown and leaves the
 * page's URL as it is; Robolectric's WebView takes it for the page's URL (getUrl). This shadow
 * (named in robolectric.properties) keeps the page's URL, still reports the script as the last
 * loaded URL, and keeps the scripts run in the page since it was loaded (as URLs or evaluated).
 * A loaded page enters the back/forward list (Robolectric's keeps none); a request for the focused
 * link's URL is answered with the hit test's link.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {

    private final List<String> scripts = new ArrayList<>();
    /** The newest view that loaded a page while no window held it (one the program made off screen): the engine keeps it until the load ends. */
    public static WebView offScreen;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url == null || !url.startsWith("javascript:")) {
            scripts.clear();
            super.loadUrl(url, additionalHttpHeaders);
            pushEntryToHistory(url);
            if (!web.isAttachedToWindow())
                offScreen = web;
            return;
        }
        String page = getUrl();
        super.loadUrl(url, additionalHttpHeaders);
        ReflectionHelpers.setField(ShadowWebView.class, this, "originalUrl", page);
        scripts.add(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    @RealObject
    private WebView web;

    /** A device records what the page draws (Robolectric's WebView keeps none): here the view's own drawing, at its size. */
    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        web.draw(picture.beginRecording(Math.max(1, web.getWidth()), Math.max(1, web.getHeight())));
        picture.endRecording();
        return picture;
    }

    /** The engine is told to load the page again: printed (the start command's output). */
    @Implementation
    @Override
    protected void reload() {
        super.reload();
        System.out.println("  page reloads: " + getUrl());
    }

    /** The engine is told to stop loading the page: printed. */
    @Implementation
    protected void stopLoading() {
        System.out.println("  page stops loading: " + getUrl());
    }

    /** The engine answers the link under the finger (the hit test's) as the message's "url" and sends it. */
    @Implementation
    protected void requestFocusNodeHref(android.os.Message message) {
        if (message == null)
            return;
        message.getData().putString("url", getHitTestResult() == null ? null : getHitTestResult().getExtra());
        message.sendToTarget();
    }

    /** The "javascript:" URLs and evaluated scripts run in the page since it was loaded, oldest first. */
    public List<String> getScripts() {
        return new ArrayList<>(scripts);
    }
}
