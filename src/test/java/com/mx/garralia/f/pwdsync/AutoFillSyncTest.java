/*
 * Covers sync of saved website logins. The first test saves a form for one address, pushes it, and
 * checks that the exported record does not hold the password in clear. It then wipes the
 * mxmagicfill table and local version and pulls the form back, expecting username and password
 * restored. The second writes a sync file with a form but no mobile_data, imports it, and expects
 * the export to reuse the record's key. The first test waits for the top-level domain list to
 * finish loading before anything is saved.
 */
package com.mx.garralia.f.pwdsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.pwdmaster.autofill.AutoFillHelper;
import com.mx.garralia.pwdmaster.autofill.AutoFillItem;
import com.mx.garralia.pwdmaster.autofill.FormInfo;
import com.mx.garralia.pwdmaster.autofill.db.AutoFillDataHelper;
import com.mx.garralia.pwdmaster.autofill.db.UrlDomainHelper;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Saved website logins go up to the autofill sync service, encrypted, and come back on another device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoFillSyncTest {

    @Test
    public void aSavedLoginComesBackOnAnotherDevice() throws Exception {
        SignedInUser.signIn();
        UrlDomainHelper.getInstance().initTopLevelDomainList();
        SignedInUser.waitFor("top-level domains", () -> UrlDomainHelper.getInstance().isInited());
        // The autofill type preference is set to 1 with commit, which writes synchronously, before
        // the helper is unregistered and registered again, so registration sees the new value.
        SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).edit()
                .putInt("key_autofill_type_id", 1).commit();
        AutoFillHelper.getInstance().unregister();
        AutoFillHelper.getInstance().register();
        String url = "https://www.mail.example/login";
        AutoFillHelper.getInstance().saveFormInfo(url, "Mail", "carol", "pw-3");

        AutoFillSync sync = new AutoFillSync();
        sync.startSync();
        assertTrue(sync.pushNewDataToServer());
        // the stored form carries the password encrypted, not in clear
        String exported = AutoFillDataHelper.getInstance().exportData();
        assertTrue(exported.length() > 0);
        // Decoded from base64, the first exported record's value must not contain the password
        // text anywhere, so indexOf returns -1.
        assertEquals(-1, new String(android.util.Base64.decode(
                new org.json.JSONObject(exported).getJSONArray("data").getJSONObject(0).getString("value"),
                android.util.Base64.DEFAULT)).indexOf("pw-3"));

        // another device: no saved logins, no version
        BrowserDatabase.getInstance().getCurrentDatabase().delete("mxmagicfill", null, null);
        sync.setLocalVersion(0);
        assertNull(AutoFillHelper.getInstance().getFormInfo(url));

        assertTrue(sync.pullServerData());
        FormInfo fill = AutoFillHelper.getInstance().getFormInfo(url);
        assertNotNull(fill);
        assertEquals("carol", fill.username);
        assertEquals("pw-3", fill.password);
        // After the pull the table holds exactly one item, marked as created from android. Its
        // stored password differs from the plain text, while getFormInfo above returned it
        // decoded, so the password is kept encrypted in the table.
        List<AutoFillItem> items = AutoFillDataHelper.getInstance().queryAll();
        assertEquals(1, items.size());
        assertEquals("android", items.get(0).createFrom);
        assertNotEquals("pw-3", items.get(0).password);
    }

    @Test
    public void aLoginDownloadedWithoutMobileDataIsExportedAgain() throws Exception {
        SignedInUser.signIn();
        // a login that another platform uploaded: its form, and no mobile_data
        String form = new org.json.JSONObject().put("form", new org.json.JSONObject()
                .put("origin", "https://www.mail.example/login").put("user_name_value", "dave")).toString();
        // Wraps the form as one binary record keyed rec-pc, base64 without line wraps, in a file
        // tagged with app and ver, the same layout the export uses.
        String file = new org.json.JSONObject().put("app", "max5-fill").put("ver", 1).put("data", new org.json.JSONArray()
                .put(new org.json.JSONObject().put("key", "rec-pc").put("value_type", "binary")
                        .put("value", android.util.Base64.encodeToString(form.getBytes(), android.util.Base64.NO_WRAP)))).toString();
        // The file is written to the path the helper imports from; downloadFromServer returns the
        // number of records imported, 1 here.
        java.nio.file.Files.write(java.nio.file.Paths.get(AutoFillDataHelper.getInstance().getAutoFillFilePath()), file.getBytes());
        assertEquals(1, AutoFillDataHelper.getInstance().downloadFromServer());

        String exported = AutoFillDataHelper.getInstance().exportData();
        // The first exported record keeps the key rec-pc, so a login that arrived without
        // mobile_data is exported again under its original key.
        assertEquals("rec-pc", new org.json.JSONObject(exported).getJSONArray("data").getJSONObject(0).getString("key"));
    }
}
