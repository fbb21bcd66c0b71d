/*
 * Runs account flows end to end against the local account and settings servers: a guest resumed
 * after a restart, a QR login the other side confirms, a password reset by mail code, profile
 * edits, and the sign-up page switching to a local code. setUp starts the servers, runs the app's
 * start-up steps, and then drops the AccountManager and RegisterManager singletons, so each test
 * starts with fresh managers. Replies arrive on listeners and are awaited with the shared waitFor
 * poll. The last test overrides the class's plain Application with MxBrowser, because it opens
 * real screens.
 */
package com.mx.garralia.account;

import static com.mx.garralia.account.AccountManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.mx.garralia.MxBrowser;
import com.mx.garralia.R;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.account.view.AccountRegisterFragment;
import com.mx.garralia.note.SignedInUser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.AccountServer;
import stubs.server.Server;
import stubs.server.SettingsServer;

/** Guest, social, QR and reset sign-ins, the sign-up page's local code, the profile and the alias mail of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountFlowsTest {

    /**
     * Set only by signUpAndLogIn; tests that never call it leave it null.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        Server.start();
        AccountServer.register();
        SettingsServer.register();
        SignedInUser.startApp();  // the start-up steps a session needs (push client, databases)
        // Forgetting happens after startApp, so managers built during start-up are thrown away.
        run.ProcessStart.forget(AccountManager.class, "instance");
        run.ProcessStart.forget(RegisterManager.class, "instance");
    }

    private void signUpAndLogIn() throws Exception {
        email = SignedInUser.signIn().accountName;  // with the password secret-123
    }

    @Test
    public void guestSessionIsResumedWithoutTheSignInPages() throws Exception {
        AccountManager.getInstance().startGuestLogin();
        AccountManager.getInstance().loginAnonymous();
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertTrue(AccountManager.getInstance().isOnlineAnonymous());
        assertEquals("anonymous", AccountManager.getInstance().getUserId());

        // Acts as a restart: the next getInstance builds a manager from the saved state alone.
        run.ProcessStart.forget(AccountManager.class, "instance");
        AccountManager restarted = AccountManager.getInstance();
        assertTrue(restarted.shouldAutoLogin(RuntimeEnvironment.getApplication()));
        restarted.autoLogin();
        assertTrue(restarted.isLoggedIn());
        // After resuming, the guest is listed among the users shown.
        assertTrue(restarted.getDisplayUsers().contains(restarted.getGuestUser()));
    }

    @Test
    public void qrLoginTakesOverTheAccountTheComputerConfirms() throws Exception {
        signUpAndLogIn();
        AccountManager.getInstance().logout();
        assertFalse(AccountManager.getInstance().isLoggedIn());

        String ssid = AccountServer.openQrSession(email);
        // Starts at -1 so waitFor can tell no reply yet from a real code of 0 or more.
        final AtomicInteger verified = new AtomicInteger(-1);
        AccountManager.getInstance().setQrCodeListener((code, id) -> verified.set(code));
        AccountManager.getInstance().verifyQrCode(ssid, false);
        waitFor("qr check", () -> verified.get() >= 0);
        assertEquals(0, verified.get());
        // The status is 0 before the computer confirms and 2 after confirmSession below.
        assertEquals(0, AccountManager.getInstance().postFetchQrStatus(ssid).getInt("qrc_status"));

        AccountServer.confirmQrSession(ssid, true);
        assertEquals(2, AccountManager.getInstance().postFetchQrStatus(ssid).getInt("qrc_status"));
        JSONObject info = AccountManager.getInstance().postFetchQrInfo(ssid);
        AccountManagerTest.LoginRecorder login = new AccountManagerTest.LoginRecorder();
        AccountManager.getInstance().setAccountListener(login);
        // The JSON from the QR info call is passed as the token login payload.
        AccountManager.getInstance().loginByToken(info.toString());
        waitFor("token login", () -> login.calls.contains("success:0"));
        assertEquals(email, AccountManager.getInstance().getOnlineUser().accountName);
    }

    @Test
    public void passwordResetByEmailCodeThenLoginWithTheNewPassword() throws Exception {
        signUpAndLogIn();
        AccountManager.getInstance().logout();

        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        AccountManager.getInstance().setEmailCodeListener((type, message) -> calls.add("sent:" + type));
        AccountManager.getInstance().fetchEmailVerifyCode(email);
        waitFor("code sent", () -> calls.contains("sent:0"));
        // Reads the code the server issued for this mail, as a user would copy it from the
        // message.
        String code = AccountServer.lastCode(email);

        // RegisterManager keeps its listeners weakly: the test holds this one.
        AccountListeners.NetworkErrorCallback resetListener = result -> calls.add("reset:" + result);
        RegisterManager.getInstance().setNetworkListener(resetListener);
        RegisterManager.getInstance().modifyPwdByEmail(email, code, "better-456");
        waitFor("reset", () -> calls.contains("reset:0"));
        // This use after the wait keeps resetListener strongly reachable until the reset reply has
        // arrived.
        assertTrue(resetListener != null);

        AccountManagerTest.LoginRecorder login = new AccountManagerTest.LoginRecorder();
        AccountManager.getInstance().setAccountListener(login);
        AccountManager.getInstance().loginByAccount(email, "better-456");
        waitFor("login with the new password", () -> login.calls.contains("success:0"));
    }

    @Test
    public void profileChangesAreKeptAndAWrongOldPasswordIsRefused() throws Exception {
        signUpAndLogIn();
        AccountManager manager = AccountManager.getInstance();
        final AtomicReference<String> result = new AtomicReference<>();

        manager.setNicknameListener((code, error) -> result.set("nick:" + code));
        // Nicknames are unique on the server, which keeps its users between runs.
        final String nickname = "Robin" + System.nanoTime();
        manager.modifyNickname(nickname);
        waitFor("nickname", () -> result.get() != null);
        assertEquals("nick:0", result.get());

        result.set(null);
        manager.setPasswordListener((code, error) -> result.set("pwd:" + code + ":" + error));
        manager.modifyPassword("not-the-password", "newer-789");
        waitFor("password", () -> result.get() != null);
        // A wrong old password comes back as code 1 with error 72.
        assertEquals("pwd:1:72", result.get());

        // A query result of 0 means the profile was read, and it brings back the nickname set
        // above.
        assertEquals(0, manager.queryUserInfo(false, false));
        assertEquals(nickname, manager.getNickname());
        assertEquals(0, manager.uploadAvatar("data:image/png;base64,iVBORw0KGgo="));
        assertEquals(1, manager.sendOnlineTimeStat(new URL(manager.getOnlineTimeStatUrl())));
    }

    @Test
    @Config(application = MxBrowser.class)
    public void theSignUpPageAsksForTheLocalCodeAfterTenTries() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<AccountActivity> signIn = Robolectric.buildActivity(AccountActivity.class, launch).setup();
        signIn.get().findViewById(R.id.sign_in_text).performClick();
        ShadowLooper.idleMainLooper();
        AccountRegisterFragment register = (AccountRegisterFragment) signIn.get().getSupportFragmentManager().findFragmentByTag("tag_account_register");
        View next = signIn.get().findViewById(R.id.next);
        register.getPhoneEdit().setText("0123");  // refused as a number, but a try all the same
        // Eleven taps with the refused number, then a twelfth with a valid one. The tries go past
        // ten before the valid number, so the local verification layout appears.
        for (int i = 0; i < 11; i++) {
            next.performClick();
        }
        register.getPhoneEdit().setText("2025550143");
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, register.getView().findViewById(R.id.account_local_verify_layout).getVisibility());
        // Runs the whole teardown so the screen is destroyed and does not stay around for later
        // tests.
        signIn.pause().stop().destroy();
    }
}
