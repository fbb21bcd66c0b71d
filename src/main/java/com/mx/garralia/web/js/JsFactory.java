/*
 * Holds one registry of JsObject bridges keyed by the name each shows to pages, and wires them
 * into web views. getInstance builds the registry on first use. Callers then add the objects with
 * injectJsObject or injectAllJsObject and run scripts with loadAllJs or by key. Script text goes
 * through loadJs, which makes sure it starts with javascript and hands it to WebView.loadUrl or
 * XWalkView.evaluateJavascript. The map is shared, so every view gets the same object instances.
 */
package com.mx.garralia.web.js;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import com.mx.garralia.R;
import com.mx.garralia.homepage.news.details.JsObjRssReader;
import com.mx.garralia.homepage.news.details.JsOverseasRssReader;
import com.mx.garralia.web.js.impl.JsAutoFill;
import com.mx.garralia.web.js.impl.JsCommonMode;
import com.mx.garralia.web.js.impl.JsComplete;
import com.mx.garralia.web.js.impl.JsMxBrowser;
import com.mx.garralia.web.js.impl.JsReadMode;
import com.mx.garralia.web.js.impl.JsSelectText;
import com.mx.garralia.web.js.impl.JsTTS;
import com.mx.garralia.web.js.impl.JsTest;
import com.mx.brisarex.log.ApplicationHolder;

import java.util.HashMap;
import java.util.Map;

import org.xwalk.core.XWalkView;

/**
 * 使用方法：
 * JsFactory.getInstance().initAllJs(AppEnvironment.getContext());
 * JsFactory.getInstance().injectAllJsObject(webView);
 * JsFactory.getInstance().loadAllJs(webView);
 */
public class JsFactory {
    private final static String LOGTAG = "JsFactory";

    private static JsFactory instance = null;

    /**
     * Keyed by getJsObjectName(); a second object with the same name replaces the first.
     */
    private Map<String, JsObject> mAllJsObjects = new HashMap<>();

    /**
     * Later calls return the same instance without running initAllJs again.
     */
    public static JsFactory getInstance() {
        if (null == instance) {
            instance = new JsFactory();
            // every WebView, browsing or not, finds the JS objects ready
            instance.initAllJs(ApplicationHolder.getApplicationContext());
        }
        return instance;
    }

    private JsFactory() {

    }

    /**
     * 获取原生 raw层的js用字段接收方便后面使用
     *
     * @param context
     * @param jsResLayout
     * @return
     */
    public String loadJsByRes(Context context, final int jsResLayout) {
        // Reads the raw resource anew on every call and returns it already prefixed with
        // javascript:.
        return new JsFileCode(context, jsResLayout).getJsCode();
    }

    public void initAllJs(Context activity) {
        // Clearing first means a repeated call rebuilds every object, including a new TextToSpeech
        // engine in JsTTS, instead of keeping old ones.
        mAllJsObjects.clear();

        // webView也需要
        JsMxBrowser mxbrowser = new JsMxBrowser(null);
        mAllJsObjects.put(mxbrowser.getJsObjectName(), mxbrowser);

        JsTest test = new JsTest(new JsFileCode(activity, R.raw.test));
        mAllJsObjects.put(test.getJsObjectName(), test);

        JsAutoFill autoFill = new JsAutoFill(new JsFileCode(activity, R.raw.auto_fill));
        mAllJsObjects.put(autoFill.getJsObjectName(), autoFill);

        JsComplete complete = new JsComplete(new JsFileCode(activity, R.raw.mxcomplete));
        mAllJsObjects.put(complete.getJsObjectName(), complete);

        JsTTS tts = new JsTTS(activity, new JsFileCode(activity, R.raw.tts));
        mAllJsObjects.put(tts.getJsObjectName(), tts);

        JsSelectText mxSelectText = new JsSelectText(activity,
                new JsFileCode(activity, R.raw.select_text));
        mAllJsObjects.put(mxSelectText.getJsObjectName(), mxSelectText);

        // JsReadMode passes true to JsObject, so loadAllJs skips its script and it has to be run
        // by key, e.g. loadJsByObjectKey(view, JS_OBJECT_READ_MODE).
        JsReadMode mxReadMode = new JsReadMode(new JsFileCode(activity, R.raw.readmode), true);
        mAllJsObjects.put(mxReadMode.getJsObjectName(), mxReadMode);

        JsCommonMode mxDayTime = new JsCommonMode(new JsFileCode(activity,
                R.raw.daytimemode), JsObjectDefine.JS_OBJECT_DAYTIMEMODE, true);
        mAllJsObjects.put(mxDayTime.getJsObjectName(), mxDayTime);
        JsCommonMode mxNightMode = new JsCommonMode(new JsFileCode(activity, R.raw.nightmode), JsObjectDefine.JS_OBJECT_NIGHTMODE, true);
        mAllJsObjects.put(mxNightMode.getJsObjectName(), mxNightMode);

        JsObjRssReader newsReader = new JsObjRssReader(new JsFileCode(activity,
                R.raw.rss), JsObjectDefine.JS_OBJECT_NEWS, true);
        mAllJsObjects.put(newsReader.getJsObjectName(), newsReader);

        JsOverseasRssReader overseasRssReader = new JsOverseasRssReader(new JsFileCode(activity,
                R.raw.overseas_rss), JsObjectDefine.JS_OBJECT_NEWS_OVERSEAS, true);
        mAllJsObjects.put(overseasRssReader.getJsObjectName(), overseasRssReader);
    }

