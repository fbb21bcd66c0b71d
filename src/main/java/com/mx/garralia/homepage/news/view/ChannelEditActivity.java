/*
 * Lets the user rearrange news channels in two grids: the user's own channels in a draggable grid
 * and the recommended channels in a second grid. Both lists arrive as parcelable extras on the
 * launching intent and back the two adapters. Outside edit mode, tapping a channel selects it and
 * closes the screen. In edit mode, taps move channels between the grids with a short translate
 * animation drawn on an overlay over the decor view. Closing through finish writes changed lists
 * to the database, schedules a channel sync when the user list changed, and returns both lists as
 * the activity result, unless the user chose to discard the edits.
 */
package com.mx.garralia.homepage.news.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.homepage.news.channel.ChannelManager;
import com.mx.garralia.homepage.news.channel.ChannelSyncer;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.db.NewsChannelDbUtils;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.sync.SyncManager;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DebugUtils;
import com.mx.brisarex.view.HomeWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelEditActivity extends MxActivity implements AdapterView.OnItemClickListener {
    public static String TAG = "ChannelEditActivity";

    private DragGrid userGrid;
    private SysRecGridView recommendGrid;
    private NewsChannelAdapter recommendAdapter;
    private NewsChannelAdapter userAdapter;
    private TextView actionText;
    private View moreChannelLayout;
    private ChannelItemModel selectedChannel;
    private List<ChannelItemModel> userChannels;
    private List<ChannelItemModel> recommendChannels;
    private HomeWatcher homeWatcher;
    /**
     * Null until the first setStatus call; every check against STATUS_EDIT treats null like finish
     * mode.
     */
    private EditStatus status;
    /**
     * True while a move animation runs; onItemClick ignores taps during that time, so two moves
     * cannot overlap.
     */
    boolean animating = false;
    /**
     * Default channel at entry; a change of selection is detected by comparing references against
     * it.
     */
    private ChannelItemModel initialChannel;
    /**
     * Set only by the discard dialog's leave button; it makes saveAndSync skip both saving and
     * setting the result.
     */
    private boolean discardChanges = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_change_channel_layout);

        Intent intent = getIntent();
        // Both lists come from the launching intent under the same keys that saveAndSync uses for
        // the result bundle.
        recommendChannels = intent.getParcelableArrayListExtra("news_channel_sys");
        userChannels = intent.getParcelableArrayListExtra("news_channel_user");

        // Recorded before any edit, so hasChanges and saveAndSync can tell whether the user picked
        // a different channel.
        initialChannel = ChannelManager.getInstance().getDefaultChannel(userChannels);

        // initViews must run first, because it assigns the grids that applyWindowFlags gives
        // adapters to.
        initViews();
        applyWindowFlags();
    }

    @Override
    protected void onDestroy() {
        LogUtils.info("NewsChannelSyncer", "onDestroy");
        // finish already stops the watcher, so it is stopped here only when the activity is
        // destroyed without finishing.
        if (!isFinishing()) {
            homeWatcher.stopWatch();
        }
        super.onDestroy();
    }

    /**
     * Does nothing when the status is unchanged. Edit mode turns on the adapter's edit mode and
     * hides the more-channels area. Finish mode restores the edit label and that area, and saves
     * the lists when they are valid.
     */
    private void setStatus(EditStatus s) {
        if (s != status) {
            status = s;
            if (s == EditStatus.STATUS_EDIT) {
                actionText.setText(getString(R.string.common_finish));
                userAdapter.setEditMode(true);
                moreChannelLayout.setVisibility(View.INVISIBLE);
            }
            else {
                actionText.setText(getString(R.string.common_edit));
                userAdapter.setEditMode(false);
                moreChannelLayout.setVisibility(View.VISIBLE);
                if (isChannelListValid()) {
                    saveChannels();
                    FlurryAnalytics.logEvent("news_custom_channel_save");
                }
            }
        }
    }

    /**
     * Builds the two adapters over the channel lists and routes both grids' item clicks to
     * onItemClick; nothing here touches the window.
     */
    private void applyWindowFlags() {

        userAdapter = new NewsChannelAdapter(ChannelEditActivity.this, userChannels);
        userGrid.setAdapter(userAdapter);

        recommendAdapter = new NewsChannelAdapter(this, recommendChannels);
        recommendGrid.setAdapter(recommendAdapter);
        recommendGrid.setOnItemClickListener(this);
        userGrid.setOnItemClickListener(this);

    }

    private void initViews() {
        userGrid = (DragGrid) this.findViewById(R.id.userGridView);
        // Tells the drag grid how many fixed channels the user list holds.
        userGrid.setFixedCount(ChannelManager.getInstance().countFixedChannels(userChannels));
        // A long press on the user grid enters edit mode.
        userGrid.setGridViewItemLongClickListener(new DragGrid.GridViewItemLongClickListener() {

            @Override
            public void onItemLongClickListener() {
                setStatus(EditStatus.STATUS_EDIT);
            }
        });
        recommendGrid = (SysRecGridView) this.findViewById(R.id.otherGridView);
        moreChannelLayout = findViewById(R.id.more_channel_layout);
        actionText = (TextView) this.findViewById(R.id.news_channel_action);

        actionText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mode is read from the button's current label: the edit label enters edit
                // mode, and any other text finishes.
                if (actionText.getText().toString().equalsIgnoreCase(getString(R.string.common_edit))) {
                    setStatus(EditStatus.STATUS_EDIT);
                }
                else {
                    setStatus(EditStatus.STATUS_FINISH);
                }
            }
        });

        ImageView back = (ImageView) this.findViewById(R.id.cancel);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only unsaved changes made in edit mode ask for confirmation; otherwise the
                // screen closes and finish handles saving.
                if (status == EditStatus.STATUS_EDIT && hasChanges()) {
                    showDiscardDialog();
                }
                else {
                    finish();
                }
            }
        });

        // Pressing home closes the screen through finish, so changes are saved and synced the same
        // way as a normal exit.
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {

            @Override
            public void onHomePressed() {
                finish();
            }

            @Override
            public void onHomeLongPressed() {

            }
        });
        homeWatcher.startWatch();

    }

    @Override
    protected void onPause() {
        LogUtils.info("NewsChannelSyncer", "onPause");
        super.onPause();
        // When the activity is only being paused, changed lists are written at once; saveAndSync
        // then runs as well.
        if (hasChanges() && !isFinishing()) {
            saveChannels();
        }

        saveAndSync();
    }

    @Override
    public void onBackPressed() {

        // Same rule as the back icon: unsaved changes in edit mode ask for confirmation first.
        if (status == EditStatus.STATUS_EDIT && hasChanges()) {
            showDiscardDialog();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * True when the user adapter reports changes or the selected channel is a different object
     * from the one the screen opened with. If no channel was tapped, selectedChannel is null and
     * adds nothing.
     */
    private boolean hasChanges() {
        boolean channelChanged = userAdapter.hasChanges();
        boolean selectedChanged = (selectedChannel != null && selectedChannel != this.initialChannel);
        return channelChanged || selectedChanged;
    }

    @Override
    public void finish() {
        // Saving and the result are handled here because setResult must come before super.finish
        // for the caller to receive the data.
        LogUtils.info("NewsChannelSyncer", "finish");
        saveAndSync();
        homeWatcher.stopWatch();
        super.finish();
    }

    /**
     * Does nothing after a discard, or when the lists are invalid or unchanged. A changed user
     * list is saved, news channel sync is enabled, the edit time is recorded and a sync is started
     * after 100 ms. A change of selection alone skips the sync but still returns both lists with
     * result code 1.
     */
    private void saveAndSync() {
        if (!discardChanges) {
            boolean needSync = userAdapter.hasChanges();
            boolean selChanged = (selectedChannel != null && selectedChannel != this.initialChannel);
            if (isChannelListValid() && (needSync || selChanged)) {
                LogUtils.info("NewsChannelSyncer",
                        "ChannelEditActivity finished, needSync=" + needSync + " selected changed = " + selChanged);
                if (needSync) {
                    saveChannels();
                    SyncManager.getInstance().setSyncEnabled(true, "news_channel_sync");
                    ChannelSyncer.saveModifiedTime(System.currentTimeMillis());
                    SyncManager.getInstance().startSyncDelayed("news_channel_sync", 100L);
                }

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Renumbers and sorts the user list before it is packed, so the receiver gets it
                // in saved order.
                updateChannelOrder(userChannels);

                // The casts rely on both lists being the ArrayList instances read from the intent
                // in onCreate.
                bundle.putParcelableArrayList("news_channel_user", (ArrayList<ChannelItemModel>) userChannels);
                bundle.putParcelableArrayList("news_channel_sys", (ArrayList<ChannelItemModel>) recommendChannels);

                intent.putExtras(bundle);
                this.setResult(1, intent);
            }
        }
    }

    /**
     * False only when one user channel remains and no recommended channel exists. Example: 1 user
     * and 0 recommended is invalid; 1 user and 2 recommended is valid.
     */
    private boolean isChannelListValid() {
        return !(userChannels.size() == 1 && recommendChannels.size() == 0);
    }

    /**
     * Update order field in channel list for saving purpose.
     */
    private void updateChannelOrder(List<ChannelItemModel> list) {
        // Each item's order becomes its index. Every item must share the first item's
        // isUserSelected, and this is enforced with an exception only when debugging is enabled.
        // The list is then sorted by the models' natural order.
        boolean selected = false;

        for (int i = 0; i < list.size(); i++) {
            ChannelItemModel item = list.get(i);
            item.order = i;
            if (i == 0) {
                selected = item.isUserSelected;
            }
            else { // Subsequent fields should be the same as the first one.
                if (selected != item.isUserSelected) {
                    if (DebugUtils.isEnabled()) {
                        throw new IllegalStateException(
                                "" + (selected ? "user selected" : "system recommended collection is not same for all, please check it"));
                    }
                }
            }

        }
        Collections.sort(list);
    }

    /**
     * Update order after moving items to the other place
     */
    private void updateUserOrder() {

        // Only the user list is renumbered here; the recommended list keeps its old order values
        // until saveChannels runs.
        for (int i = 0; i < userChannels.size(); i++) {
            userChannels.get(i).order = i;
            LogUtils.info("order", userChannels.get(i).toString());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Taps are ignored while a move animation is running.
        if (animating) {
            return;
        }
        int id_parent = parent.getId();
        if (id_parent == R.id.userGridView) {
            final ChannelItemModel model = ((NewsChannelAdapter) parent.getAdapter()).getItem(position);
            if (model != null) {
                // Fixed channels can only be selected; they are never moved to the recommended
                // grid.
                if (!model.isFixed) {
                    // The snapshot is taken now, before the delayed step changes the adapters.
                    final ImageView dragImage = createDragImage(view);
                    if (dragImage != null) {
                        final TextView textItem = (TextView) view.findViewById(R.id.text_item);
                        final int[] from = new int[2];
                        textItem.getLocationInWindow(from);
                        Handler h = new Handler();
                        // Both actions run 50 ms after the tap; any exception inside is swallowed,
                        // and the lists stay as they were when it was thrown.
                        h.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Outside edit mode, the tap selects this channel and closes
                                    // the screen, and finish saves the lists and returns the
                                    // result.
                                    if (status != EditStatus.STATUS_EDIT) {
                                        ChannelManager.getInstance().selectChannel(userChannels, model.name);
                                        selectedChannel = model;
                                        finish();
                                    }
                                    else {
                                        int[] to = new int[2];
                                        // The moved item travels to the last visible recommended
                                        // cell, or to the grid itself when the grid has no
                                        // children.
                                        View vt = recommendGrid.getChildAt(recommendGrid.getChildCount() - 1);
                                        (vt != null ? vt : recommendGrid).getLocationInWindow(to);
                                        animateItemMove(dragImage, from, to, model, userGrid);
                                        // A selected channel that leaves the user list loses the
                                        // selection, so null is passed to selectChannel.
                                        if (model.isSelected) {
                                            ChannelManager.getInstance().selectChannel(userChannels, null);
                                        }

                                        userAdapter.removeItem(position);
                                        userAdapter.refreshOrder();
                                        // Clearing isUserSelected keeps the flag uniform within
                                        // the recommended list, which updateChannelOrder checks.
                                        if (model.isUserSelected) {
                                            model.isUserSelected = false;
                                        }
                                        recommendAdapter.addItem(model);
                                        recommendAdapter.setChanged(true);
                                        recommendAdapter.notifyDataSetChanged();
                                        updateUserOrder();
                                    }
                                }
                                catch (Exception e) {
                                    // do nothing
                                }
                            }
                        }, 50L);
                    }
                }
                else {
                    if (status != EditStatus.STATUS_EDIT) {
                        ChannelManager.getInstance().selectChannel(userChannels, model.name);
                        selectedChannel = model;
                        finish();
                    }
                }
            }

        }
        else if (id_parent == R.id.otherGridView) {
            final ImageView dragImage = createDragImage(view);
            if (dragImage != null) {
                final TextView textItem = (TextView) view.findViewById(R.id.text_item);
                final int[] from = new int[2];
                textItem.getLocationInWindow(from);
                final ChannelItemModel model = ((NewsChannelAdapter) parent.getAdapter()).getItem(position);
                // The item is added to the user adapter at once, before the animation; its removal
                // from the recommended grid happens only in the delayed step.
                userAdapter.setChanged(false);

                // Marked as user-selected so it matches the other user channels when
                // updateChannelOrder checks the list.
                if (model != null && !model.isUserSelected) {
                    model.isUserSelected = true;
                }
                FlurryAnalytics.logEvent("news_custom_channel_save");
                userAdapter.addItem(model);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            recommendAdapter.removeItem(position);

                            int[] to = new int[2];
                            // getChildAt takes an index among visible children, so the adapter
                            // position is offset by the first visible position.
                            View vt = userGrid.getChildAt(
                                    userGrid.getLastVisiblePosition() - userGrid.getFirstVisiblePosition());
                            vt.getLocationInWindow(to);
                            animateItemMove(dragImage, from, to, model, recommendGrid);
                        }
                        catch (Exception e) {
                            // If the target cell cannot be found or animated, both grids are
                            // refreshed without the animation.
                            userAdapter.setChanged(true);
                            userAdapter.notifyDataSetChanged();
                            recommendAdapter.refreshOrder();
                        }

                    }
                }, 50L);

                // Runs at once, before the delayed removal from the recommended grid.
                updateUserOrder();
            }

        }
    }

    /**
     * Apply animation for moving item.
     *
     * @param view  the item to be moved
     * @param from  the original position in the window
     * @param to    the destination position in the window
     * @param model data model for the item to be moved
     * @param grid  grid view the item comes from
     */
    private void animateItemMove(final View view, int[] from, int[] to, final ChannelItemModel model,
                                 final GridView grid) {

        // The snapshot is put into a new full-screen overlay on the decor view so it can travel
        // across both grids; overlay and snapshot are removed when the 300 ms move ends.
        final TranslateAnimation translateAnimation;
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        final ViewGroup overlay = createOverlayLayer();
        final View dragView = attachViewAt(overlay, view, xy);

        translateAnimation = new TranslateAnimation(from[0], to[0], from[1], to[1]);
        translateAnimation.setDuration(300L);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(false);
        animationSet.addAnimation(translateAnimation);
        dragView.startAnimation(animationSet);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(final Animation arg0) {
                overlay.removeView(dragView);
                ((ViewGroup) getWindow().getDecorView()).removeView(overlay);

                // A move out of the user grid, the DragGrid, refreshes the recommended grid and
                // renumbers the user adapter; a move from the recommended grid does the reverse.
                if (grid instanceof DragGrid) {
                    recommendAdapter.setChanged(true);
                    recommendAdapter.notifyDataSetChanged();
                    userAdapter.refreshOrder();
                }
                else {
                    userAdapter.setChanged(true);
                    userAdapter.notifyDataSetChanged();
                    recommendAdapter.refreshOrder();
                }
                // Cleared only here, so taps stay blocked until the animation has ended.
                animating = false;

            }
        });
    }

    /**
     * Places the view at the given window coordinates by using them as its left and top margins
     * inside the overlay.
     */
    private View attachViewAt(ViewGroup overlay, View view, int[] position) {
        int paddingTop = position[1];
        int paddingLeft = position[0];

        overlay.addView(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = paddingLeft;
        params.topMargin = paddingTop;
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Add an empty LinearLayout to the root view (decor view)
     *
     * @return the added layout
     */
    private ViewGroup createOverlayLayer() {
        ViewGroup root = (ViewGroup) this.getWindow().getDecorView();
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        root.addView(layout);
        return layout;
    }

    /**
     * To create an image view according to given view for animation
     *
     * @param v the view to copy
     * @return an image view showing a snapshot of the view
     */
    private ImageView createDragImage(View v) {
        // The old cache is dropped first so the snapshot shows the view as it is now. The bitmap
        // is copied before the cache is disabled, because disabling it releases the cached bitmap.
        v.destroyDrawingCache();
        v.setDrawingCacheEnabled(true);
        Bitmap tempBitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        ImageView image = new ImageView(this);
        image.setImageBitmap(tempBitmap);
        return image;
    }

    /**
     * Both lists are renumbered and combined on the calling thread, so edits made after this call
     * are not included. Country and language are lower-cased.
     */
    public void saveChannels() {
        if (isChannelListValid()) {
            LogUtils.info("NewsChannelSyncer", "save channels to db...");
            updateChannelOrder(userChannels);
            updateChannelOrder(recommendChannels);
            // User channels are placed before recommended ones in the combined list written to the
            // database.
            final List<ChannelItemModel> allChannels = new ArrayList<ChannelItemModel>();
            allChannels.addAll(userChannels);
            allChannels.addAll(recommendChannels);
            AsyncExecutor.getInstance().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The timestamp is taken when the background task runs, not when
                            // saveChannels was called.
                            NewsChannelDbUtils.replaceChannels(allChannels, System.currentTimeMillis(),
                                    AppEnvironment.country.toLowerCase(), AppEnvironment.language.toLowerCase()
                            );
                        }
                    }
            );
        }
    }

    private static enum EditStatus {
        STATUS_EDIT,
        STATUS_FINISH
    }

    /**
     * Leave sets discardChanges before finish, so nothing is saved or returned; cancel only
     * dismisses the dialog and keeps the user in edit mode.
     */
    private void showDiscardDialog() {
        MxAlertDialog.Builder builder = new MxAlertDialog.Builder(this);
        builder.setActivityWidth(this);
        builder.setMessage(getString(R.string.news_channel_dialog_message));
        builder.setPositiveButton(getString(R.string.news_channel_dialog_continue_to_leave),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        discardChanges = true;
                        finish();
                    }
                }
                        );
        builder.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }

                                 );
        builder.create().show();
    }
}
