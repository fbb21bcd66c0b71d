/*
 * Names used both as JsFactory map keys and as the global names pages see through
 * addJavascriptInterface, so each value must be unique.
 */
package com.mx.garralia.web.js;

/**
 * Js的名字，避免一些硬编码写死在代码里，便于管理。
 **/

public final class JsObjectDefine {
    public static final String JS_OBJECT_MXBROWSER = "mmbrowser";
    public static final String Js_OBJECT_TEST = "test";
    public static final String JS_OBJECT_AUTO_FILL = "mxautofill";
    public static final String JS_OBJECT_COMPLETE = "mxcomplete";
    public static final String JS_OBJECT_TTS = "tts";
    public static final String JS_OBJECT_SELECT_TEXT = "mx_select_text";
    /**
     * Returned by JsTouchIconExtractor, which initAllJs does not register, so getJsObject rejects
     * this key.
     */
    public static final String JS_CODE_TOUCH_ICON_EXTRACTOR = "touch_icon_extractor";
    public static final String JS_OBJECT_READ_MODE = "mxreadmode";
    public static final String JS_OBJECT_NEWS = "rssRead";
    public static final String JS_OBJECT_NIGHTMODE = "nightmode";
    public static final String JS_OBJECT_DAYTIMEMODE = "daytimemode";
    public static final String JS_OBJECT_NEWS_OVERSEAS = "rssReadOverseas";
}
