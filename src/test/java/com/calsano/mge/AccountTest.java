/*
 * Runs the account flows against the local test server under Robolectric. Each test first signs in
 * as a guest through autoLogin, then changes fields on the shared current MgeAccount and sends
 * tasks through run, which blocks until one of the listener callbacks fills in the reply. The
 * register, bind and change-password tasks are sent right after the setters that fill in their
 * fields, so the order of setter calls and run calls matters. Later steps type into the login and
 * change-password dialogs and wait for their warning text, to check which account stays current
 * after a refusal.
 */
package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.calsano.mge.ui.MgeDialogManager;
import com.calsano.mge.utils.MDUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.GameCentreServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = Application.class)
public class AccountTest {
    /**
     * Host activity built fresh in setUp for each test; it is the context for every task and
     * dialog.
     */
    private Activity activity;
    /**
     * Request queue taken from GameSettingsManager for the host activity; every run call sends
     * through it.
     */
    private RequestQueue queue;
    /**
     * Singleton manager; the tests read the current account and login state through its static
     * methods.
     */
    private MgeAccountManager manager;

    /** Runs one account task and returns the reply; "failure:" marks a refusal. */
    private String run(int type) throws Exception {
        // Stays null until a callback runs, which is what the waitFor below polls. Each callback
        // writes its own form (JSON text, "failure:" plus the info field, or "error:" plus the
        // exception), so callers can tell the outcome from the string.
        final AtomicReference<String> reply = new AtomicReference<>();
        manager.runTask(activity, new MgeAccountTask(type), new MgeAccountListener() {
            @Override
            public void onSuccess(JSONObject response) {
                reply.set(response.toString());
            }

            @Override
            public void onFailure(JSONObject response) {
                // optString gives an empty string when info is absent, so a refusal with no info
                // reads as just "failure:".
                reply.set("failure:" + response.optString("info"));
            }

            @Override
            public void onError(Exception e) {
                reply.set("error:" + e);
            }
        }, queue);
        // Without this wait the method would return before the reply arrives, and callers would
        // get null.
        waitFor("the account server", () -> reply.get() != null);
        return reply.get();
    }

    @Before
    public void setUp() throws Exception {
        // The server must be up before any account task in the tests runs.
        MgeTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        queue = GameSettingsManager.getRequestQueue(activity);
        manager = MgeAccountManager.getInstance();
    }

    @Test
    public void savedAccountKeepsItsPasswordWhenAnotherIsRegistered() throws Exception {
        // Guest sign-in finishes asynchronously, so the test polls isLogin before it reads the
        // current account.
        manager.autoLogin(activity, null, null, queue);
        waitFor("guest sign-in", MgeAccountManager::isLogin);
        // the register dialog writes each new account onto the current one
        MgeAccount account = MgeAccountManager.getCurrentAccount();
        // Gets a fresh id from the server and registers it by writing the id and hashed password
        // onto the same current account object.
        String first = new JSONObject(run(MgeAccountTask.TEMP_ID)).getString("temp_id");
        account.setAccount(first);
        account.setPassword(MDUtils.shaString("secret1"));
        run(MgeAccountTask.REGISTER);
        // The second registration overwrites the name and password of that same object in memory.
        // The saved copy of the first account must not change with it.
        account.setAccount(new JSONObject(run(MgeAccountTask.TEMP_ID)).getString("temp_id"));
        account.setPassword(MDUtils.shaString("secret3"));
        run(MgeAccountTask.REGISTER);
        // what the login dialog's drop-down offers for the first
        MgeAccount saved = GameSettingsManager.getInstance().getAccountByName(first);
        assertEquals(first, saved.getAccount());
        assertEquals(MDUtils.shaString("secret1"), saved.getPassword());
    }

