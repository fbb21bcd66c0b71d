/*
 * Reads page text aloud through Android's TextToSpeech engine when the tts script calls speak.
 */
package com.mx.garralia.web.js.impl;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;

import com.mx.garralia.clientview.MxLibraryClientView;
import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;
import com.mx.garralia.web.js.JsObjectDefine;

/**
 * 网页文字朗读
 */
public class JsTTS extends JsObject {

    TextToSpeech.OnInitListener mTtsInitListener = new TextToSpeech.OnInitListener() {

        @Override
        public void onInit(int status) {
        }
    };

    private TextToSpeech mTts;

    public JsTTS(Context context, JsCode jsCode) {
        super(context, jsCode);
        // Only this constructor creates the engine; with the other one, speak throws
        // NullPointerException.
        mTts = new TextToSpeech(context, mTtsInitListener);
    }

    public JsTTS(JsCode jsCode) {
        super(jsCode);
    }

    /**
     * MxLibraryClientView.LibrarySettings.enabled 为false时自己加载
     *
     * @return
     */
    @Override
    public boolean canLoadJs() {
        // Evaluated at each call, so whether loadAllJs runs the tts script follows the current
        // setting: it runs while enabled is true.
        return !MxLibraryClientView.LibrarySettings.enabled;
    }

    @Override
    public String getJsObjectName() {
        return JsObjectDefine.JS_OBJECT_TTS;
    }

    @JavascriptInterface
    public void speak(String text) {
        // QUEUE_FLUSH drops anything still queued, so each call replaces the previous speech.
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }
}
