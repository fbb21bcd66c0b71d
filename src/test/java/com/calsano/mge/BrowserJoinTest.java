/*
 * Starts the browser activity with a game-centre link in its url extra and runs the main looper so
 * that any start it posted is carried out. The next started intent must then resolve to
 * MgeGameCenterActivity.
 */
package com.calsano.mge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.calsano.mge.ui.MgeGameCenterActivity;
import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The browser hands its game-centre link to the game centre. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MxBrowser.class)
public class BrowserJoinTest {

    @Test
    public void gameCentreLinkOpenedInTheBrowserStartsTheGameCentre() {
        Intent intent = new Intent().putExtra("url", "mx://game_center");
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup();
        try {
            // Runs tasks posted to the main looper, in case the start is posted rather than made
            // directly during setup.
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            // Resolving through the package manager lets an implicit intent pass as well as an
            // explicit one.
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0);
            assertEquals(MgeGameCenterActivity.class.getName(), target.activityInfo.name);
        } finally {
            // Tears the activity down even when an assertion fails, so it does not carry over into
            // later tests.
            controller.pause().stop().destroy();
        }
    }
}
