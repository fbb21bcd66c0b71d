/*
 * Checks the half-second fast-click window of ScreenUtils by moving the Robolectric clock between
 * calls instead of sleeping.
 */
package com.mx.brisarex.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {

    @Test
    public void aSecondTapWithinHalfASecondIsAFastClick() {
        // The clock first moves 10 s ahead, so the first call comes long after clock zero and
        // counts as a normal click.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertFalse(ScreenUtils.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertTrue(ScreenUtils.isFastClick());
        // The gap since the previous call is 600 ms, which is past the half-second window, so this
        // call is not a fast click.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertFalse(ScreenUtils.isFastClick());
    }
}
