package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.game;
import static com.calsano.mge.MgeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;
import com.calsano.mge.game.egret.EgretGameActivity;
import com.calsano.mge.game.laya.LayaGameActivity;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.ui.MgeGameCenterActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = Application.class)
public class SingleGameLinkTest {
    /**
     * One hour in milliseconds, used to back-date the cached time.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Before
    public void setUp() throws Exception {
        MgeTestSupport.startServer();
    }

    private static Intent link(String packageId) {
        // quick_access is the source these links must name, and the refusal test uses another
        // value.
        String query = "?package_id=" + packageId + "&from=quick_access";
        // NO_WRAP keeps the Base64 text on one line, so no line break ends up inside the URI.
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("mge://" + Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
    }

    private static Intent startedBy(Intent link) throws Exception {
        final ActivityController<MgeGameCenterActivity> centre = Robolectric.buildActivity(MgeGameCenterActivity.class, link).setup();
        // The centre finishes itself once it has acted on the link, so finishing marks the point
        // where the launch intent, if any, is recorded.
        waitFor("the link to be served", () -> centre.get().isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linkStartsItsGameAndKeepsItsSetting() throws Exception {
        Intent link = link("egret_star");
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MgeGameCenterActivity.class.getName(), handler.activityInfo.name);

        Intent started = startedBy(link);
        assertEquals(EgretGameActivity.class.getName(), started.getComponent().getClassName());
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("single_game_setting", Context.MODE_PRIVATE);
        // The entry is keyed by package id and holds the game as GameItem JSON.
        assertEquals("egret_star", new Gson().fromJson(settings.getString("egret_star", ""), GameItem.class).getPackage_id());
    }

    @Test
    public void cachedSettingServesForSeventyTwoHoursOnly() throws Exception {
        // a game the server does not know: only the cached setting can start it
        GameItem cached = game("laya_tank");
        // The renamed copy is one the server does not know, so only the preference entry can start
        // it.
        cached.setPackage_id("cached_tank");
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("single_game_setting", Context.MODE_PRIVATE);
        settings.edit().putString("cached_tank", new Gson().toJson(cached))
                .putString("cached_tank_time", String.valueOf(System.currentTimeMillis() - 71 * HOUR)).commit();
        assertEquals(LayaGameActivity.class.getName(), startedBy(link("cached_tank")).getComponent().getClassName());

        // At 73 hours old the entry is past the window, so nothing starts and the unknown-error
        // toast is shown.
        settings.edit().putString("cached_tank_time", String.valueOf(System.currentTimeMillis() - 73 * HOUR)).commit();
        assertNull(startedBy(link("cached_tank")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mge_error_unknown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkFromAnotherSourceIsRefused() throws Exception {
        String query = "?package_id=egret_star&from=elsewhere";
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mge://" + Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        // Only create() runs, because the refusal and finish happen in onCreate.
        MgeGameCenterActivity centre = Robolectric.buildActivity(MgeGameCenterActivity.class, link).create().get();
        assertTrue(centre.isFinishing());
        assertEquals(centre.getString(R.string.mge_error_invalid_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutLinkIsRefused() throws Exception {
        // the Base64 part of "?package_id=..." cut short
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mge://P3BhY2thZ2VfaWQ9b"));
        // The truncated Base64 fails to decode, which gives the same invalid-URL toast and finish
        // as a wrong source.
        MgeGameCenterActivity centre = Robolectric.buildActivity(MgeGameCenterActivity.class, link).create().get();
        assertTrue(centre.isFinishing());
        assertEquals(centre.getString(R.string.mge_error_invalid_url), ShadowToast.getTextOfLatestToast());
    }
}
