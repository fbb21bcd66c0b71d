/*
 * Drives the password manager's lock dialog under Robolectric. Each test signs a user in, builds
 * PasswordMasterActivity, takes the latest dialog as the lock, and types passwords into it through
 * enter. The first test expects the signed-in user's password to add the pwdMainFragment and to
 * leave the active delay unpassed right after a pause. The second expects a first wrong password
 * to show only the error text, a second one to reveal the local verification layout, and the main
 * fragment never to appear.
 */
package com.mx.garralia.pwdmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.note.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Opening the password manager asks for the account password; two wrong ones bring the captcha. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PwdLockDialogTest {

    /**
     * Types the password, taps enter, then runs the main looper so the work the click posts
     * (checking, dismissing, adding fragments) is done before the caller asserts.
     */
    private static void enter(Dialog lock, String password) {
        ((EditText) lock.findViewById(R.id.pwd_user_password)).setText(password);
        lock.findViewById(R.id.pwd_enter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAccountPasswordOpensItForFiveMinutes() throws Exception {
        SignedInUser.signIn();
        ActivityController<PasswordMasterActivity> controller = Robolectric.buildActivity(PasswordMasterActivity.class).setup();
        Dialog lock = ShadowDialog.getLatestDialog();
        // Absent before any password, so its presence after enter proves the password opened the
        // manager.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("pwdMainFragment"));

        enter(lock, "secret-123");
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("pwdMainFragment"));
        // Leaving the activity right after unlocking is expected to keep the unlock valid, so
        // isActiveDelayPassed stays false.
        controller.pause();
        assertFalse(PwdMasterHelper.isActiveDelayPassed(controller.get()));
    }

    @Test
    public void twoWrongPasswordsBringTheCaptcha() throws Exception {
        SignedInUser.signIn();
        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        Dialog lock = ShadowDialog.getLatestDialog();
        enter(lock, "wrong-1");
        // One wrong password shows the error text but keeps the verification layout hidden.
        assertEquals(View.GONE, lock.findViewById(R.id.account_local_verify_layout).getVisibility());
        assertEquals("Wrong password", ((TextView) lock.findViewById(R.id.pwd_error_toast)).getText().toString());
        enter(lock, "wrong-2");
        // The second wrong password is the threshold at which the verification layout shows.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.account_local_verify_layout).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pwdMainFragment"));
    }
}
