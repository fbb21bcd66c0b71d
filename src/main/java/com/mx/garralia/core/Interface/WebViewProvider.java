/*
 * Single-method contract for anything that can hand out its WebView.
 */
package com.mx.garralia.core.Interface;

import android.webkit.WebView;

public interface WebViewProvider
{
    WebView getWebView();
}
