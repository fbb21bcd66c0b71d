/*
 * Binds one game row of a RecyclerView list and drives the row's start/open button and round
 * download progress bar. A click on the button either launches the game, shows a no-network,
 * update or download dialog, or starts an APK download through MgeApkManager. The holder also
 * observes the download task for its item's package id and redraws its views from each TaskStatus
 * it is sent. The adapter must set mGameItem before the holder is attached or clicked, and must
 * pair handleViewAttachedToWindow with handleViewDetachedFromWindow so the observer registration
 * follows the item the holder currently shows.
 */
package com.calsano.mge.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.daimajia.swipe.SwipeLayout;
import com.calsano.mge.GameDispatcher;
import com.calsano.mge.MgeApkDownloadTask;
import com.calsano.mge.MgeApkManager;
import com.calsano.mge.R;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.UEIPInfo;
import com.calsano.mge.ui.MgeDialogManager;
import com.calsano.mge.ui.MgeGameDetailActivity;
import com.calsano.mge.ui.MgeRoundProgressBar;
import com.calsano.mge.utils.NetworkHelper;
import com.calsano.mge.utils.UEIP;

import java.util.Observable;
import java.util.Observer;

public class MgeGameItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Observer {
    /**
     * Set from outside after construction; the constructors leave it null, and every click
     * handler, update and attach/detach call dereferences it.
     */
    public GameItem mGameItem;
    public SwipeLayout mSwipeLayout;
    public TextView mRanking;
    public NetworkImageView mImageView;
    public TextView mTitle;
    public RatingBar mRatingBar;
    public TextView mPlayerNum;
    public TextView mDescription;
    public Button mButton;
    public MgeRoundProgressBar mProgressBar;
    private Context mContext;
    private RequestQueue mRequestQueue;
    /**
     * Only the adapter-taking constructor assigns this; it is used solely by the swipe delete
     * action.
     */
    private FavouriteGameListAdapter mAdapter;

    /**
     * Swipe-enabled rows that can be removed from the favourites adapter through the pull-out
     * delete button.
     */
    public MgeGameItemViewHolder(View itemView, RequestQueue requestQueue, FavouriteGameListAdapter adapter) {
        this(itemView, requestQueue, true);
        mAdapter = adapter;
    }

    /**
     * Plain rows with no swipe layout; tapping anywhere on the row opens the detail screen.
     */
    public MgeGameItemViewHolder(View itemView, RequestQueue requestQueue) {
        this(itemView, requestQueue, false);
    }

    /**
     * Looks up every child view once and wires this holder as the click listener. When swiping is
     * true the layout must contain swipe_layout, bottom_wrapper and item_delete; the row itself
     * then gets no click listener, so dragging the row does not also open the detail screen. The
     * progress bar starts pending at 0 and the button starts showing the start-game text.
     */
    public MgeGameItemViewHolder(View itemView, RequestQueue requestQueue, boolean swiping) {
        super(itemView);
        mContext = itemView.getContext();
        if (swiping) {
            mSwipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            mSwipeLayout.addDrag(SwipeLayout.DragEdge.Right, mSwipeLayout.findViewById(R.id.bottom_wrapper));
            mSwipeLayout.findViewById(R.id.item_delete).setOnClickListener(this);
        }
        mRanking = (TextView) itemView.findViewById(R.id.ranking);
        mImageView = (NetworkImageView) itemView.findViewById(R.id.game_icon);
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mRatingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
        mPlayerNum = (TextView) itemView.findViewById(R.id.player_num);
        mDescription = (TextView) itemView.findViewById(R.id.description);
        mButton = (Button) itemView.findViewById(R.id.button);
        mButton.setOnClickListener(this);
        mButton.setText(R.string.mge_button_start_game);
        mProgressBar = (MgeRoundProgressBar) itemView.findViewById(R.id.progress);
        mProgressBar.setProgress(0);
        mProgressBar.setPending(true);
        mProgressBar.setOnClickListener(this);
        mImageView.setOnClickListener(this);
        if (!swiping) {
            itemView.setOnClickListener(this);
        }
        mRequestQueue = requestQueue;
    }

