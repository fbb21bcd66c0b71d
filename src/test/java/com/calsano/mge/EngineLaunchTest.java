/*
 * Starts games through GameDispatcher and follows each one into its engine activity. setUp starts
 * the test server and signs in as a guest, since the web game's URL carries the account's auth
 * token. dispatch returns the intent the dispatcher started, and tests build it into an activity,
 * then inspect the intents that activity starts or the text it shows. The engine-failure tests
 * override the engine routes on the test server and call GameCentreServer.register in finally so
 * later tests get the default routes.
 */
package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.game;
import static com.calsano.mge.MgeTestSupport.text;
import static com.calsano.mge.MgeTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.calsano.mge.game.MgeCocos2dActivity;
import com.calsano.mge.game.MgeWebViewGameActivity;
import com.calsano.mge.game.cocosplay.CocosPlayGameActivity;
import com.calsano.mge.game.egret.EgretGameActivity;
import com.calsano.mge.game.laya.LayaGameActivity;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.javascript.Cocos2dxAppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.GameCentreServer;
import stubs.server.Server;

/** Each kind of game, started as GameDispatcher starts it, reaches its engine with the game's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = Application.class)
public class EngineLaunchTest {
    /**
     * Activity that games are dispatched from; also the context for the guest sign-in.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        MgeTestSupport.startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        MgeAccountManager.getInstance().autoLogin(host, null, null, GameSettingsManager.getRequestQueue(host));
        waitFor("guest sign-in", MgeAccountManager::isLogin);
    }

    private Intent dispatch(String packageId) throws Exception {
        GameDispatcher.startGame(host, game(packageId), "");
        // Each call takes the next started intent off the application shadow, so repeated
        // dispatches return their intents in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void cocos2dGameGetsTheEngineAndStartsIt() throws Exception {
        // The loader fetches the engine before it starts the engine activity, so the test polls
        // the loader's shadow for the next started intent.
        final MgeCocos2dActivity loader = Robolectric.buildActivity(MgeCocos2dActivity.class, dispatch("cocos_fishing")).setup().get();
        final Intent[] engine = new Intent[1];
        waitFor("the Cocos2d-x activity", () -> (engine[0] = shadowOf(loader).getNextStartedActivity()) != null);
        assertEquals(Cocos2dxAppActivity.class.getName(), engine[0].getComponent().getClassName());
        assertEquals("landscape", engine[0].getStringExtra("orientation"));
        String enginePath = engine[0].getStringExtra("enginePath");
        // The engine library must exist on disk after unpacking, not just be named in the path.
        assertTrue(enginePath, enginePath.endsWith("/libcocos2djs") && new java.io.File(enginePath).isFile());
        String downloads = loader.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS) + "/share/";
        // Resource search order: the game's own assets folder first, then the shared engine
        // scripts folder.
        assertArrayEquals(new String[] {downloads + "games/cocos_fishing/assets/", downloads + "engines/jsb"},
                engine[0].getStringArrayExtra("mxResPathArr"));
        assertTrue(new java.io.File(downloads + "engines/jsb/jsb_boot.js").isFile());
        Activity running = Robolectric.buildActivity(Cocos2dxAppActivity.class, engine[0]).setup().get();
        assertTrue(text(running.getWindow().getDecorView()).contains("engine: " + enginePath));
    }

    @Test
    public void cocos2dEngineMissingFromItsZipIsNeitherStartedNorKept() throws Exception {
        // Builds an in-memory zip that holds only a readme under the engines folder, so the
        // expected engine library is missing.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("share/engines/readme.txt"));
        }
        byte[] bytes = zip.toByteArray();
        // The MD5 is taken over these exact bytes and padded to 32 hex digits, so the checksum
        // passes and only the missing library can cause the failure.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        // Routes the engine info and the download to this zip.
        Server.route("gc.mge.example", "/api/engine", e -> Server.send(e, 200, "application/json",
                "{\"download_url\":\"http://dl.vendor.example/mge/libbroken.zip\",\"md5\":\"" + md5 + "\"}"));
        Server.route("dl.vendor.example", "/mge/libbroken.zip", e -> Server.send(e, 200, "application/zip", bytes));
        try {
            final MgeCocos2dActivity loader = Robolectric.buildActivity(MgeCocos2dActivity.class, dispatch("cocos_fishing")).setup().get();
            waitFor("the loader to close", loader::isFinishing);
            // No engine activity starts, and no engine name is saved in the loader's preferences.
            assertNull(shadowOf(loader).getNextStartedActivity());
            assertFalse(loader.getPreferences(Activity.MODE_PRIVATE).contains("engine_name"));
        } finally {
            // Restores the default routes even when the test fails.
            GameCentreServer.register();
        }
    }

    @Test
    public void cocos2dEngineFailingItsChecksumClosesTheLoader() throws Exception {
        // Points the engine info at the usual archive but with a checksum it will not match.
        Server.route("gc.mge.example", "/api/engine", e -> Server.send(e, 200, "application/json",
                "{\"download_url\":\"http://dl.vendor.example/mge/libcocos2djs.zip\",\"md5\":\"0\"}"));
        try {
            MgeCocos2dActivity loader = Robolectric.buildActivity(MgeCocos2dActivity.class, dispatch("cocos_fishing")).setup().get();
            waitFor("the loader to close", loader::isFinishing);
            assertNull(shadowOf(loader).getNextStartedActivity());
        } finally {
            GameCentreServer.register();
        }
    }

    @Test
    public void cocos2dEngineInfoFailingClosesTheLoader() throws Exception {
        // The engine info request gets a server error.
        Server.route("gc.mge.example", "/api/engine", e -> Server.send(e, 500, "text/plain", "down"));
        try {
            MgeCocos2dActivity loader = Robolectric.buildActivity(MgeCocos2dActivity.class, dispatch("cocos_fishing")).setup().get();
            waitFor("the loader to close", loader::isFinishing);
            assertNull(shadowOf(loader).getNextStartedActivity());
        } finally {
            GameCentreServer.register();
        }
    }

    @Test
    public void webGameLoadsItsPageWithTheToken() throws Exception {
        MgeWebViewGameActivity activity = Robolectric.buildActivity(MgeWebViewGameActivity.class, dispatch("h5_2048")).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // The page URL must be the game's online URL with the current account's token appended as
        // a query parameter.
        assertEquals("http://games.mge.example/h5/2048/index.html?authtoken=" + MgeAccountManager.getCurrentAccount().getAuthtoken(),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void egretGameRunsWithItsOptions() throws Exception {
        final EgretGameActivity activity = Robolectric.buildActivity(EgretGameActivity.class, dispatch("egret_star")).setup().get();
        // Polls the window text until the engine's page appears, then checks the runtime options
        // it shows.
        waitFor("the Egret runtime", () -> text(activity.getWindow().getDecorView()).contains("Egret engine stand-in"));
        String shown = text(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("egret.runtime.gameId=90210"));
        assertTrue(shown, shown.contains("egret.runtime.loaderUrl=http://games.mge.example/egret/star/"));
        assertTrue(shown, shown.contains("plugins: [app, iap, share, social, user]"));
    }

    @Test
    public void layaGameRunsWithItsUrl() throws Exception {
        LayaGameActivity activity = Robolectric.buildActivity(LayaGameActivity.class, dispatch("laya_tank")).setup().get();
        String shown = text(activity.getWindow().getDecorView());
        // The options map carries the game's script URL, and the orientation is portrait.
        assertTrue(shown, shown.contains("options: {url=http://games.mge.example/laya/tank/index.js}"));
        assertTrue(shown, shown.contains("orientation: portrait"));
    }

    @Test
    public void layaGameWithoutUrlIsNotStarted() throws Exception {
        com.calsano.mge.json.GameItem item = game("laya_tank");
        // With an empty online URL, dispatch starts nothing and shows the "empty url" toast.
        item.setOnline_url("");
        GameDispatcher.startGame(host, item, "");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("empty url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cocosPlayGameLoadsThePluginsAndEntersTheGame() throws Exception {
        final CocosPlayGameActivity activity = Robolectric.buildActivity(CocosPlayGameActivity.class, dispatch("cocosplay_hero")).setup().get();
        waitFor("the CocosPlay engine", () -> text(activity.getWindow().getDecorView()).contains("CocosPlay engine stand-in"));
        String shown = text(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("game: cocosplay_hero"));
    }

    @Test
    public void cocosPlayGameKeepsItsPluginsAndGamesInTheAppsOwnFolder() throws Exception {
        final CocosPlayGameActivity activity = Robolectric.buildActivity(CocosPlayGameActivity.class, dispatch("cocosplay_hero")).setup().get();
        waitFor("the CocosPlay engine", () -> text(activity.getWindow().getDecorView()).contains("CocosPlay engine stand-in"));
        String shown = text(activity.getWindow().getDecorView());
        // The shown resources path must include the app's internal files folder.
        assertTrue(shown, shown.contains("resources: " + activity.getFilesDir()));
    }
}
