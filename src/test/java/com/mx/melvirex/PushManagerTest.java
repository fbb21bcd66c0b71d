/*
 * Tests PushManager's choice of client and its registration, how PushNotificationDispatcher parses
 * JSON into a PushMessage and its filter, and that signing in makes the account the client's
 * alias. After init and onAppOpen the main looper is idled so posted setup work runs before
 * getClient is read. The filter checks run against the account and channel given to init.
 */
package com.mx.melvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.note.SignedInUser;
import com.mx.melvirex.umeng.UmengPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    @Test
    public void setupPicksUmengOffMiuiAndRegistersWithTheUsersAccount() {
        // The default locale is set before getClientName, which must then return UMENG.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PushClientFactory.PushType.UMENG, PushManager.getInstance().getClientName(app));

        // "alice" is the account given at init: on the same channel the filter below must reject a
        // message for "bob" and accept one for "alice".
        PushManager.getInstance().init(app, "chan-7", "alice");
        PushManager.getInstance().onAppOpen(app);
        shadowOf(Looper.getMainLooper()).idle();
        PushClient client = PushManager.getInstance().getClient();
        assertEquals(UmengPushClient.class, client.getClass());
        assertTrue(client.isSupported(app));

        PushMessage forBob = PushNotificationDispatcher.parseMessage(
                "{\"type\":1,\"domain\":\"com\",\"userAccount\":\"bob\",\"channel\":\"chan-7\"}");
        PushMessage forAlice = PushNotificationDispatcher.parseMessage(
                "{\"type\":1,\"domain\":\"com\",\"userAccount\":\"alice\",\"channel\":\"chan-7\"}");
        assertFalse(PushNotificationDispatcher.matchesFilter(app, forBob.filter));
        assertTrue(PushNotificationDispatcher.matchesFilter(app, forAlice.filter));
    }

    @Test
    public void parseKeepsPresentKeysAndDefaultsMissingOnes() {
        PushMessage m = PushNotificationDispatcher.parseMessage(
                "{\"type\":1,\"title\":\"T\",\"url\":\"http://a.example/\",\"unOpenAppDays\":3}");
        assertEquals(1, m.type);
        assertEquals("T", m.title);
        assertEquals("http://a.example/", m.url);
        assertNull(m.summary);
        // Keys missing from the JSON leave the field null (summary, domain), while keys that are
        // present are copied, including the numeric unOpenAppDays of 3.
        assertNull(m.filter.domain);
        assertEquals(3, m.filter.unOpenAppDays);
        // Text that is not JSON gives null rather than an exception.
        assertNull(PushNotificationDispatcher.parseMessage("not json"));
    }

    @Test
    public void signingInMakesTheUsersAccountThePushAlias() throws Exception {
        // The account that signs in must end in "@mail.example", and the push client's alias must
        // equal it.
        AccountInfo2 user = SignedInUser.signIn();
        assertTrue(user.account.endsWith("@mail.example"));
        assertEquals(user.account, PushManager.getInstance().getClient().getAlias());
    }
}
