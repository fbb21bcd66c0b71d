/*
 * Lets page scripts write messages to the app log at warn level under the tag JsTest, through the
 * name given by JsObjectDefine.Js_OBJECT_TEST.
 */
package com.mx.garralia.web.js.impl;

import android.webkit.JavascriptInterface;

import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;
import com.mx.garralia.web.js.JsObjectDefine;
import com.mx.brisarex.log.LogUtils;

/**
 * Debug bridge "test": pages write to the app log through test.log(message).
 */
public class JsTest extends JsObject {
    private static final String LOG_TAG = "JsTest";

    public JsTest(JsCode jsCode) {
        super(jsCode);
    }

    @Override
    public String getJsObjectName() {
        return JsObjectDefine.Js_OBJECT_TEST;
    }

    @JavascriptInterface
    public void log(String message) {
        LogUtils.warn(LOG_TAG, message);
    }
}
