/*
 * Fills the account card store directly and drives the card list page of PasswordMasterActivity,
 * opened with openPage(1). addCards inserts cards inside one transaction on BrowserDatabase's
 * current database, and tapAdd clicks the toolbar's right text and runs the main looper. The first
 * test checks the vip level 0 limit at its edge: at 299 cards a new card detail opens, and at 300
 * a toast refuses it. The second writes a last update time for the card data, expects the card and
 * a backup row, and expects deleting the card to leave no rows.
 */
package com.mx.garralia.pwdmaster.cardbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoItem;
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoStore;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A user of vip level 0 keeps at most 300 account cards: "Add" on the full list says so and opens no new card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PwdListInfoPageTest {

    /**
     * Wraps all the inserts in one transaction; if any insert throws, setTransactionSuccessful is
     * never reached and endTransaction in the finally block rolls the whole batch back.
     */
    private static void addCards(int count) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < count; i++) {
                AccountInfoItem card = new AccountInfoItem();
                // Keys come from System.nanoTime, so they differ as long as the clock moves
                // between inserts.
                card.recordKey = "rk-" + System.nanoTime();
                card.title = "Site " + i;
                card.createTime = card.updateTime = System.currentTimeMillis() / 1000L;
                AccountInfoStore.getInstance().insertItem(card, false);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void tapAdd(PasswordMasterActivity activity) {
        activity.findViewById(R.id.toolbar_right_text_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addIsRefusedOnceTheListHoldsTheLevelsLimit() throws Exception {
        // Level 0 caps the list at 300 cards, as PwdMasterHelperTest shows.
        SignedInUser.signIn().vipLevel = 0;
        SnackbarManager.init(RuntimeEnvironment.getApplication());  // as MxBrowser.onCreate does
        SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).edit()
                .putLong(AccountManager.getInstance().getUserId() + "pwd_active_time", System.currentTimeMillis()).commit();
        addCards(299);
        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        activity.openPage(1);
        shadowOf(Looper.getMainLooper()).idle();

        // With 299 cards, 299 < 300, so Add opens the detail page; goBack closes it before the
        // next try.
        tapAdd(activity);  // 299: one more fits
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PwdAccountInfoDetailPage"));
        activity.goBack();
        shadowOf(Looper.getMainLooper()).idle();

        // The 300th card makes the count equal to the limit, which is enough to refuse Add.
        addCards(1);
        tapAdd(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PwdAccountInfoDetailPage"));
        // The toast names the level's limit, 300.
        assertEquals("You can keep at most 300 items at your level",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void deletingTheOnlyCardAboveTheBackupRowEmptiesTheList() throws Exception {
        SignedInUser.signIn();
        SnackbarManager.init(RuntimeEnvironment.getApplication());  // as MxBrowser.onCreate does
        String userId = AccountManager.getInstance().getUserId();
        SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).edit()
                .putLong(userId + "pwd_active_time", System.currentTimeMillis())
                .putLong(userId + "pref_pwd_account_info_data_last_update_time", System.currentTimeMillis() / 1000L).commit();
        addCards(1);
        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        activity.openPage(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.pwd_account_info_listview);
        assertEquals(2, list.getChildCount());  // the card and the backup row

        // The first delete button in the list, the one on the only card.
        list.findViewById(R.id.del_history_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting the card removes the backup row with it, leaving no child views.
        assertEquals(0, list.getChildCount());
    }
}
