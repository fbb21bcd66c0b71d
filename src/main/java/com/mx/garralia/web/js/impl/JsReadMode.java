/*
 * Receives the article body extracted by the read-mode script and posts it on the bus as a
 * ReadModeEvent of type TYPE_READ_BODY.
 */
package com.mx.garralia.web.js.impl;

import android.webkit.JavascriptInterface;

import com.mx.garralia.event.ReadModeEvent;
import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;
import com.mx.garralia.web.js.JsObjectDefine;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;

public class JsReadMode extends JsObject {

    private final String LOG_TAG = "JsReadMode";

    public JsReadMode(JsCode jsCode) {
        super(jsCode);
    }

    /**
     * JsFactory uses this form with true, so loadAllJs skips this script.
     */
    public JsReadMode(JsCode jsCode, boolean loadJs) {
        super(jsCode, loadJs);
    }

    @Override
    public String getJsObjectName() {
        return JsObjectDefine.JS_OBJECT_READ_MODE;
    }

    @JavascriptInterface
    public void getReadBodyHtml(String html){
        // The whole HTML is logged at info level on every call.
        LogUtils.info(LOG_TAG, "getReadBodyHtml:" + html);
        BusProvider.getInstance().post(new ReadModeEvent(ReadModeEvent.TYPE_READ_BODY, html));
    }
}
