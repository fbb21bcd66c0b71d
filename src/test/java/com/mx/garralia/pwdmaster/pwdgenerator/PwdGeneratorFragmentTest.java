/*
 * Opens the generator page with openPage(5) in a PasswordMasterActivity that the active time
 * written beforehand keeps unlocked, switches off two groups, reads the shown password, and clicks
 * Save. The password is expected to hold letters only, in the page's starting length, and Save is
 * expected to open a new account card detail page.
 */
package com.mx.garralia.pwdmaster.pwdgenerator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The generator page: switching groups off changes the password; "Save" opens a new account card with it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PwdGeneratorFragmentTest {

    @Test
    public void switchesShapeThePasswordAndSaveOpensANewCard() throws Exception {
        SignedInUser.signIn();
        // unlocked a moment ago
        SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).edit()
                .putLong(AccountManager.getInstance().getUserId() + "pwd_active_time", System.currentTimeMillis()).commit();
        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        activity.openPage(5);
        shadowOf(Looper.getMainLooper()).idle();

        // Clicking each switch turns its group off and the shown password is generated again
        // without it.
        activity.findViewById(R.id.pwd_number_switch).performClick();
        activity.findViewById(R.id.pwd_special_switch).performClick();
        String password = ((TextView) activity.findViewById(R.id.password_tv)).getText().toString();
        // Eight letters of either case: the length is the page's starting one, since the test
        // never sets it.
        assertTrue(password, password.matches("[a-zA-Z]{8}"));

        // Save is expected to hand the password to a new account card detail page.
        activity.findViewById(R.id.pwd_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PwdAccountInfoDetailPage"));
    }
}
