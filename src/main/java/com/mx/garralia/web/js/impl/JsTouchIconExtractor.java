/*
 * Bridge through which a page script reports its touch icons as a JSON array of objects with sizes
 * and href; it finds the entry with the largest usable size. JsFactory.initAllJs does not register
 * it.
 */
package com.mx.garralia.web.js.impl;

import android.webkit.JavascriptInterface;

import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;
import com.mx.garralia.web.js.JsObjectDefine;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.text.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsTouchIconExtractor extends JsObject {
    private static final String TAG = "JsTouchIconExtractor";

    public JsTouchIconExtractor(JsCode jsCode) {
        super(jsCode);
    }

    @JavascriptInterface
    public void onReceivedTouchIcons(String webUrl, String iconInfo) {
        // 获取最大的图像
        try {
            JSONArray array = new JSONArray(iconInfo);
            // An entry of size 0 is never picked, and -1 marks that no entry has a usable size
            // yet.
            int largestSize = 0;
            int largestIndex = -1;
            for (int index = 0; index < array.length(); index++) {
                JSONObject jsonObject = array.getJSONObject(index);
                // getString throws JSONException when sizes is missing, which ends the whole scan
                // through the catch below.
                String sizes = jsonObject.getString("sizes");
                if (!UrlUtils.isBlank(sizes)) {
                    // Each sizes value must be two integers joined by x; for 180x120 the size is
                    // min(180, 120) = 120, so tall or wide icons count by their short side.
                    String[] ws = sizes.split("x");
                    int xSize = Integer.valueOf(ws[0]);
                    int ySize = Integer.valueOf(ws[1]);
                    int size = Math.min(xSize, ySize);
                    // Strict comparison keeps the earliest entry on ties.
                    if (size > largestSize) {
                        largestSize = size;
                        largestIndex = index;
                    }
                }
            }
            if (largestIndex >= 0 && largestIndex < array.length()) {
                array.getJSONObject(largestIndex).getString("href");
                // 延迟1秒执行
                AsyncExecutor.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 1000L);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getJsObjectName() {
        return JsObjectDefine.JS_CODE_TOUCH_ICON_EXTRACTOR;
    }
}
