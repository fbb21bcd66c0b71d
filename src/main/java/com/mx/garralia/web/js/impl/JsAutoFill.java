/*
 * Page-side bridge for the autofill script: the script asks for stored credentials of a URL, hands
 * captured forms to the autofill manager, asks whether autofill is on, and pulls pattern strings
 * for spotting username fields, password fields and login buttons. Each pattern is a fixed
 * alternation with the manager's signature text appended.
 */
package com.mx.garralia.web.js.impl;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mx.garralia.event.AutoFillGetUserPassword;
import com.mx.garralia.pwdmaster.autofill.MxAutoFillManager;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;
import com.mx.garralia.web.js.JsObjectDefine;
import com.mx.brisarex.log.LogUtils;

/**
 * 支持密码管理器及自动填写注入对象
 **/
public class JsAutoFill extends JsObject {
    private final String LOG_TAG = "JsAutoFill";

    public JsAutoFill(JsCode jsCode) {
        super(jsCode);
    }

    @Override
    public String getJsObjectName() {
        return JsObjectDefine.JS_OBJECT_AUTO_FILL;
    }

    @JavascriptInterface
    public void getUserAndPassword(String url) {
        // Null or empty URLs post nothing; otherwise the request goes out as an event and no
        // answer is returned here.
        if (!TextUtils.isEmpty(url)) {
            ActivityUtils.postEvent(new AutoFillGetUserPassword(url));
        }
    }

    @JavascriptInterface
    public void catchform(String formInfo) {
        LogUtils.warn(LOG_TAG, "catchForm");
        MxAutoFillManager.getInstance().saveFormInfo(formInfo);
    }

    @JavascriptInterface
    public boolean enableAutoFill() {
        LogUtils.warn(LOG_TAG, "enableAutoFill:" + MxAutoFillManager.getInstance().getState());
        // Autofill counts as enabled for every manager state except 2.
        return MxAutoFillManager.getInstance().getState() != 2;
    }

    @JavascriptInterface
    public String getUsernameSignatureCodes() {

        // Java turns \\s into \s, which as a regular expression lets 邮 箱 match as well as 邮箱.
        String defaultUsernameSearchStrings = "user|.*username|.*phone|.*email|.*account|用户名|手机号|邮\\s*箱|帐\\s*号|账\\s*号|账户名";
        // No separator is added, so a signature such as |login_id would extend the alternation to
        // end in 账户名|login_id.
        return defaultUsernameSearchStrings + MxAutoFillManager.getInstance().getSignature(3);
    }

    @JavascriptInterface
    public String getNonUsernameSignatureCodes() {

        String defaultNonUsernameSearchStrings = "password";
        return defaultNonUsernameSearchStrings + MxAutoFillManager.getInstance().getSignature(4);
    }

    @JavascriptInterface
    public String getLoginButtonSignatureCodes() {

        String deafultLoginButtonSearchStrings = "登\\s*录|.*submit.*|提\\s*交|.*login.*";
        return deafultLoginButtonSearchStrings + MxAutoFillManager.getInstance().getSignature(5);
    }

    @JavascriptInterface
    public String getNonLoginButtonSignatureCodes() {

        String defaultNonLoginButtonSearchStrings = "password|username";
        return defaultNonLoginButtonSearchStrings + MxAutoFillManager.getInstance().getSignature(6);
    }

    @JavascriptInterface
    public String getTest() {
        return JsObjectDefine.JS_OBJECT_AUTO_FILL;
    }
}
