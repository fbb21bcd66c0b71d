/*
 * Opens Apps+ with no catalogue kept anywhere and checks its error-and-reload path. The reload
 * view must show with the error text. A click on it must then fetch the catalogue, so that an app
 * row with its subscribe control appears and the reload view goes GONE. The stub server is started
 * and registered before anything can fetch.
 */
package com.mx.garralia.quickdial.applications;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.note.SignedInUser;
import com.mx.garralia.quickdial.applications.presentation.view.AppPlusActivity;
import com.mx.garralia.quickdial.applications.repo.AppCloudRepository;
import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import stubs.server.QuickDialServer;
import stubs.server.Server;

/** Apps+ opened before the home has fetched its catalogue (its launcher shortcut on a fresh install). */
@RunWith(RobolectricTestRunner.class)
public class AppsPlusReloadTest {

    @Test
    public void tapToReloadFetchesTheCatalogueAndShowsIt() throws Exception {
        Server.start();
        QuickDialServer.register();
        run.ProcessStart.freshDatabases();  // no catalogue kept by an earlier test
        // forget is given a class and a static field name. Dropping the delegate's instance and
        // the cached appsByCategory makes the activity fetch anew instead of reusing what an
        // earlier test in this JVM left behind.
        run.ProcessStart.forget(AppRepoDelegate.class, "instance");
        run.ProcessStart.forget(AppCloudRepository.class, "appsByCategory");
        ActivityController<AppPlusActivity> apps = Robolectric.buildActivity(AppPlusActivity.class).setup();
        View reload = apps.get().findViewById(R.id.app_preview_load_or_error);
        TextView message = (TextView) apps.get().findViewById(R.id.app_preview_load_or_error_text);
        // The reload view must be shown and its text must equal the error-and-reload string, so
        // another message in the same view does not pass.
        SignedInUser.waitFor("the failure", () -> reload.isShown()
                && message.getText().toString().equals(apps.get().getString(R.string.quick_dial_app_error_and_reload)));

        reload.performClick();
        SignedInUser.waitFor("the app list", () -> {
            View subscribe = apps.get().findViewById(R.id.app_item_subscribe_status);
            return subscribe != null && subscribe.isShown();
        });
        // Once the list is shown, the reload view must be GONE.
        assertEquals(View.GONE, reload.getVisibility());
        // The activity is taken down through pause, stop and destroy in that order, as the
        // lifecycle requires.
        apps.pause().stop().destroy();
    }
}
