/*
 * Passes text the user selected in a page, with the page title and URL, to the app as a
 * WebSelectEvent on the bus.
 */
package com.mx.garralia.web.js.impl;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;
import com.mx.garralia.web.js.JsObjectDefine;
import com.mx.brisarex.bus.BusProvider;

/**
 * 接收网页中选中的文字
 */
public class JsSelectText extends JsObject {

    public JsSelectText(Context context, JsCode jsCode) {
        // Always true, so loadAllJs never runs the select_text script; it has to be run by key.
        super(context, jsCode, true);
    }

    @Override
    public String getJsObjectName() {
        return JsObjectDefine.JS_OBJECT_SELECT_TEXT;
    }

    @JavascriptInterface
    public void selectText(String title, String content, String url) {
        WebSelectEvent event = new WebSelectEvent();
        event.setContent(content);
        event.setTitle(title);
        event.setUrl(url);

        BusProvider.getInstance().post(event);
    }
}
