/*
 * Subscribes to the first app shown in Apps+ and follows the result to two places. One is a quick
 * dial row with its title and icon bytes in the local database. The other is a per-app count that
 * the stub server keeps in a JSON file on disk. The home activity is built first, and the
 * catalogue is awaited before Apps+ opens, so the list it shows is already loaded. The count is
 * read before the click and compared after it.
 */
package com.mx.garralia.quickdial.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialInfo;
import com.mx.garralia.quickdial.applications.presentation.view.AppPlusActivity;
import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.QuickDialServer;
import stubs.server.Server;

/** Apps+: subscribing to an app counts it on the app centre and puts it on the home quick dial as a tile. */
@RunWith(RobolectricTestRunner.class)
public class AppsPlusSubscribeTest {

    private static int serverCount(String appId) throws Exception {
        // The count file is quickdial/addtimes.json under the server.dir system property, which
        // defaults to target/server.
        File counts = new File(System.getProperty("server.dir", "target/server"), "quickdial/addtimes.json");
        if (!counts.exists())
            return 0;
        String json = new String(Files.readAllBytes(counts.toPath()), StandardCharsets.UTF_8);
        // optInt returns 0 when the key is absent, so a missing file and a missing app id both
        // read as 0.
        return new org.json.JSONObject(json).optInt(appId);
    }

    @Test
    public void aSubscribedAppBecomesAHomeTile() throws Exception {
        Server.start();
        QuickDialServer.register();
        ActivityController<MxBrowserActivity> home = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        // The count is read before subscribing, so the later check is relative and holds whatever
        // counts earlier runs left in the file.
        int before = serverCount("101");
        // The return value is ignored; the call is made so that the wait on isLoaded below has a
        // load to wait for.
        AppRepoDelegate.getInstance().hasError();  // the catalogue fetch the start makes (AccountActivity)
        SignedInUser.waitFor("the catalogue", () -> AppRepoDelegate.getInstance().isLoaded());
        ActivityController<AppPlusActivity> apps = Robolectric.buildActivity(AppPlusActivity.class).setup();
        // A one-element array lets the lambda keep the view it finds, because a lambda can capture
        // only effectively final locals.
        final View[] subscribe = new View[1];
        SignedInUser.waitFor("the app list", () -> {
            subscribe[0] = apps.get().findViewById(R.id.app_item_subscribe_status);
            return subscribe[0] != null && subscribe[0].isShown();
        });

        // findViewById returns the first matching view, which is the first row's subscribe
        // control.
        subscribe[0].performClick();  // the first app of the first category: Daily News
        // Apps+ is closed before the checks, so the tile and the count must be written even after
        // the activity is gone.
        apps.pause().stop().destroy();

        SignedInUser.waitFor("the tile", () -> QuickDialDbUtils.getQuickDialByUrl("http://news.example/daily") != null);
        QuickDialInfo tile = QuickDialDbUtils.getQuickDialByUrl("http://news.example/daily");
        assertEquals("Daily News", tile.title);
        // The tile must carry stored icon bytes, not just a row.
        assertTrue(tile.iconData != null && tile.iconData.length > 0);
        // Waiting for exactly before + 1 would also catch a double count.
        SignedInUser.waitFor("the count", () -> serverCount("101") == before + 1);
        home.destroy();
    }
}
