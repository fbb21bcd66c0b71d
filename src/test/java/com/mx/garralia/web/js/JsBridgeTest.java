package com.mx.garralia.web.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.clientview.MxWebClientView;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.web.WebViewFragment;
import com.mx.garralia.web.js.impl.JsAutoFill;
import com.mx.garralia.web.js.impl.JsMxBrowser;

import org.junit.Test;
import stubs.server.BrowsingServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class JsBridgeTest {

    @Test
    public void aPageInATabFindsTheBridgesAndTheyAnswerItsCalls() {
        BrowsingServer.register();
        Intent intent = new Intent().putExtra("url", "http://a.example/page");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        MxBrowserActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();
            WebViewFragment fragment = Fragments.find(activity, WebViewFragment.class);
            WebView webView = ((MxWebClientView) fragment.getClientViewManager().getActiveView()).getWebView();

            // what a page's script calls: mmbrowser.getVersionName(), mxautofill.getNonUsernameSignatureCodes()
            JsMxBrowser browser = (JsMxBrowser) shadowOf(webView).getJavascriptInterface(JsObjectDefine.JS_OBJECT_MXBROWSER);
            assertEquals(AppEnvironment.appVersionName, browser.getVersionName());
            assertEquals(AppEnvironment.versionCode, browser.getVersionCode());
            JsAutoFill autoFill = (JsAutoFill) shadowOf(webView).getJavascriptInterface(JsObjectDefine.JS_OBJECT_AUTO_FILL);
            assertTrue(autoFill.getNonUsernameSignatureCodes().contains("password"));
            assertNotNull(shadowOf(webView).getJavascriptInterface(JsObjectDefine.JS_OBJECT_TTS));
            assertNotNull(shadowOf(webView).getJavascriptInterface(JsObjectDefine.JS_OBJECT_READ_MODE));
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
