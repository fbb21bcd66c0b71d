package com.mx.garralia.pwdmaster.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.R;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.pwdmaster.autofill.db.UrlDomainHelper;
import com.mx.garralia.web.PageInTab;
import com.mx.garralia.web.js.JsObjectDefine;
import com.mx.garralia.web.js.impl.JsAutoFill;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import run.DeviceWebView;

/** In the "ask" mode (the default), a login submitted in a page is saved once the user agrees, and fills the page's next visit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class AutoFillInPageTest {

    @Test
    public void aSubmittedLoginIsSavedOnAskingAndFillsTheNextVisit() throws Exception {
        run.ProcessStart.useThisTestsApplication();
        // MxBrowser.onCreate read the save mode through the Application an earlier test left in ApplicationHolder
        AutoFillHelper.getInstance().unregister();
        AutoFillHelper.getInstance().register();
        SignedInUser.signIn();
        UrlDomainHelper.getInstance().initTopLevelDomainList();
        SignedInUser.waitFor("top-level domains", () -> UrlDomainHelper.getInstance().isInited());
        String url = "http://login.shop.example/signin";
        try (PageInTab page = PageInTab.open(url)) {
            WebView web = page.webView();
            // what the page's auto_fill script hands over when the form is submitted
            JSONArray inputs = new JSONArray()
                    .put(new JSONObject().put("id", "email").put("name", "email").put("type", "email").put("value", "alice@shop.example"))
                    .put(new JSONObject().put("id", "pass").put("name", "password").put("type", "password").put("value", "Shop-pass-1"));
            ((JsAutoFill) shadowOf(web).getJavascriptInterface(JsObjectDefine.JS_OBJECT_AUTO_FILL)).catchform(new JSONObject()
                    .put("documentURI", url).put("baseURI", url).put("title", "Shop - Sign in").put("inputs", inputs).toString());
            shadowOf(Looper.getMainLooper()).idle();

            Dialog ask = ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            assertEquals("Save the password for this site?", ((TextView) ask.findViewById(R.id.auto_fill_title)).getText().toString());
            ask.findViewById(R.id.save_or_update_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ask.isShowing());

            // the next visit: the page finishes loading and the browser fills its form
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            DeviceWebView engine = Shadow.extract(web);
            SignedInUser.waitFor("the form filled", () ->
                    engine.getScripts().contains("javascript:mx_form_fill(\"alice@shop.example\" , \"Shop-pass-1\")"));
        }
    }
}
