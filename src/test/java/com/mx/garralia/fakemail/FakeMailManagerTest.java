/*
 * Drives the alias mail manager against a local settings server. The first test turns each
 * listener callback into a string in a shared list, then requests the user's mailbox, adds an
 * alias, switches it off and lists aliases. Between steps it waits on those strings, because the
 * answers arrive later. The second test opens the alias screen, taps add, and checks that the
 * mailbox domain shown on the add screen survives an activity recreate.
 */
package com.mx.garralia.fakemail;

import static com.mx.garralia.account.AccountManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.note.SignedInUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.SettingsServer;

/** The alias mail of a signed-in user against the local mail service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FakeMailManagerTest {

    @Test
    public void aliasesAreAddedListedAndSwitchedOff() throws Exception {
        SignedInUser.signIn();
        SettingsServer.register();

        // The user id is parsed to an int because saveAddress and queryAddresses take a number,
        // while requestMail takes the string.
        final int uid = Integer.parseInt(AccountManager.getInstance().getUserId());
        // The manager is reset before getInstance so no earlier test's listeners or data carry
        // over.
        FakeMailManager.reset();
        FakeMailManager mail = FakeMailManager.getInstance();
        // Callbacks may arrive on other threads while the test thread polls, so events is a
        // synchronized list and the alias list an AtomicReference.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final AtomicReference<FakeMailManager.AddressList> list = new AtomicReference<>();
        mail.setListener(new FakeMailResultListener() {
            @Override
            public void onUserInfoResult(FakeMailManager.FakeMailInfo info) {
                events.add("info:" + (info == null ? null : info.name));
            }

            @Override
            public void onUpdateAddressResult(FakeMailManager.ApiResult result, FakeMailManager.FakeAddress address) {
                // Updates are recorded as update:alias:enabled:code. A null result shows as
                // "null", which never matches the code 0 the waits look for.
                events.add("update:" + address.aliasName + ":" + address.enabled + ":" + (result == null ? null : result.code));
            }

            @Override
            public void onMailListResult(FakeMailManager.AddressList addressList) {
                list.set(addressList);
            }
        });
        mail.setAddListener((result, address) -> events.add("added:" + address.aliasName + ":" + (result == null ? null : result.code)));
        mail.requestMail(String.valueOf(uid));
        // The mailbox name must be "u" followed by the user id, e.g. u42 for uid 42.
        waitFor("user info", () -> events.contains("info:u" + uid));

        // FakeAddress is an inner class, so it is created through the manager instance with
        // mail.new.
        FakeMailManager.FakeAddress alias = mail.new FakeAddress();
        alias.aliasName = "shop";
        alias.enabled = true;
        // The last argument picks the path: with true the add listener reports "added"; the same
        // alias sent with false and enabled off reaches the update callback.
        mail.saveAddress(uid, alias, true);
        waitFor("alias added", () -> events.contains("added:shop:0"));
        FakeMailManager.FakeAddress off = mail.new FakeAddress();
        off.aliasName = "shop";
        off.enabled = false;
        mail.saveAddress(uid, off, false);
        waitFor("alias switched off", () -> events.contains("update:shop:false:0"));

        // After the switch-off, the list must report a total of one alias, named shop and
        // disabled.
        mail.queryAddresses(uid, 0, 100);
        waitFor("alias list", () -> list.get() != null);
        assertEquals(1, list.get().total);
        assertEquals("shop", list.get().addresses.get(0).aliasName);
        assertFalse(list.get().addresses.get(0).enabled);
    }

    @Test
    @Config(application = MxBrowser.class)
    public void theAddAliasScreenKeepsItsMailboxWhenTheScreenIsRotated() throws Exception {
        SignedInUser.signIn();
        SettingsServer.register();
        FakeMailManager.reset();
        final String uid = AccountManager.getInstance().getUserId();
        ActivityController<FakeMailActivity> controller = Robolectric.buildActivity(FakeMailActivity.class).setup();
        // Waits until preferences hold USER_INFO_REF_ plus the user id before tapping add, so the
        // mailbox is known when the add screen opens.
        SignedInUser.waitFor("the mailbox", () -> AppEnvironment.getInstance().getPreferences().contains("USER_INFO_REF_" + uid));
        ((FakeMailFragment) controller.get().getSupportFragmentManager().findFragmentByTag("FakeMail")).onAddClick();
        ShadowLooper.idleMainLooper();
        // The add screen shows the real domain as "@u", the user id, a dot and the configured mail
        // domain, e.g. @u42. followed by that domain.
        String domain = "@u" + uid + "." + FakeMailConfig.mailDomain;
        assertEquals(domain, ((TextView) controller.get().findViewById(R.id.fake_mail_real_domain)).getText().toString());

        // the system recreates the activity and the add screen on its back stack
        controller.recreate();
        // Idling lets the recreated activity restore its back stack and views before the domain is
        // read again; it must equal the text shown before.
        ShadowLooper.idleMainLooper();
        assertEquals(domain, ((TextView) controller.get().findViewById(R.id.fake_mail_real_domain)).getText().toString());
        controller.pause().stop().destroy();
    }
}
