package run;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: on a device a "javascript:" URL runs a script in the page shown and leaves the
 * page's URL as it is; Robolectric's WebView takes it for the page's URL (getUrl). This shadow
 * (named in robolectric.properties) keeps the page's URL, still reports the script as the last
 * loaded URL, and keeps the scripts run in the page since it was loaded.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {

    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url == null || !url.startsWith("javascript:")) {
            scripts.clear();
            super.loadUrl(url, additionalHttpHeaders);
            return;
        }
        String page = getUrl();
        super.loadUrl(url, additionalHttpHeaders);
        ReflectionHelpers.setField(ShadowWebView.class, this, "originalUrl", page);
        scripts.add(url);
    }

    /** The "javascript:" URLs run in the page since it was loaded, oldest first. */
    public List<String> getScripts() {
        return new ArrayList<>(scripts);
    }
}
