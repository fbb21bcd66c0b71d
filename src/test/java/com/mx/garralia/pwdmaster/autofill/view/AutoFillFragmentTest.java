/*
 * Drives the saved website logins page of PasswordMasterActivity, opened with openPage(3). Each
 * test signs in, waits for the top-level domain list, writes save mode 1 and an active time so the
 * activity opens unlocked, re-registers AutoFillHelper so it reads the mode, and saves one login
 * through AutoFillHelper.saveFormInfo. The first test finds the login in the list, taps its row to
 * see the decrypted password and the url, goes back and deletes it. The second also writes a last
 * update time for the login data, expects two rows, the login and a backup row, and expects none
 * after deleting the login.
 */
package com.mx.garralia.pwdmaster.autofill.view;

import static com.mx.garralia.Fragments.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.pwdmaster.autofill.AutoFillHelper;
import com.mx.garralia.pwdmaster.autofill.db.AutoFillDataHelper;
import com.mx.garralia.pwdmaster.autofill.db.UrlDomainHelper;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The saved website logins page lists a saved login, opens its detail with the password in clear, and deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoFillFragmentTest {

    @Test
    public void aSavedLoginIsListedOpensItsDetailAndIsDeleted() throws Exception {
        SignedInUser.signIn();
        SnackbarManager.init(RuntimeEnvironment.getApplication());  // as MxBrowser.onCreate does
        UrlDomainHelper.getInstance().initTopLevelDomainList();
        SignedInUser.waitFor("top-level domains", () -> UrlDomainHelper.getInstance().isInited());
        // Both values go in one commit; the active time is keyed by the user id and set to now in
        // milliseconds, so the lock treats the user as just unlocked.
        SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).edit()
                .putInt("key_autofill_type_id", 1)  // saved without asking
                .putLong(AccountManager.getInstance().getUserId() + "pwd_active_time", System.currentTimeMillis()).commit();
        AutoFillHelper.getInstance().unregister();
        AutoFillHelper.getInstance().register();
        // Saved straight through the helper with url, title, user name and password, without a
        // page.
        AutoFillHelper.getInstance().saveFormInfo("http://login.shop.example/signin", "Shop - Sign in", "alice@shop.example", "Shop-pass-1");

        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        activity.openPage(3);
        // Moving the clock 200 ms, not just idling, lets delayed loading and layout run so the
        // list has rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View page = activity.getWindow().getDecorView();
        assertTrue(texts(page).contains("Shop - Sign in"));
        assertTrue(texts(page).contains("alice@shop.example"));

        // a finger on the row: its detail, the password decrypted
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.password_list_view);
        View row = list.getChildAt(0).findViewById(R.id.password_info_container);
        long now = SystemClock.uptimeMillis();
        // The coordinates are local to the row, because the events go to the row itself rather
        // than through the activity.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The detail shows the password in clear, so it was decrypted from the store.
        assertTrue(texts(page).contains("Shop-pass-1"));
        assertTrue(texts(page).contains("http://login.shop.example/signin"));

        // Returns to the list; the list is looked up again afterwards instead of reusing the
        // earlier reference.
        activity.goBack();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        list = (RecyclerView) activity.findViewById(R.id.password_list_view);
        list.getChildAt(0).findViewById(R.id.del_password_btn).performClick();
        // Deletion is checked both in the store and by the empty-list text on screen.
        SignedInUser.waitFor("the login deleted", () -> AutoFillDataHelper.getInstance().queryAll().isEmpty()
                && texts(activity.getWindow().getDecorView()).contains("No saved website logins yet"));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.password_list_view)).getAdapter().getItemCount());
    }

    @Test
    public void deletingTheOnlySavedLoginAboveTheBackupRowEmptiesTheList() throws Exception {
        SignedInUser.signIn();
        SnackbarManager.init(RuntimeEnvironment.getApplication());  // as MxBrowser.onCreate does
        UrlDomainHelper.getInstance().initTopLevelDomainList();
        SignedInUser.waitFor("top-level domains", () -> UrlDomainHelper.getInstance().isInited());
        String userId = AccountManager.getInstance().getUserId();
        // Active time is in milliseconds but the login data's last update time is in seconds, as
        // stored; all three go in one commit.
        SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).edit()
                .putInt("key_autofill_type_id", 1)  // saved without asking
                .putLong(userId + "pwd_active_time", System.currentTimeMillis())
                .putLong(userId + "pref_pwd_auto_fill_data_last_update_time", System.currentTimeMillis() / 1000L).commit();
        AutoFillHelper.getInstance().unregister();
        AutoFillHelper.getInstance().register();
        AutoFillHelper.getInstance().saveFormInfo("http://login.shop.example/signin", "Shop - Sign in", "alice@shop.example", "Shop-pass-1");
        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        activity.openPage(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.password_list_view);
        // Two child views: the saved login and the backup row under it.
        assertEquals(2, list.getChildCount());  // the login and the backup row

        list.getChildAt(0).findViewById(R.id.del_password_btn).performClick();
        // The adapter count can reach zero before the RecyclerView has laid out again.
        SignedInUser.waitFor("the login deleted", () -> AutoFillDataHelper.getInstance().queryAll().isEmpty()
                && list.getAdapter().getItemCount() == 0);
        // The child views are only removed on the next layout pass, which this extra 200 ms lets
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // No backup row is left once the only login is gone.
        assertEquals(0, list.getChildCount());
    }
}