    /**
     * Shown once a download has been requested but has no progress yet; the progress bar takes the
     * button's place.
     */
    private void setPendingView() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setPending(true);
        mProgressBar.setProgress(0);
        mButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The icon launches the game directly, without the install or update checks the button
        // goes through.
        if (v.getId() == R.id.game_icon) {
            GameDispatcher.startGame(mContext, mGameItem);
        } else if (v.getId() == R.id.button) {
            // The start click is logged before any branch, so it is recorded even when a dialog or
            // download follows instead of a launch.
            postStartGameUEIP(mGameItem);

            // Launches right away when the game is not an APK game, or when its APK is installed
            // and needs no update; every other case falls through to the network and download
            // checks below.
            if (!MgeApkManager.isApkGame(mGameItem)
                    || (MgeApkManager.isApkGame(mGameItem)
                    && MgeApkManager.isApkExist(mContext, mGameItem.getPackage_id())
                    && !MgeApkManager.isApkNeedUpdate(mContext, mGameItem))) {
                GameDispatcher.startGame(mContext, mGameItem);
                return;
            }

            // Any download or update needs a connection, so with none only the dialog is shown and
            // nothing is queued.
            if (!NetworkHelper.isConnected(mContext)) {
                new MgeDialogManager(mContext).showNoNetworkDialog();
                return;
            }

            // Installed but outdated: the update dialog is shown. Its message depends on Wi-Fi,
            // e.g. an outdated install on mobile data gets mge_dialog_apk_update_without_wifi. The
            // runnable handed to the dialog switches this row to the pending view.
            if (MgeApkManager.isApkExist(mContext, mGameItem.getPackage_id())
                    && MgeApkManager.isApkNeedUpdate(mContext, mGameItem)) {
                int messageId = NetworkHelper.isWifiConnected(mContext) ?
                        R.string.mge_dialog_apk_update_message :
                        R.string.mge_dialog_apk_update_without_wifi;
                new MgeDialogManager(mContext).showDownloadApkDialog(mGameItem, this,
                        R.string.mge_dialog_apk_update_title, messageId, R.string.mge_dialog_apk_update,
                        new Runnable() {
                            @Override
                            public void run() {
                                setPendingView();
                            }
                        });
                return;
            }

            // Not installed and not on Wi-Fi: the user is asked before a download over mobile
            // data.
            if (!NetworkHelper.isWifiConnected(mContext)) {
                new MgeDialogManager(mContext).showDownloadApkDialog(mGameItem, this,
                        R.string.mge_dialog_apk_download_title,
                        R.string.mge_dialog_apk_download_without_wifi, R.string.mge_dialog_apk_ok,
                        new Runnable() {
                            @Override
                            public void run() {
                                setPendingView();
                            }
                        });
                return;
            }


            // 开始下载
            setPendingView();
            MgeApkManager.getInstance().startTask(mContext, this, mGameItem);
        } else if (v.getId() == R.id.item_delete) {
            // Uses the holder's current adapter position, so removal targets the row shown now,
            // even if rows above it have moved.
            mAdapter.removeGameItem(getAdapterPosition());
        } else if (v.getId() == R.id.progress) {
            // A failed download shows retry; tapping it restarts the task from a pending,
            // zero-progress state.
            if (mProgressBar.isRetry()) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setPending(true);
                mProgressBar.setProgress(0);
                mButton.setVisibility(View.INVISIBLE);
                MgeApkManager.getInstance().startTask(mContext, this, mGameItem);
            } else if (!mProgressBar.isPending()) {
                // 取消任务
                MgeApkManager.getInstance().cancelTask(mGameItem.getPackage_id(), false);
                mProgressBar.setVisibility(View.INVISIBLE);
                mProgressBar.setProgress(0);
                mButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Reached only by the whole-row click, which is registered on non-swiping rows; opens
            // the detail screen with the tapped item and a source tag.
            Intent intent = new Intent(mContext, MgeGameDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("from", "Main_Page_Icon");
            bundle.putParcelable("game_item", mGameItem);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        final MgeApkDownloadTask.TaskStatus status = (MgeApkDownloadTask.TaskStatus) data;
        // Drops statuses for other packages, since an observer notification can carry a status
        // whose package id is not this row's.
        if (!mGameItem.getPackage_id().equals(status.mPackageId)) {
            return;
        }

        if (status.isPending()) {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setPending(true);
                    mButton.setVisibility(View.INVISIBLE);
                }
            });
        } else if (status.isFailure()) {
            mProgressBar.post(new Runnable() {

                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setRetry(true);
                    mButton.setVisibility(View.INVISIBLE);
                }
            });
        } else if (status.isCancel()) {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressBar.setProgress(0);
                    // A cancelled download puts the row back to the start-game look, because the
                    // APK is still not installed.
                    mButton.setText(itemView.getResources().getString(R.string.mge_button_start_game));

                    mButton.setBackgroundResource(R.drawable.mge_start_game_button);

                    mButton.setVisibility(View.VISIBLE);
                }
            });
        } else if (status.isSuccess()) {
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressBar.setProgress(0);

                    mButton.setText(itemView.getResources().getString(R.string.mge_button_open_game));

                    mButton.setBackgroundResource(R.drawable.mge_open_game_button);

                    mButton.setVisibility(View.VISIBLE);
                }
            });
        } else if (status.isDownloading()) {
            // Visibility is posted only when it actually needs to change, avoiding a post for
            // every progress tick.
            if (mProgressBar.getVisibility() == View.INVISIBLE) {
                mProgressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
            if (mButton.getVisibility() == View.VISIBLE) {
                mButton.post(new Runnable() {
                    @Override
                    public void run() {
                        mButton.setVisibility(View.INVISIBLE);
                    }
                });
            }
            // The first progress tick takes the bar out of the pending or retry look, so it draws
            // the percentage instead.
            if (mProgressBar.isPending() || mProgressBar.isRetry()) {
                mProgressBar.setPending(false);
            }
            mProgressBar.setProgress(status.getProgress());
        }
    }

    /**
     * Stops this holder from receiving updates for the item it showed before being recycled; it
     * must run before mGameItem is replaced.
     */
    public void handleViewDetachedFromWindow() {
        if (MgeApkManager.isApkGame(mGameItem)) {
            MgeApkManager.getInstance().deleteObserver(mGameItem.getPackage_id(), this);
        }
    }

    /**
     * Registers for the item's download updates and then redraws the row from the task's current
     * status, because updates sent while the row was off screen were missed. The status checks are
     * separate ifs, so a status that reports more than one state has each matching block applied
     * in order.
     */
    public void handleViewAttachedToWindow() {
        if (MgeApkManager.isApkGame(mGameItem)) {
            MgeApkDownloadTask task = MgeApkManager.getInstance().getDownloadTask(mGameItem.getPackage_id());
            MgeApkManager.getInstance().addObserver(mGameItem.getPackage_id(), this);
            if (task != null) {
                // The button is hidden first; only the cancel and success blocks below bring it
                // back.
                mButton.setVisibility(View.INVISIBLE);
                final MgeApkDownloadTask.TaskStatus status = task.getStatus();
                if (status.isCancel()) {
                    mButton.setBackgroundResource(R.drawable.mge_start_game_button);
                    mButton.setText(R.string.mge_button_start_game);
                    mButton.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                if (status.isPending()) {
                    mButton.setVisibility(View.INVISIBLE);
                    mProgressBar.setPending(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                if (status.isSuccess()) {
                    mButton.setBackgroundResource(R.drawable.mge_open_game_button);
                    mButton.setText(R.string.mge_button_open_game);
                    mButton.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                if (status.isDownloading()) {
                    mButton.setVisibility(View.INVISIBLE);
                    mProgressBar.setPending(false);
                    mProgressBar.setProgress(task.getStatus().getProgress());
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                if (status.isFailure()) {
                    mButton.setVisibility(View.INVISIBLE);
                    mProgressBar.setRetry(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }

            // With no task, whether the APK is installed decides between the open and start looks.
            if (task == null && MgeApkManager.isApkExist(mContext, mGameItem.getPackage_id())) {
                mButton.setBackgroundResource(R.drawable.mge_open_game_button);
                mButton.setText(R.string.mge_button_open_game);
                mButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            if (task == null && !MgeApkManager.isApkExist(mContext, mGameItem.getPackage_id())) {
                mButton.setBackgroundResource(R.drawable.mge_start_game_button);
                mButton.setText(mContext.getString(R.string.mge_button_start_game));
                mButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            mButton.setBackgroundResource(R.drawable.mge_start_game_button);
            mButton.setText(mContext.getString(R.string.mge_button_start_game));
            mButton.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Posts a "play" event for the start button through the shared request queue, labelled with
     * the item's package id.
     */
    private void postStartGameUEIP(GameItem item) {
        String type = "play";
        String category = "startbutton";
        String label = item.getPackage_id();
        String keyword = "";
        String source = "oc";
        UEIPInfo info = new UEIPInfo(mContext, "0:0", type, category,
                label, keyword, source);
        UEIP.postUEIP(info, mRequestQueue);
    }
}
