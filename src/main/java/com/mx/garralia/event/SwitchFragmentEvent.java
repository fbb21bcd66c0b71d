/*
 * Carries one mutable tag string; with only the default constructor, callers assign the tag after
 * creation.
 */
package com.mx.garralia.event;

/**
 * 视图切换事件，当切换视图时发送该事件
 */
public class SwitchFragmentEvent {
    public static final String TAG_MAINVIEW_FRAGMENT = "mainview";
    public static final String TAG_WEBVIEW_FRAGMENT = "webview";

    // 根据Tag给对应的Fragment发送事件，初始化为默认的TAG
    public String tag = TAG_MAINVIEW_FRAGMENT;

}
