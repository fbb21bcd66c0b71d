/*
 * Drives the password manager as a user would: sign in, start the activity, type a password into
 * the lock dialog it shows and press enter. It then opens a page and refreshes it until a text in
 * the window starts with the device label. Each step is followed by draining the main looper,
 * because the clicks, the page switch and the refresh post their work there.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import static com.mx.garralia.Fragments.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.mx.garralia.R;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.widget.SnackbarManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Security info > Device records lists the device that has just unlocked the password manager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PwdDeviceRecordsFragmentTest {

    @Test
    public void theDeviceThatUnlockedIsListed() throws Exception {
        SignedInUser.signIn();
        // This must run before buildActivity, because the activity is created on the next line.
        SnackbarManager.init(RuntimeEnvironment.getApplication());  // as MxBrowser.onCreate does
        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        // The lock dialog is taken as the latest dialog shown, so setup() must have shown it by
        // this point.
        Dialog lock = ShadowDialog.getLatestDialog();
        ((EditText) lock.findViewById(R.id.pwd_user_password)).setText("secret-123");
        lock.findViewById(R.id.pwd_enter).performClick();
        // Draining the looper lets the unlock that the click posted finish before the page is
        // opened.
        shadowOf(Looper.getMainLooper()).idle();

        activity.openPage(4);
        // The page opened here must be committed before onPageRefresh acts on it.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onPageRefresh(20);
        // idleFor moves the looper clock on by 200 ms, so posts delayed within that span also run,
        // which plain idle() would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The condition scans every text under the decor view for one starting with the device
        // label.
        SignedInUser.waitFor("the device listed", () -> texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Skyline for Android")));
    }
}
