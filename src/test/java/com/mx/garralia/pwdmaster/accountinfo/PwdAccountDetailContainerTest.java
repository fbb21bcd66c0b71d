/*
 * Stores one account card, opens its detail page in PasswordMasterActivity, taps the Account row
 * with a real down and up pair at the label's centre, finds the Copy pop-up among the other window
 * roots and clicks it. The clipboard must then hold the row's value. An active time written before
 * the activity is built lets it open without the lock, and the looper is moved on by time rather
 * than just idled so that the frames the pop-up waits for pass.
 */
package com.mx.garralia.pwdmaster.accountinfo;

import static com.mx.garralia.Fragments.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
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

/**
 * Tapping a row of an account card offers "Copy" in a pop-up at the finger, which copies the row's
 * text. The pop-up is shown hidden, laid out on the next frame, then placed: the frames run only as
 * the clock moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PwdAccountDetailContainerTest {

    @Test
    public void aTappedRowOffersCopyAndCopiesItsText() throws Exception {
        SignedInUser.signIn();
        SnackbarManager.init(RuntimeEnvironment.getApplication());  // as MxBrowser.onCreate does
        // unlocked a moment ago
        SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).edit()
                .putLong(AccountManager.getInstance().getUserId() + "pwd_active_time", System.currentTimeMillis()).commit();
        AccountInfoItem card = new AccountInfoItem();
        card.recordKey = "rk-copy";
        card.title = "Shop";
        card.account = "alice@shop.example";
        card.password = "Shop-pass-1";
        // Times are stored in seconds, and the card is new, so created and updated match.
        card.createTime = card.updateTime = System.currentTimeMillis() / 1000L;
        AccountInfoStore.getInstance().insertItem(card, true);

        PasswordMasterActivity activity = Robolectric.buildActivity(PasswordMasterActivity.class).setup().get();
        activity.showDetailPage(PasswordMasterActivity.TYPE_ACCOUNT, AccountInfoStore.getInstance().getAllItems(true).get(0), 2);
        // Moving the clock 100 ms lets the detail page lay out, so the label has a position and a
        // size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // a finger on the "Account" row
        TextView label = withText(activity.getWindow().getDecorView(), "Account", false);
        assertNotNull(label);
        int[] at = new int[2];
        label.getLocationInWindow(at);
        // The centre of the label in window coordinates, e.g. a label at (40, 300) of size 200 by
        // 50 gives x = 140, y = 325.
        float x = at[0] + label.getWidth() / 2f, y = at[1] + label.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and point and are 50 ms apart, well under the long-press
        // timeout, so this is a tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second covers the pop-up being shown hidden, laid out on a following frame, and
        // placed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView copy = null;
        // The pop-up lives in its own window, so the activity's decor view is skipped; if several
        // roots hold Copy, the last one wins.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            if (root != activity.getWindow().getDecorView() && withText(root, "Copy", false) != null)
                copy = withText(root, "Copy", false);
        assertNotNull(copy);
        assertTrue(copy.isShown());
        // A nonzero width proves the pop-up was laid out, not only added hidden.
        assertTrue(copy.getWidth() > 0);
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the row's value, not its label.
        assertEquals("alice@shop.example", clipboard.getText().toString());
    }
}
