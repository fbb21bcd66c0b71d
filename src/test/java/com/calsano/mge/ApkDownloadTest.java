/*
 * Runs the APK download path through MgeApkManager against the local test server. Each download
 * reports TaskStatus objects to the shared observer, which records each one as a short string in
 * seen, and the tests wait on those strings. After a download the tests check the parsed package
 * info, the file on disk and the update check, then start the game through GameDispatcher and
 * follow the started intents into the virtual-app stub activity. Other tests fake Wi-Fi or mobile
 * data through the ConnectivityManager shadow, cancel and restart a task, and give a wrong MD5 so
 * the file is refused and deleted.
 */
package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.game;
import static com.calsano.mge.MgeTestSupport.text;
import static com.calsano.mge.MgeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calsano.mge.game.MgeVirtualAppActivity;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.MgeApkInfo;
import com.lody.virtual.client.stub.StubActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = Application.class)
public class ApkDownloadTest {
    /**
     * Host activity built in setUp; it is the context for downloads and dispatch.
     */
    private Activity activity;
    /**
     * Synchronized because the observer can add entries from the download side while the test
     * thread reads the list in waitFor.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Maps each status to one string, checked in a fixed order. A status that is both cancelled
     * and downloading is recorded as cancel, and progress entries carry the percentage, for
     * example "progress 70".
     */
    private final Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object data) {
            MgeApkDownloadTask.TaskStatus status = (MgeApkDownloadTask.TaskStatus) data;
            seen.add(status.isSuccess() ? "success" : status.isFailure() ? "failure" : status.isCancel() ? "cancel"
                    : status.isDownloading() ? "progress " + status.getProgress() : "pending");
        }
    };

    @Before
    public void setUp() throws Exception {
        MgeTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void downloadInstallsTheApkAndStartsItInTheVirtualApp() throws Exception {
        GameItem tower = game("apk_tower");
        // Starts the download with the observer attached; success is recorded asynchronously.
        MgeApkManager.getInstance().startTask(activity, observer, tower);
        waitFor("the download", () -> seen.contains("success"));
        // Both intermediate and final progress must have arrived; seen is printed if the check
        // fails.
        assertTrue(seen.toString(), seen.contains("progress 70") && seen.contains("progress 100"));
        // After success the apk info can be read from the saved file, the file exists, and the
        // same item needs no update.
        MgeApkInfo info = MgeApkManager.getApkInfo(activity, "apk_tower");
        assertEquals("com.example.mge.tinytower", info.getPackage_name());
        assertTrue(MgeApkManager.isApkExist(activity, "apk_tower"));
        assertFalse(MgeApkManager.isApkNeedUpdate(activity, tower));
        // The task is removed some time after success is reported, so the test polls instead of
        // asserting at once.
        waitFor("the task to end", () -> MgeApkManager.getInstance().getDownloadTask("apk_tower") == null);

        GameDispatcher.startGame(activity, tower, "");
        // The game must launch through the virtual-app stub activity.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StubActivity.class.getName(), launch.getComponent().getClassName());
        // Building the stub activity with the launch intent shows which package it runs, read back
        // from its view text.
        Activity running = Robolectric.buildActivity(StubActivity.class, launch).setup().get();
        assertTrue(text(running.getWindow().getDecorView()).contains("app: com.example.mge.tinytower"));
    }

    @Test
    public void linkedApkGameDownloadsThenStartsWithItsId() throws Exception {
        // on Wi-Fi the download starts without asking
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected Wi-Fi network, the case where the download should start
        // without asking.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        GameDispatcher.startGame(activity, game("apk_farm"), "single_game");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Dispatch starts this loading activity first for a linked apk game; building it sets off
        // the download.
        final MgeVirtualAppActivity loading = Robolectric.buildActivity(MgeVirtualAppActivity.class, intent).setup().get();
        final Intent[] started = new Intent[1];
        // Polls until the loading activity starts the next activity, storing it in the one-slot
        // array so the lambda can write to it.
        waitFor("the game", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(StubActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("com.example.mge.happyfarm", started[0].getStringExtra(StubActivity.EXTRA_PACKAGE));
        // The game's package id goes in the argument extra, and the loading activity finishes
        // after handing off.
        assertEquals("apk_farm", started[0].getStringExtra(StubActivity.EXTRA_ARGUMENT));
        assertTrue(loading.isFinishing());
    }

    @Test
    public void linkedApkGameOnMobileDataStartsAfterTheDialog() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data instead, so the loading activity is expected to ask before downloading.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        GameDispatcher.startGame(activity, game("apk_tower"), "quick_access");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(MgeVirtualAppActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must show the without-Wi-Fi text; clicking the positive button accepts the
        // download.
        assertEquals(activity.getString(R.string.mge_dialog_apk_download_without_wifi), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] started = new Intent[1];
        waitFor("the game", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("com.example.mge.tinytower", started[0].getStringExtra(StubActivity.EXTRA_PACKAGE));
    }

    @Test
    public void cancelledDownloadCanBeStartedAgain() throws Exception {
        GameItem farm = game("apk_farm");
        MgeApkManager.getInstance().startTask(activity, observer, farm);
        // Cancels right after starting. The test only checks that cancel is reported, the task
        // ends and no file remains.
        MgeApkManager.getInstance().cancelTask("apk_farm", false);
        waitFor("the cancel", () -> seen.contains("cancel"));
        waitFor("the task to end", () -> MgeApkManager.getInstance().getDownloadTask("apk_farm") == null);
        assertFalse(MgeApkManager.isApkExist(activity, "apk_farm"));

        // Clears the record so a success seen below can only come from the retry.
        seen.clear();
        MgeApkManager.getInstance().startTask(activity, observer, farm);
        waitFor("the retry", () -> seen.contains("success"));
        assertTrue(MgeApkManager.isApkExist(activity, "apk_farm"));
    }

    @Test
    public void cancelWhileConnectingIsNotUndoneWhenTheDownloadStarts() {
        // Works on the status object alone, with no server: a cancel set first must survive a
        // later setDownloading.
        MgeApkDownloadTask.TaskStatus status = new MgeApkDownloadTask.TaskStatus("apk_farm");
        status.setCancel();
        // the task's thread, past its last check before the reply, starts reading
        status.setDownloading();
        assertTrue(status.isCancel());
    }

    @Test
    public void fileWithWrongMd5IsRefusedAndDeleted() throws Exception {
        GameItem tower = game("apk_tower");
        // A checksum the served file will not match, so verification fails.
        tower.setMd5("0123456789abcdef0123456789abcdef");
        MgeApkManager.getInstance().startTask(activity, observer, tower);
        waitFor("the failure", () -> seen.contains("failure"));
        assertFalse(seen.contains("success"));
        // No apk info is saved for the refused file.
        assertEquals(null, MgeApkManager.getApkInfo(activity, "apk_tower"));
        // Expected path of the downloaded file in the app's downloads folder. Deletion can lag
        // behind the failure report, so the test polls for it.
        File apk = new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "apk_tower3.apk");
        waitFor("the file to go", () -> !apk.exists());
        // the failed task stays, so the row offers a retry
        assertNotNull(MgeApkManager.getInstance().getDownloadTask("apk_tower"));
    }
}