    /**
     * Throws IllegalArgumentException for any name initAllJs did not register, e.g.
     * JS_CODE_TOUCH_ICON_EXTRACTOR.
     */
    public JsObject getJsObject(String objectName) {
        JsObject jsObject;

        jsObject = mAllJsObjects.get(objectName);
        if (null == jsObject) {
            throw new IllegalArgumentException(
                    "can't find the JsObject with this " + objectName
                            + ",Please check the init");
        }
        return mAllJsObjects.get(objectName);
    }

    // 加载所有不需要自己加载的JavaScript脚本
    public void loadAllJs(WebView webView) {
        JsObject jsObject;

        // HashMap order is unspecified, so the scripts run in no fixed order and must not depend
        // on one another.
        for (String objectName : mAllJsObjects.keySet()) {
            jsObject = mAllJsObjects.get(objectName);

            // Runs only objects that have a script and do not load it themselves; JsTTS answers
            // canLoadJs from a live setting, so its script is included only while that library
            // setting is enabled.
            if (jsObject.getJsScript() != null && !jsObject.canLoadJs()) {
                loadJs(webView, jsObject.getJsScript().getJsCode());
            }
        }
    }

    /**
     * 注入一个WebView需要的对象
     */
    public void injectAllJsObject(WebView webView) {
        JsObject jsObject;

        // Every registered object is added, including those whose scripts loadAllJs skips, so
        // their methods are ready once their script is run later.
        for (String objectName : mAllJsObjects.keySet()) {
            jsObject = mAllJsObjects.get(objectName);
            injectJsObject(webView, jsObject);
        }
    }

    /**
     * 注入需要的对象
     */
    @SuppressLint("JavascriptInterface")
    public void injectJsObject(WebView webView, JsObject jsObject) {
        // The page sees the object as a global under getJsObjectName(), e.g. mxautofill for
        // JsAutoFill; on newer Android only @JavascriptInterface methods are reachable.
        webView.addJavascriptInterface(jsObject, jsObject.getJsObjectName());
    }

    public void loadJs(WebView webView, JsCode jsCode) {
        loadJs(webView, jsCode.getJsCode());
    }

    public void loadJs(XWalkView webView, JsCode jsCode) {
        loadJs(webView, jsCode.getJsCode());
    }

    public void loadJsByObjectKey(WebView webView, String objectKey) {
        // The key must name an object that carries a script; JsMxBrowser has none, so its key ends
        // in a NullPointerException.
        loadJs(webView, getJsObject(objectKey).getJsScript().getJsCode());
    }

    public void loadJsByObjectKey(XWalkView xWalkView, String objectKey) {
        loadJs(xWalkView, getJsObject(objectKey).getJsScript().getJsCode());
    }

    /**
     * 这个是即时加载的，不保存的
     *
     * @param webView
     * @param code
     */
    public void loadJs(WebView webView, String code) {
        // The check is for javascript without the colon, so text already carrying javascript: from
        // JsFileCode passes unchanged, while foo() becomes javascript:foo().
        if (!code.startsWith("javascript")) {
            code = "javascript:" + code;
        }
        // Running script through loadUrl gives no return value back to Java.
        webView.loadUrl(code);
    }

    /**
     * 加载js脚本 支持crosswalk
     *
     * @param webView
     * @param code
     */
    public void loadJs(XWalkView webView, String code) {
        if (!code.startsWith("javascript")) {
            code = "javascript:" + code;
        }
        // No callback is passed, so any result of the script is dropped.
        webView.evaluateJavascript(code, null);
    }
}
