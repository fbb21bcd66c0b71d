/*
 * Checks how GameDispatcher.startGame sends a GameItem from the stub server to a launcher
 * activity, and which launches it refuses with a toast. Every test starts from a bare activity
 * with a guest account signed in. The start helper calls startGame and returns the next intent the
 * application started, or null when nothing was started. One test also checks when a launch is
 * added to the played-game list.
 */
package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.game;
import static com.calsano.mge.MgeTestSupport.text;
import static com.calsano.mge.MgeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.calsano.mge.game.MgeCocos2dActivity;
import com.calsano.mge.game.MgeVirtualAppActivity;
import com.calsano.mge.game.MgeWebViewGameActivity;
import com.calsano.mge.game.cocosplay.CocosPlayGameActivity;
import com.calsano.mge.game.egret.EgretGameActivity;
import com.calsano.mge.game.laya.LayaGameActivity;
import com.calsano.mge.json.GameItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = Application.class)
public class GameDispatcherTest {
    /**
     * The bare activity that every launch starts from.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        MgeTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // autoLogin answers through the request queue, so the test waits on isLogin before any
        // launch.
        MgeAccountManager.getInstance().autoLogin(activity, null, null, GameSettingsManager.getRequestQueue(activity));
        waitFor("guest sign-in", MgeAccountManager::isLogin);
    }

    private Intent start(GameItem item, String ref) {
        GameDispatcher.startGame(activity, item, ref);
        // getNextStartedActivity removes the intent it returns, so each call sees only the launch
        // it made, or null when startGame started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachGameTypeGoesToItsLauncher() throws Exception {
        assertEquals(MgeCocos2dActivity.class.getName(), start(game("cocos_fishing"), "").getComponent().getClassName());
        assertEquals(MgeWebViewGameActivity.class.getName(), start(game("h5_2048"), "").getComponent().getClassName());
        assertEquals(MgeWebViewGameActivity.class.getName(), start(game("link_news"), "").getComponent().getClassName());
        assertEquals(EgretGameActivity.class.getName(), start(game("egret_star"), "").getComponent().getClassName());
        assertEquals(LayaGameActivity.class.getName(), start(game("laya_tank"), "").getComponent().getClassName());
        assertEquals(CocosPlayGameActivity.class.getName(), start(game("cocosplay_hero"), "").getComponent().getClassName());
        // an APK game from a link goes through the download screen
        assertEquals(MgeVirtualAppActivity.class.getName(), start(game("apk_tower"), "quick_access").getComponent().getClassName());

        // This game type has no launcher, so nothing starts and a "not supported yet" toast is
        // shown.
        assertNull(start(game("ludei_racer"), ""));
        assertEquals("not supported yet", ShadowToast.getTextOfLatestToast());

        GameItem old = game("cocos_fishing");
        // A valid game retagged as OLD_COCOSPLAY is refused with the invalid-game toast.
        old.setResource_type(GameDispatcher.GameType.OLD_COCOSPLAY);
        assertNull(start(old, ""));
        assertEquals(activity.getString(R.string.mge_error_invalid_game), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webGameNeedsAccountAtHome() throws Exception {
        // Clearing the account after sign-in makes the web game refuse to start.
        MgeAccountManager.getInstance().setAccount(null);
        assertNull(start(game("h5_2048"), ""));
        assertEquals(activity.getString(R.string.mge_error_no_account), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playedGamesAreRecordedOnlyWithoutReferrer() throws Exception {
        // A launch with a referrer leaves the played list empty, and a launch without one puts the
        // game at index 0.
        start(game("laya_tank"), "single_game");
        assertTrue(GameSettingsManager.getInstance().getPlayedGameList().isEmpty());
        start(game("laya_tank"), "");
        assertEquals("laya_tank", GameSettingsManager.getInstance().getPlayedGameList().get(0).getPackage_id());
    }
}
