/*
 * Routes a game item passed in the launching intent to one of three outcomes: start the installed
 * game at once, ask before updating or downloading its APK, or start downloading straight away on
 * Wi‑Fi. A loading view fills the screen while this happens. The activity passes itself, as an
 * Observer, to MgeApkManager.startTask. Status objects that reach update then move the progress
 * bar, and a success for the same package id closes the activity.
 */
package com.calsano.mge.game;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.calsano.mge.GameDispatcher;
import com.calsano.mge.MgeApkDownloadTask;
import com.calsano.mge.MgeApkManager;
import com.calsano.mge.R;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.ui.MgeDialogManager;
import com.calsano.mge.ui.MgeGameLoadingView;
import com.calsano.mge.utils.NetworkHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * 该Activity作为虚拟应用的中转站.
 */
public class MgeVirtualAppActivity extends AppCompatActivity implements Observer {
    /**
     * Filled in by update() from each download status, and set to 100 once a download succeeds.
     */
    private MgeGameLoadingView mLoadingView;
    private GameItem mGameItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLoadingView = new MgeGameLoadingView(this);
        setContentView(mLoadingView);

        // The launching intent must carry extras. The item also needs a non-empty package id, or
        // the activity closes with nothing shown.
        mGameItem = getIntent().getExtras().getParcelable("game_item");
        if (mGameItem == null || TextUtils.isEmpty(mGameItem.getPackage_id())) {
            finish();
            return;
        }

        // a download agreed to in the dialog starts the game once installed, as on Wi-Fi
        Runnable startNow = new Runnable() {
            @Override
            public void run() {
                MgeApkManager.getInstance().startTask(MgeVirtualAppActivity.this, MgeVirtualAppActivity.this, mGameItem, true);
            }
        };
        // Being installed decides the first branch; a pending update then decides whether the game
        // starts at once or goes through the same network checks as a fresh download.
        if (MgeApkManager.isApkExist(this, mGameItem.getPackage_id())) {
            // 如果APK存在且无需更新，直接启动APK
            if (!MgeApkManager.isApkNeedUpdate(this, mGameItem)) {
                GameDispatcher.startGame(this, mGameItem);
                finish();
            } else {
                // With no connection at all, only the no-network dialog is shown and the activity
                // finishes.
                if (!NetworkHelper.isConnected(this)) {
                    new MgeDialogManager(this).showNoNetworkDialog();
                    finish();
                } else {
                    // Wi‑Fi versus mobile data changes only the message text; the title, the
                    // button and the download action stay the same. An update always asks first,
                    // even on Wi‑Fi.
                    int apkUpdateMsg;
                    if (NetworkHelper.isWifiConnected(this)) {
                        apkUpdateMsg = R.string.mge_dialog_apk_update_message;
                    } else {
                        apkUpdateMsg = R.string.mge_dialog_apk_update_without_wifi;
                    }

                    new MgeDialogManager(this).showDownloadApkDialog(mGameItem, this, R.string.mge_dialog_apk_update_title,
                            apkUpdateMsg, R.string.mge_dialog_apk_update, startNow);
                }

            }
        } else {
            if (!NetworkHelper.isConnected(this)) {
                new MgeDialogManager(this).showNoNetworkDialog();
                finish();
            } else {
                // A fresh install asks first only on mobile data; on Wi‑Fi it downloads without a
                // prompt.
                if (!NetworkHelper.isWifiConnected(this)) {
                    new MgeDialogManager(this).showDownloadApkDialog(mGameItem, this, R.string.mge_dialog_apk_download_title,
                            R.string.mge_dialog_apk_download_without_wifi, R.string.mge_dialog_apk_ok, startNow);
                } else {
                    MgeApkManager.getInstance().startTask(this, this, mGameItem, true);
                }

            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // The argument is taken to be a TaskStatus; any other type would throw a
        // ClassCastException here.
        MgeApkDownloadTask.TaskStatus taskStatus = (MgeApkDownloadTask.TaskStatus) arg;

        // Statuses for other packages are ignored, so progress of another game's download never
        // shows in this view.
        if (mGameItem.getPackage_id().equals(taskStatus.mPackageId)) {
            if (taskStatus.isSuccess()) {
                // The 100% update is queued on the view, and finish() runs right after. A status
                // that is neither success nor downloading changes nothing here.
                mLoadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.updateProgress(100f);
                    }
                });
                finish();
            } else if (taskStatus.isDownloading()) {
                mLoadingView.updateProgress(taskStatus.getProgress());
            }
        }
    }
}
