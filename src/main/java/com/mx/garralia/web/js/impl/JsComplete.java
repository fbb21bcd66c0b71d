package com.mx.garralia.web.js.impl;

import android.webkit.JavascriptInterface;

import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;
import com.mx.garralia.web.js.JsObjectDefine;
import com.mx.brisarex.log.LogUtils;

/**
 * Bridge "mxcomplete": the injected script reports when a page's document has finished loading;
 * the last completed URL is kept.
 */
public class JsComplete extends JsObject {
    private static final String LOG_TAG = "JsComplete";

    private volatile String lastCompletedUrl;

    public JsComplete(JsCode jsCode) {
        super(jsCode);
    }

    @Override
    public String getJsObjectName() {
        return JsObjectDefine.JS_OBJECT_COMPLETE;
    }

    @JavascriptInterface
    public void onComplete(String url) {
        lastCompletedUrl = url;
        LogUtils.warn(LOG_TAG, "complete: " + url);
    }

    public String getLastCompletedUrl() {
        return lastCompletedUrl;
    }
}
