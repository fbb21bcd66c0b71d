package com.mx.garralia.web.js.impl;

import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;

/**
 * A script with no native methods of its own (night mode, day mode), registered under the name
 * it is given.
 */
public class JsCommonMode extends JsObject {
    private final String mObjectName;

    public JsCommonMode(JsCode jsCode, String objectName, boolean loadYourself) {
        super(jsCode, loadYourself);
        mObjectName = objectName;
    }

    @Override
    public String getJsObjectName() {
        return mObjectName;
    }
}
