/*
 * Reads a script once, from assets under js/ or from a raw resource, keeps the text and hands it
 * out with a javascript: prefix for JsFactory.loadJs.
 */
package com.mx.garralia.web.js;

import android.content.Context;
import android.content.res.Resources;

import com.mx.brisarex.codec.IoUtils;

import java.io.InputStream;

/**
 * 从assets或raw资源中读取js代码
 **/
public class JsFileCode implements JsCode {
    private String mJsCode = null;

    public JsFileCode(Context context, String fileName) {
        mJsCode = getFromAssets(context, fileName);
    }


    public JsFileCode(Context context, final int jsResLayout) {
        mJsCode = getFromRaw(context, jsResLayout);
    }

    @Override
    public String getJsCode() {
        // The prefix is stored back, so repeated calls don't stack it; if reading failed the text
        // is null and this call throws NullPointerException.
        if (!mJsCode.startsWith("javascript:")) {
            mJsCode = "javascript:" + mJsCode;
        }

        return mJsCode;
    }

    private String getFromAssets(Context context, String fileName) {
        String filePath = "js";
        String result = null;
        try {
            // For fileName auto_fill the path becomes js/auto_fill.js.
            filePath += '/' + fileName + ".js";
            InputStream in = context.getAssets().open(filePath);
            result = IoUtils.readString(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getFromRaw(Context context, String resName) {
        Resources resources = context.getResources();
        final int filenumber = resources.getIdentifier(resName, "raw",
                context.getPackageName());

        return getFromRaw(context, filenumber);
    }

    private String getFromRaw(Context context, final int jsResLayout) {
        // An unknown id throws Resources.NotFoundException out of the constructor.
        String treeJs = IoUtils.readString(context.getResources().openRawResource(jsResLayout));
        return treeJs;
    }
}
