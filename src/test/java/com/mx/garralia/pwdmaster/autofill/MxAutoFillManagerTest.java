/*
 * Feeds MxAutoFillManager.saveFormInfo a JSON form shaped like what a page's script hands over,
 * and reads it back through AutoFillHelper.getFormInfo and AutoFillDataHelper.searchItems. setUp
 * signs in and waits for the top-level domain list before any test runs. setMode writes the save
 * mode preference and re-registers AutoFillHelper so it takes the new mode. Mode 1 is expected to
 * save without asking and mode 2 to save nothing.
 */
package com.mx.garralia.pwdmaster.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.pwdmaster.autofill.db.AutoFillDataHelper;
import com.mx.garralia.pwdmaster.autofill.db.UrlDomainHelper;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Saving a login form caught in a page, and filling it back, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MxAutoFillManagerTest {

    @Before
    public void setUp() throws Exception {
        SignedInUser.signIn();
        // sites are told apart by their main domain, known once the top-level domain list is imported
        UrlDomainHelper.getInstance().initTopLevelDomainList();
        SignedInUser.waitFor("top-level domains", () -> UrlDomainHelper.getInstance().isInited());
    }

    /**
     * Builds a form whose documentURI and baseURI are the same url, with a user name input, a
     * password input, and a search input.
     */
    private static String form(String url, String title, String user, String password) throws Exception {
        JSONArray inputs = new JSONArray();
        inputs.put(new JSONObject().put("id", "login-name").put("name", "username").put("value", user));
        inputs.put(new JSONObject().put("id", "login-pass").put("name", "password").put("value", password));
        // A field that is neither user name nor password and has an empty id; the assertions on
        // username and password show it is not taken as a credential.
        inputs.put(new JSONObject().put("id", "").put("name", "q").put("value", "search words"));
        return new JSONObject().put("documentURI", url).put("baseURI", url).put("title", title)
                .put("inputs", inputs).toString();
    }

    /**
     * The preference is committed before re-registering, since re-registering is what makes
     * AutoFillHelper act on the new mode.
     */
    private static void setMode(int mode) {
        SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).edit()
                .putInt("key_autofill_type_id", mode).commit();
        AutoFillHelper.getInstance().unregister();
        AutoFillHelper.getInstance().register();
    }

    @Test
    public void aSubmittedLoginIsSavedAutomaticallyAndFilledBack() throws Exception {
        setMode(1);
        String url = "https://login.shop.example/signin";
        // A login form in a page without a title and without a "title" input is saved too.
        MxAutoFillManager.getInstance().saveFormInfo(form(url, "", "alice", "pw-1"));

        // Asking with the same url returns the credentials just saved.
        FormInfo fill = AutoFillHelper.getInstance().getFormInfo(url);
        assertNotNull(fill);
        assertEquals("alice", fill.username);
        assertEquals("pw-1", fill.password);
        // A search by the main domain finds the login saved on login.shop.example, once.
        List<AutoFillItem> saved = AutoFillDataHelper.getInstance().searchItems("shop.example");
        assertEquals(1, saved.size());
        // Logins saved from a page are marked as created from "android".
        assertEquals("android", saved.get(0).createFrom);
    }

    @Test
    public void aLoginIsNotOfferedOnASiteWhoseNameEndsItsHost() throws Exception {
        setMode(1);
        MxAutoFillManager.getInstance().saveFormInfo(form("https://login.myshop.example/signin", "", "alice", "pw-1"));
        assertNull(AutoFillHelper.getInstance().getFormInfo("https://www.shop.example/signin"));
    }

    @Test
    public void neverModeSavesNothing() throws Exception {
        setMode(2);
        String url = "https://login.bank.example/signin";
        MxAutoFillManager.getInstance().saveFormInfo(form(url, "Bank", "bob", "pw-2"));
        // In mode 2 the form is dropped, so nothing comes back for the same url.
        assertNull(AutoFillHelper.getInstance().getFormInfo(url));
    }
}
