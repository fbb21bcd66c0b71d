/*
 * Supplies a script string, prefixed javascript:, ready for JsFactory.loadJs.
 */
package com.mx.garralia.web.js;

public interface JsCode {
    /**
     * 获取JsCode字符串，并且格式为javascript:xxx()
     *
     * @return
     */
    String getJsCode();
}
