/*
 * Checks LocalVerifyCodeLayout against VerifyCodeManager. After refreshCode, the drawn code is
 * read back with generateCode(false). The upper-cased code is accepted, a code with an extra
 * letter is refused, and after a second refresh the new code is valid.
 */
package com.mx.garralia.account.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mx.garralia.account.VerifyCodeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The local captcha: the code drawn is the code accepted, in any letter case. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalVerifyCodeLayoutTest {

    @Test
    public void acceptsTheDrawnCodeInAnyCaseAndRefusesOthers() {
        LocalVerifyCodeLayout layout = new LocalVerifyCodeLayout(RuntimeEnvironment.getApplication());
        layout.refreshCode();
        String drawn = VerifyCodeManager.getInstance().generateCode(false);

        layout.getVerifyEdit().setText(drawn.toUpperCase());
        assertTrue(layout.isVerifyCodeValid());

        // An extra character must fail, so the whole code is matched, not a prefix.
        layout.getVerifyEdit().setText(drawn + "x");
        assertFalse(layout.isVerifyCodeValid());

        layout.refreshCode();
        String next = VerifyCodeManager.getInstance().generateCode(false);
        layout.getVerifyEdit().setText(next);
        assertTrue(layout.isVerifyCodeValid());
    }
}
