/*
 * Gives pages read-only access to app and device values kept in AppEnvironment, plus the
 * image-loading choice, under the name from JS_OBJECT_MXBROWSER. It is registered with no script,
 * so JsFactory.loadAllJs never runs anything for it; only its methods are exposed once
 * injectJsObject adds it.
 */
package com.mx.garralia.web.js.impl;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.settings.SmartDisplayImageController;
import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;
import com.mx.garralia.web.js.JsObjectDefine;
import com.mx.brisarex.codec.CryptoUtils;

public class JsMxBrowser extends JsObject {
    private Context mContext = null;

    private WebView mWebView = null;

    public JsMxBrowser(JsCode jsCode) {
        super(jsCode);
    }

    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    @JavascriptInterface
    public String getObjectName() {
        return JsObjectDefine.JS_OBJECT_MXBROWSER;
    }

    @Override
    public String getJsObjectName() {
        return JsObjectDefine.JS_OBJECT_MXBROWSER;
    }

    @JavascriptInterface
    public String getDeviceId() {
        return AppEnvironment.imei;
    }

    @JavascriptInterface
    public String getMxLang() {
        return AppEnvironment.language;
    }

    @JavascriptInterface
    public String getLanguage() {
        return AppEnvironment.language;
    }

    @JavascriptInterface
    public String getChannelId() {
        return AppEnvironment.channelId;
    }

    @JavascriptInterface
    public int getVersionCode() {
        return AppEnvironment.versionCode;
    }

    @JavascriptInterface
    public String getVersionName() {
        return AppEnvironment.appVersionName;
    }

    @JavascriptInterface
    public int getPlatformCode() {
        return 2;
    }

    @JavascriptInterface
    public String getAndroidId() {
        return AppEnvironment.androidId;
    }

    @JavascriptInterface
    public String getDeviceType() {
        return AppEnvironment.deviceType;
    }

    @JavascriptInterface
    public String getCountry() {
        return AppEnvironment.country;
    }

    /**
     * 返回的Android版本号
     */
    @JavascriptInterface
    public String getSysReleaseVersion() {
        return AppEnvironment.ANDROID_VERSION;
    }

    @JavascriptInterface
    public boolean isAutoLoadImage() {
        Log.i("isAutoLoadImage", "isAutoLoadImage has been called.");
        return SmartDisplayImageController.getInstance().shouldLoadImages();
    }

    @JavascriptInterface
    public String getEncodedDeviceCloudId() {
        // Starts empty so any encryption failure reaches the page as an empty string rather than
        // an exception.
        String deviceCloudId = "";
        try {
            deviceCloudId = CryptoUtils.encryptUrl(AppEnvironment.getCloudDeviceId(), "YOUR_ENCRYPTION_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceCloudId;
    }

    /**
     * @return 是否支持时间线功能
     */
    @JavascriptInterface
    public boolean isSupportTimeLine() {
        // Reports AppEnvironment.initialized, so the answer is false until that flag is set.
        return AppEnvironment.initialized;
    }

}