    @Test
    public void guestRegistersBindsPhoneChangesPasswordAndLogsInAgain() throws Exception {
        manager.autoLogin(activity, null, null, queue);
        waitFor("guest sign-in", MgeAccountManager::isLogin);
        MgeAccount account = MgeAccountManager.getCurrentAccount();
        // A fresh guest sign-in reports the guest marker as its name. Its uid is kept to check
        // that registering and logging in again keep the same user.
        assertEquals(GameSettingsManager.ACCOUNT_GUEST, account.getAccount());
        String guestUid = account.getUid();

        String tempId = new JSONObject(run(MgeAccountTask.TEMP_ID)).getString("temp_id");
        // The id must be the prefix followed by exactly eight digits, for example mge12345678.
        assertTrue(tempId, tempId.matches("mge\\d{8}"));

        account.setAccount(tempId);
        account.setPassword(MDUtils.shaString("secret1"));
        run(MgeAccountTask.REGISTER);
        // Registering keeps the guest's uid, so the guest becomes the named account instead of a
        // new user.
        assertEquals(guestUid, MgeAccountManager.getCurrentAccount().getUid());
        // Registering the same id a second time must be refused with the localized already-exists
        // text, which run prefixes with failure:.
        assertEquals("failure:" + activity.getString(R.string.mge_dialog_info_account_exist), run(MgeAccountTask.REGISTER));

        // the server keeps its accounts between runs: a number no account has bound yet
        String mobile = "138" + (10000000 + new java.util.Random().nextInt(90000000));
        // The number is 138 followed by eight digits: 10000000 plus a value from 0 to 89999999
        // gives 10000000 to 99999999.
        account.setMobile(mobile);
        run(MgeAccountTask.SEND_SMS_CODE);
        // Reads the code the server logged for the latest SMS. The last line is split on spaces
        // and its second token is taken as the code.
        List<String> sms = Files.readAllLines(new File(GameCentreServer.storeDir(), "sms.log").toPath());
        String code = sms.get(sms.size() - 1).split(" ")[1];
        // Picks a code that always differs from the real one: 111111 if the real code is 000000,
        // and 000000 otherwise. The bind that follows is therefore refused.
        account.setVerify_code("000000".equals(code) ? "111111" : "000000");
        assertEquals("failure:" + activity.getString(R.string.mge_dialog_info_verify_code_error), run(MgeAccountTask.BIND_PHONE));
        // Retries the bind with the real code once the wrong one has been refused.
        account.setVerify_code(code);
        run(MgeAccountTask.BIND_PHONE);

        // The old password hash goes in the password field and the new one in new_password before
        // the task is sent.
        account.setPassword(MDUtils.shaString("secret1"));
        account.setNew_password(MDUtils.shaString("secret2"));
        run(MgeAccountTask.CHANGE_PASSWORD);
        assertEquals(MDUtils.shaString("secret2"), MgeAccountManager.getCurrentAccount().getPassword());

        // switch to the saved account by name through the login dialog
        GameSettingsManager.getInstance().initAccountList(activity);
        // initAccountList reloads the saved names. They must now include the registered id so the
        // login dialog can offer it.
        assertTrue(GameSettingsManager.getInstance().getAccountList().contains(tempId));
        // Set by the dialog's callback when a login switches the account; the second waitFor below
        // polls it.
        final AtomicBoolean changed = new AtomicBoolean();
        new MgeDialogManager(activity).showLoginDialog(() -> changed.set(true));
        // ShadowDialog returns the most recently shown dialog, which is the login dialog just
        // opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mge_edit_text_account)).setText(tempId);
        ((EditText) dialog.findViewById(R.id.mge_edit_text_password)).setText("wrong1");
        // A wrong password first: the dialog should show the wrong-account warning and stay open
        // for a retry.
        dialog.findViewById(R.id.login).performClick();
        final TextView warning = (TextView) dialog.findViewById(R.id.mge_dialog_warning);
        // Polls the warning text because the refusal only appears after the server replies.
        waitFor("the refusal", () -> warning.getText().toString().equals(activity.getString(R.string.mge_dialog_waring_wrong_account)));

        // retyped in the same dialog after the refusal
        ((EditText) dialog.findViewById(R.id.mge_edit_text_password)).setText("secret2");
        // The retry uses the changed password, not the one used at registration.
        dialog.findViewById(R.id.login).performClick();
        waitFor("the login", changed::get);
        // The new current account carries the registered name, the guest's uid and the bound
        // mobile.
        assertEquals(tempId, MgeAccountManager.getCurrentAccount().getAccount());
        assertEquals(guestUid, MgeAccountManager.getCurrentAccount().getUid());
        assertEquals(mobile, MgeAccountManager.getCurrentAccount().getMobile());
        // The login must have replaced the object the test had been changing, not updated it in
        // place.
        assertNotEquals(account, MgeAccountManager.getCurrentAccount());
    }

    @Test
    public void refusedPasswordChangeAndLoginKeepTheSignedInAccount() throws Exception {
        manager.autoLogin(activity, null, null, queue);
        waitFor("guest sign-in", MgeAccountManager::isLogin);
        MgeAccount account = MgeAccountManager.getCurrentAccount();
        // Registers a fresh id so there is a password to change and an account to log in to.
        account.setAccount(new JSONObject(run(MgeAccountTask.TEMP_ID)).getString("temp_id"));
        account.setPassword(MDUtils.shaString("secret1"));
        run(MgeAccountTask.REGISTER);

        // a mistyped old password keeps the saved one
        new MgeDialogManager(activity).showChangePasswordDialog();
        // The change-password dialog just opened is the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mge_edit_text_old_password)).setText("wrong1");
        ((EditText) dialog.findViewById(R.id.mge_edit_text_new_password)).setText("secret2");
        ((EditText) dialog.findViewById(R.id.mge_edit_text_new_password_comfirm)).setText("secret2");
        // The typed old password does not match secret1, so the change must be refused with the
        // change-failed warning.
        dialog.findViewById(R.id.change_password).performClick();
        final TextView changeWarning = (TextView) dialog.findViewById(R.id.mge_dialog_warning);
        waitFor("the refusal", () -> changeWarning.getText().toString().equals(activity.getString(R.string.mge_dialog_waring_change_password_failed)));
        // The refusal leaves the saved hash for secret1 in place.
        assertEquals(MDUtils.shaString("secret1"), MgeAccountManager.getCurrentAccount().getPassword());

        // a mistyped login keeps the signed-in account
        new MgeDialogManager(activity).showLoginDialog(null);
        // The login dialog is opened with no callback because no switch of account is expected.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mge_edit_text_account)).setText(account.getAccount());
        ((EditText) dialog.findViewById(R.id.mge_edit_text_password)).setText("wrong1");
        dialog.findViewById(R.id.login).performClick();
        final TextView loginWarning = (TextView) dialog.findViewById(R.id.mge_dialog_warning);
        waitFor("the refusal", () -> loginWarning.getText().toString().equals(activity.getString(R.string.mge_dialog_waring_wrong_account)));
        // assertSame checks that the very same object stays current, not just an equal one, and
        // that the session stays signed in.
        assertSame(account, MgeAccountManager.getCurrentAccount());
        assertTrue(MgeAccountManager.isLogin());
    }
}
