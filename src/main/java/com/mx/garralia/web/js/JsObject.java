/*
 * Base for Java objects handed to addJavascriptInterface: each names itself for the page and may
 * carry a script, and the flag tells JsFactory.loadAllJs to leave that script to the caller.
 */
package com.mx.garralia.web.js;

import android.content.Context;

/**
 * JavaScript对象基类，具体的JSOBject都要继承该基类
 */
public abstract class JsObject {

    public Context mContext;

    /**
     * 要注入页面的js代码
     */
    public JsCode mJsCode;

    /**
     * 是否自己加载js，默认由其他地方加载
     */
    private boolean mLoadYourself = false;

    /**
     * This form leaves mContext null and the flag false, so loadAllJs will run the script.
     */
    public JsObject(JsCode jsCode) {
        this(null, jsCode);
    }

    public JsObject(JsCode jsCode, boolean loadJs) {
        this(null, jsCode, loadJs);
    }

    public JsObject(Context context, JsCode jsCode) {
        this(context, jsCode, false);
    }

    public JsObject(Context context, JsCode jsCode, boolean loadJs) {
        mContext = context;
        mJsCode = jsCode;
        mLoadYourself = loadJs;
    }

    /**
     * 获取原生Js对象注入名字
     *
     * @return
     */
    public abstract String getJsObjectName();

    /**
     * 是否需要自己加载，默认其他地方加载
     *
     * @return
     */
    public boolean canLoadJs() {
        return mLoadYourself;
    }

    public Object getJsObject() {
        return this;
    }

    public JsCode getJsScript() {
        return mJsCode;
    }
}
