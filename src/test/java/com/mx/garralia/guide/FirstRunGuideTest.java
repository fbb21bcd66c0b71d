/*
 * Walks the settings screen to About and then to Introduction with the settings test's tap helper.
 * The guide dialog fragment tagged "guide" must appear with four pages, and its shown flag must
 * already be saved in preferences. Tapping the start button and idling the main looper must remove
 * the fragment.
 */
package com.mx.garralia.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.mx.garralia.R;
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.settings.SettingPageTest;
import com.mx.brisarex.log.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings → About → Introduction shows the first-run guide's pages; "Start browsing" closes it. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunGuideTest {

    @Test
    public void theIntroductionInSettingsShowsTheGuidePagesUntilStartIsTapped() {
        ActivityController<SettingPage> controller = Robolectric.buildActivity(SettingPage.class).setup();
        SettingPage page = controller.get();
        SettingPageTest.tap(page, R.string.pref_key_header, R.string.pref_key_header_about);
        SettingPageTest.tap(page, R.string.pref_key_header_about, R.string.pref_key_introduction);

        // The guide is looked up by its fragment tag; null means the Introduction tap did not open
        // it.
        GuidePageFragment guide = (GuidePageFragment) page.getSupportFragmentManager().findFragmentByTag("guide");
        assertNotNull(guide);
        ViewPager pages = (ViewPager) guide.getDialog().findViewById(R.id.main_container);
        assertEquals(4, pages.getAdapter().getCount());
        // GUIDE_PAGE_STATE must already be true while the guide is still open, so the flag is set
        // when the guide is displayed, not when it is closed.
        assertTrue(SharedPrefUtils.getPreferences(page).getBoolean(GuidePageFragment.GUIDE_PAGE_STATE, false));

        guide.getDialog().findViewById(R.id.max_guide_start).performClick();
        // Idling runs pending main-looper work, so a queued fragment removal completes before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.getSupportFragmentManager().findFragmentByTag("guide"));
        controller.pause().stop().destroy();
    }
}
