/*
 * Sends one account card through the card sync service and back. The card is stored locally and
 * pushed. The exported JSON is then checked for the title in clear and the password absent. Next
 * the local table and sync version are wiped, so the pull acts as it would on a fresh device, and
 * the card must come back with title, account and password intact.
 */
package com.mx.garralia.f.pwdsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoItem;
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An account card goes up to the card sync service with its secrets encrypted, and comes back on another device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountInfoSyncTest {

    @Test
    public void aCardComesBackOnAnotherDevice() throws Exception {
        SignedInUser.signIn();
        AccountInfoItem card = new AccountInfoItem();
        card.recordKey = "rk-1";
        card.title = "Shop";
        card.account = "alice@shop.example";
        card.password = "Shop-pass-1";
        card.note = "my shop login";
        // Times are in seconds, not milliseconds, and creation and update time are equal for a new
        // card.
        card.createTime = card.updateTime = System.currentTimeMillis() / 1000L;
        AccountInfoStore.getInstance().insertItem(card, true);

        AccountInfoSync sync = new AccountInfoSync();
        assertTrue(sync.pushNewDataToServer());
        // what goes up carries the title in clear and the password encrypted
        String item = new String(android.util.Base64.decode(new org.json.JSONObject(AccountInfoStore.getInstance()
                .exportToJson()).getJSONArray("data").getJSONObject(0).getString("value"), android.util.Base64.DEFAULT));
        assertTrue(item, item.contains("Shop") && !item.contains("Shop-pass-1"));

        // another device: no cards, no version
        BrowserDatabase.getInstance().getCurrentDatabase().delete("account_info", null, null);
        sync.setLocalVersion(0);
        assertTrue(sync.pullServerData());
        List<AccountInfoItem> cards = AccountInfoStore.getInstance().getAllItems(true);
        assertEquals(1, cards.size());
        assertEquals("Shop", cards.get(0).title);
        assertEquals("alice@shop.example", cards.get(0).account);
        // The password returns as plain text, so the pull decrypts what the push encrypted.
        assertEquals("Shop-pass-1", cards.get(0).password);
    }
}
