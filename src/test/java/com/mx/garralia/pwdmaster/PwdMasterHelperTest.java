/*
 * Checks PwdMasterHelper.getPwdLimit against vipLevel, changed in place on the AccountInfo2 that
 * signIn returns, so the limit follows the current level on every call.
 */
package com.mx.garralia.pwdmaster;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.note.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The number of cards a user may keep follows the user's vip level. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PwdMasterHelperTest {

    @Test
    public void theCardLimitFollowsTheVipLevel() throws Exception {
        AccountInfo2 user = SignedInUser.signIn();
        user.vipLevel = 0;
        // Levels 0, 1 and 2 map to 300, 500 and 800 cards.
        assertEquals(300, PwdMasterHelper.getPwdLimit());
        user.vipLevel = 1;
        assertEquals(500, PwdMasterHelper.getPwdLimit());
        user.vipLevel = 2;
        assertEquals(800, PwdMasterHelper.getPwdLimit());
        user.vipLevel = 3;
        // Level 3 has no practical cap.
        assertEquals(Integer.MAX_VALUE, PwdMasterHelper.getPwdLimit());
    }
}
