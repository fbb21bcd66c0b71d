/*
 * Opens a page in a tab and reads back, through the Robolectric WebView shadow, the JavaScript
 * interfaces registered under the names in JsObjectDefine. The browser and autofill objects are
 * cast to their classes and called directly, as a page's script would call them. The TTS and
 * read-mode objects are only checked to be present.
 */
package com.mx.garralia.web.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.web.PageInTab;
import com.mx.garralia.web.js.impl.JsAutoFill;
import com.mx.garralia.web.js.impl.JsMxBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class JsBridgeTest {

    @Test
    public void aPageInATabFindsTheBridgesAndTheyAnswerItsCalls() {
        try (PageInTab page = PageInTab.open("http://a.example/page")) {
            WebView webView = page.webView();

            // what a page's script calls: mmbrowser.getVersionName(), mxautofill.getNonUsernameSignatureCodes()
            JsMxBrowser browser = (JsMxBrowser) shadowOf(webView).getJavascriptInterface(JsObjectDefine.JS_OBJECT_MXBROWSER);
            // Both version getters are compared with AppEnvironment's fields, so the bridge must
            // hand those values to the page unchanged.
            assertEquals(AppEnvironment.appVersionName, browser.getVersionName());
            assertEquals(AppEnvironment.versionCode, browser.getVersionCode());
            JsAutoFill autoFill = (JsAutoFill) shadowOf(webView).getJavascriptInterface(JsObjectDefine.JS_OBJECT_AUTO_FILL);
            // "password" has to be among the codes the autofill object reports as not naming a
            // username.
            assertTrue(autoFill.getNonUsernameSignatureCodes().contains("password"));
            assertNotNull(shadowOf(webView).getJavascriptInterface(JsObjectDefine.JS_OBJECT_TTS));
            assertNotNull(shadowOf(webView).getJavascriptInterface(JsObjectDefine.JS_OBJECT_READ_MODE));
        }
    }
}
