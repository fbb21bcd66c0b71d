/*
 * Tests sign-up and sign-in through RegisterManager and AccountManager against the local sign-in
 * server, and the saved-user store that a restart reads back. Recorders turn each listener
 * callback into a string in a synchronized list, in arrival order. Tests poll those lists with
 * waitFor until the expected entry shows up. Each test builds its own mail address from
 * System.nanoTime, so accounts the server keeps do not collide. setUp drops both manager
 * singletons after the start-up steps, so each test begins with new managers.
 */
package com.mx.garralia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mx.garralia.event.DeleteUserEvent;
import com.mx.garralia.note.SignedInUser;
import com.mx.brisarex.bus.BusProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.AccountServer;
import stubs.server.Server;

/**
 * Sign-up and sign-in through the account managers against the local sign-in server, and the
 * saved-user store they keep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerTest {

    /** Records what the login listener hears, in order. */
    public static class LoginRecorder implements AccountListeners.ExtendedCallback {
        /**
         * Synchronized so the test can poll the list while callbacks append to it.
         */
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onSuccess(int progress) {
            calls.add("success:" + progress);
        }

        @Override
        public void onFail(int progress) {
            calls.add("fail:" + progress);
        }

        @Override
        public void onCode(int code) {
            calls.add("code:" + code);
        }
    }

    /**
     * Records registration replies and step results. onPair keeps only the first text, which the
     * tests match against the account name.
     */
    public static class RegisterRecorder implements AccountListeners.PairCallback, AccountListeners.RangeCallback {
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onPair(String text1, String text2) {
            calls.add("pair:" + text1);
        }

        @Override
        public void onCode2(int code) {
            calls.add("code:" + code);
        }

        @Override
        public void onRange(int start, int end) {
            calls.add("range:" + start + ":" + end);
        }
    }

    /**
     * JUnit makes a new instance for each test, so every test gets a different address.
     */
    private final String email = "user" + System.nanoTime() + "@mail.example";

    /**
     * Also used by AccountFlowsTest through a static import, so both classes poll the same way.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        SignedInUser.waitFor(what, condition);
    }

    @Before
    public void setUp() throws Exception {
        Server.start();
        AccountServer.register();
        SignedInUser.startApp();  // the start-up steps a session needs (push client, databases)
        run.ProcessStart.forget(AccountManager.class, "instance");
        run.ProcessStart.forget(RegisterManager.class, "instance");
    }

    private void registerByEmail(String password) throws Exception {
        final RegisterRecorder register = new RegisterRecorder();
        RegisterManager.getInstance().setRegisterListener(register);
        RegisterManager.getInstance().registerAccount(email, password, "email");
        // Waits for the pair reply, then checks that the first callback heard was code 0.
        waitFor("registration", () -> register.calls.contains("pair:" + email));
        assertEquals("code:0", register.calls.get(0));
    }

    private LoginRecorder login(String account, String password) throws Exception {
        final LoginRecorder login = new LoginRecorder();
        AccountManager.getInstance().setAccountListener(login);
        AccountManager.getInstance().loginByAccount(account, password);
        // Returns as soon as any reply arrives, and callers wait for the specific entry they need.
        waitFor("login reply", () -> !login.calls.isEmpty());
        return login;
    }

    @Test
    public void registeredEmailLogsInAndIsSavedForTheNextStart() throws Exception {
        registerByEmail("secret-123");

        LoginRecorder login = login(email, "secret-123");
        waitFor("login success", () -> login.calls.contains("success:0"));
        // The code callback comes before the success callback.
        assertEquals("code:0", login.calls.get(0));
        AccountManager manager = AccountManager.getInstance();
        assertTrue(manager.isLoggedIn());
        assertEquals(email, manager.getOnlineUser().accountName);
        assertFalse(manager.isOnlineAnonymous());

        // A new process reads the saved user back, password included, and offers to resume it.
        run.ProcessStart.forget(AccountManager.class, "instance");
        AccountManager restarted = AccountManager.getInstance();
        AccountInfo2 saved = restarted.getUserByAccount(email);
        assertNotNull(saved);
        assertEquals("secret-123", saved.password);
        assertFalse(restarted.isLoggedIn());
        // Loading the auto-login user uses up the pending flag: it is true before
        // loadAutoLoginUser and false after.
        assertTrue(restarted.hasIncompleteAutoLogin());
        assertEquals(saved.uid, restarted.loadAutoLoginUser().uid);
        assertFalse(restarted.hasIncompleteAutoLogin());
    }

    @Test
    public void wrongPasswordAndUnknownAccountAreRefused() throws Exception {
        registerByEmail("secret-123");

        // Each refusal must be the only callback, with 102 for a wrong password and 103 for an
        // unknown account.
        assertEquals(Collections.singletonList("code:102"), login(email, "wrong-pass").calls);
        assertEquals(Collections.singletonList("code:103"), login("nobody@mail.example", "secret-123").calls);
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void deletingTheSignedInUserForgetsItAndEndsTheSession() throws Exception {
        registerByEmail("secret-123");
        LoginRecorder login = login(email, "secret-123");
        waitFor("login success", () -> login.calls.contains("success:0"));
        AccountInfo2 user = AccountManager.getInstance().getUserByAccount(email);

        // Otto delivers the event on the posting thread, so the manager has handled it by the time
        // the next line runs.
        BusProvider.getInstance().post(new DeleteUserEvent(user));

        AccountManager manager = AccountManager.getInstance();
        assertEquals(null, manager.getUserByAccount(email));
        assertFalse(manager.isLoggedIn());
        // Deleting the signed-in user leaves the session as online anonymous.
        assertTrue(manager.isOnlineAnonymous());
    }

    @Test
    public void theSignedInUsersProfileIsAskedForOverHttps() throws Exception {
        registerByEmail("secret-123");
        LoginRecorder login = login(email, "secret-123");
        waitFor("login success", () -> login.calls.contains("success:0"));
        final List<Integer> ports = Collections.synchronizedList(new ArrayList<Integer>());
        for (String region : new String[] {"cn", "com"}) {
            // Both region hosts are routed, so the test records the port whichever host the
            // manager picks.
            Server.route("profile.user.vendor." + region + ".example", "/mx4/query", e -> {
                ports.add(e.getLocalAddress().getPort());
                Server.send(e, 200, "application/json", "{\"errcode\":1}");
            });
        }

        AccountManager.getInstance().queryUserInfo(false, false);

        // Exactly one request must arrive, and it must arrive on 443.
        assertEquals(Collections.singletonList(443), ports);  // the HTTPS port
    }

    @Test
    public void phoneSignUpNeedsTheSmsCodeTheServerIssued() throws Exception {
        // Builds a number from the clock: nanoTime 5000000123 gives 5000000123 % 999999999 = 128,
        // so the mobile is 13000000128.
        final String mobile = String.valueOf(13000000000L + (System.nanoTime() % 999999999L));
        final RegisterRecorder register = new RegisterRecorder();
        RegisterManager.getInstance().setStepListener(register);
        RegisterManager.getInstance().setRegisterListener(register);

        RegisterManager.getInstance().fetchVerifyCode(mobile, "1", "register");
        // The entry range:0:0 marks step 0, sending the code, finishing with result 0.
        waitFor("code sent", () -> register.calls.contains("range:0:0"));
        // The server files the code under the country code followed by the number, here "1" +
        // mobile.
        String code = AccountServer.lastCode("1" + mobile);
        assertNotNull(code);

        // Picks a six-digit code that differs from the issued one, so the check below must fail.
        RegisterManager.getInstance().verifyMobileVCode(mobile, "000000".equals(code) ? "111111" : "000000", "1");
        // A wrong code: 41106 is mapped to 53 (wrong verification code).
        waitFor("wrong code refused", () -> register.calls.contains("range:1:53"));

        // The right code is then accepted in step 1 with result 0.
        RegisterManager.getInstance().verifyMobileVCode(mobile, code, "1");
        waitFor("code accepted", () -> register.calls.contains("range:1:0"));

        // Registration carries the verified code, so it runs only after the check above has
        // succeeded.
        RegisterManager.getInstance().registerAccount(mobile, "secret-123", "mobile", "1", code);
        waitFor("registered", () -> register.calls.contains("pair:" + mobile));

        LoginRecorder login = login(mobile, "secret-123");
        waitFor("login success", () -> login.calls.contains("success:0"));
    }
}
