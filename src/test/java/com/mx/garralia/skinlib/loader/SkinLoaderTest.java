/*
 * Checks that loading the night skin recolours a screen that is already open and is restored by a
 * fresh loader, and that a missing skin file fails and leaves the day skin. The loader is a
 * process-wide singleton, so the @After unload and the reflective reset of its instance field
 * control what state each step starts from. Listener callbacks are recorded in one-element arrays
 * because the anonymous classes can only capture effectively final locals.
 */
package com.mx.garralia.skinlib.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.mx.garralia.R;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.listener.ILoaderListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkinLoaderTest {
    /**
     * Opaque ARGB backgrounds expected for the home layout's root under the day and night skins.
     */
    private static final int DAY_BG = 0xFFF5F5F5;
    private static final int NIGHT_BG = 0xFF1B1F24;

    @After
    public void backToDay() {
        // Unloads after every test so a night skin loaded by one test does not carry into the next
        // through the shared loader.
        SkinLoader.getInstance().unloadSkin();
    }

    /**
     * Assumes the background is a ColorDrawable; any other drawable fails the test with a
     * ClassCastException.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Callers take child 0 of the returned content view as the inflated layout's root.
     */
    private static View openHome() {
        MxActivity activity = Robolectric.buildActivity(MxActivity.class).setup().get();
        activity.setContentView(R.layout.fragment_main2);
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void nightModeRecoloursTheOpenScreenAndIsKeptAcrossARestart() throws Exception {
        View content = openHome();
        View root = ((android.view.ViewGroup) content).getChildAt(0);
        assertEquals(DAY_BG, background(root));

        final boolean[] loaded = {false};
        SkinLoader.getInstance().loadSkin("nightskin.skin", new ILoaderListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                loaded[0] = true;
            }

            @Override
            public void onFailed() {
            }
        });
        // The skin is applied after loadSkin, and the main looper is idled so posted recolouring
        // and the success callback have run before the checks.
        SkinLoader.getInstance().applySkin();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded[0]);
        assertTrue(BrowserSettings.getInstance().isNightSkin());
        assertEquals(NIGHT_BG, background(root));

        // a new process: a fresh loader restores the night skin, and a new screen is night at once
        Field instance = SkinLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Only the saved night-skin choice can make the new loader report night mode here, since
        // it has been given nothing else.
        SkinLoader.getInstance().init(RuntimeEnvironment.getApplication());
        assertTrue(SkinLoader.getInstance().isNightMode());
        View reopened = ((android.view.ViewGroup) openHome()).getChildAt(0);
        assertEquals(NIGHT_BG, background(reopened));

        SkinLoader.getInstance().unloadSkin();
        assertFalse(BrowserSettings.getInstance().isNightSkin());
        // Unloading recolours even the screen opened after the restart.
        assertEquals(DAY_BG, background(reopened));
    }

    @Test
    public void aSkinThatIsMissingFailsAndKeepsTheDaySkin() {
        // No looper is idled, so the test expects onFailed before loadSkin returns.
        final boolean[] failed = {false};
        SkinLoader.getInstance().loadSkin("missing.skin", new ILoaderListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed() {
                failed[0] = true;
            }
        });
        assertTrue(failed[0]);
        // After the failure, the loader still reports the default skin and resolves the app
        // background colour to the day value.
        assertEquals("skin_default", SkinLoader.getInstance().getSkinName());
        assertEquals(DAY_BG, SkinLoader.getInstance().getColor(R.color.common_app_bg));
    }
}
