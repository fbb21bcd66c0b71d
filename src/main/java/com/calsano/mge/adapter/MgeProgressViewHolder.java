/*
 * Shared base for game rows whose only download indicator is a round progress bar, with no
 * separate start button. A click on a NetworkImageView runs the install/update/network checks and
 * may launch the game, show a dialog, or start an APK download through MgeApkManager. A click on
 * the progress bar retries or cancels that download. As an observer of the download task for its
 * item's package id, the holder redraws the bar from each TaskStatus. The constructor looks up no
 * views and sets no listeners, so a subclass must assign mProgressBar and register this holder as
 * the click listener. mGameItem must be set before attach, click or update.
 */
package com.calsano.mge.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.calsano.mge.GameDispatcher;
import com.calsano.mge.MgeApkDownloadTask;
import com.calsano.mge.MgeApkManager;
import com.calsano.mge.R;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.ui.MgeDialogManager;
import com.calsano.mge.ui.MgeRoundProgressBar;
import com.calsano.mge.utils.NetworkHelper;

import java.util.Observable;
import java.util.Observer;

public abstract class MgeProgressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Observer {
    public GameItem mGameItem;
    public MgeRoundProgressBar mProgressBar;
    public Context mContext;

    public MgeProgressViewHolder(View itemView) {
        super(itemView);
        mContext = itemView.getContext();
    }

    /**
     * Unlike the button-based row, only the bar changes here; there is no button to hide.
     */
    public void setPendingView() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setPending(true);
        mProgressBar.setProgress(0);
    }

    @Override
    public void onClick(View v) {
        // Any NetworkImageView wired to this listener takes the launch-or-download path, so here
        // the icon is what triggers downloads.
        if (v instanceof NetworkImageView) {
            // Launches when the game is not an APK game, or when the APK is installed and needs no
            // update; otherwise it asks about the network and download first.
            if (!MgeApkManager.isApkGame(mGameItem)
                    || (MgeApkManager.isApkGame(mGameItem)
                    && MgeApkManager.isApkExist(mContext, mGameItem.getPackage_id())
                    && !MgeApkManager.isApkNeedUpdate(mContext, mGameItem))) {
                GameDispatcher.startGame(mContext, mGameItem);
            } else {
                if (!NetworkHelper.isConnected(mContext)) {
                    new MgeDialogManager(mContext).showNoNetworkDialog();
                } else if (MgeApkManager.isApkExist(mContext, mGameItem.getPackage_id())
                        && MgeApkManager.isApkNeedUpdate(mContext, mGameItem)) {
                    // The update message varies with Wi-Fi: mobile data gets the without-wifi
                    // text. The runnable passed with the dialog puts the bar into its pending
                    // state.
                    int messageId = NetworkHelper.isWifiConnected(mContext) ?
                            R.string.mge_dialog_apk_update_message :
                            R.string.mge_dialog_apk_update_without_wifi;

                    new MgeDialogManager(mContext).showDownloadApkDialog(mGameItem, this,
                            R.string.mge_dialog_apk_update_title,
                            messageId,
                            R.string.mge_dialog_apk_update,
                            new Runnable() {
                                @Override
                                public void run() {
                                    setPendingView();
                                }
                            });
                } else if (!NetworkHelper.isWifiConnected(mContext)) {
                    // Not installed and not on Wi-Fi: the download dialog is shown with the update
                    // title and the without-wifi message.
                    new MgeDialogManager(mContext).showDownloadApkDialog(mGameItem, this,
                            R.string.mge_dialog_apk_update_title,
                            R.string.mge_dialog_apk_download_without_wifi, R.string.mge_dialog_apk_ok,
                            new Runnable() {
                                @Override
                                public void run() {
                                    setPendingView();
                                }
                            });
                } else {
                    setPendingView();
                    MgeApkManager.getInstance().startTask(mContext, this, mGameItem);
                }
            }
        }
        // Checked independently of the image branch, since a view cannot be both an image and a
        // progress bar.
        if (v instanceof MgeRoundProgressBar) {
            // Retry restarts the download; a bar that is not pending is downloading, so the tap
            // cancels the task. A tap while pending does nothing.
            if (mProgressBar.isRetry()) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setPending(true);
                mProgressBar.setProgress(0);
                MgeApkManager.getInstance().startTask(mContext, this, mGameItem);
            } else if (!mProgressBar.isPending()) {
                MgeApkManager.getInstance().cancelTask(mGameItem.getPackage_id(), false);
                mProgressBar.setVisibility(View.INVISIBLE);
                mProgressBar.setProgress(0);
            }
        }
    }

    /**
     * Must run before mGameItem changes, so a recycled holder stops getting the old package's
     * updates.
     */
    public void handleViewDetachedFromWindow() {
        if (MgeApkManager.isApkGame(mGameItem)) {
            MgeApkManager.getInstance().deleteObserver(mGameItem.getPackage_id(), this);
        }
    }

    /**
     * Registers as observer first, then redraws the bar from the current task status to catch up
     * on updates missed while off screen. With no task, or for non-APK games, the bar is hidden.
     */
    public void handleViewAttachedToWindow() {
        if (MgeApkManager.isApkGame(mGameItem)) {
            MgeApkDownloadTask task = MgeApkManager.getInstance().getDownloadTask(mGameItem.getPackage_id());
            MgeApkManager.getInstance().addObserver(mGameItem.getPackage_id(), this);
            if (task != null) {
                final MgeApkDownloadTask.TaskStatus status = task.getStatus();
                if (status.isCancel()) {
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                if (status.isPending()) {
                    mProgressBar.setPending(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                if (status.isSuccess()) {
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                if (status.isDownloading()) {
                    mProgressBar.setPending(false);
                    mProgressBar.setProgress(task.getStatus().getProgress());
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                if (status.isFailure()) {
                    mProgressBar.setRetry(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Statuses for other package ids are ignored. Every state except downloading posts its
        // change to the bar's queue.
        final MgeApkDownloadTask.TaskStatus status = (MgeApkDownloadTask.TaskStatus) data;
        if (!mGameItem.getPackage_id().equals(status.mPackageId)) {
            return;
        }
        if (status.isPending()) {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setPending(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        } else if (status.isFailure()) {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setRetry(true);
                }
            });
        } else if (status.isCancel()) {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressBar.setProgress(0);
                }
            });
        } else if (status.isSuccess()) {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressBar.setProgress(0);
                }
            });
        } else if (status.isDownloading()) {
            // Only posts when the bar is hidden; the first progress tick also clears the pending
            // or retry look before the value is set.
            if (mProgressBar.getVisibility() == View.INVISIBLE) {
                mProgressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
            if (mProgressBar.isPending() || mProgressBar.isRetry()) {
                mProgressBar.setPending(false);
            }
            mProgressBar.setProgress(status.getProgress());
        }
    }

}
