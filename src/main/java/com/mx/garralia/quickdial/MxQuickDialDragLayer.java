/*
 * Shows one quick-dial workspace as a grid of item views that can be dragged, deleted and opened.
 * Items are loaded off the main thread by LoadItemsTask, either from initialize or from
 * updateData, and handed to uiHandler as an UPDATE_UI message; updateItems then reuses or creates
 * one view per item, appends an add entry, and on workspace 0 ensures an apps entry. Bus events
 * for drags, syncs, skins and data changes feed back into updateData. The dragInProgress flag, set
 * and cleared by drag events, blocks reloads and clicks. initialize must run after the child views
 * exist, and onDestroy undoes the bus registration made in the constructor.
 */
package com.mx.garralia.quickdial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.AddQuickDialItemDialogStopEvent;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.QuickDialAppUpdateEvent;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.event.UpdateEvent;
import com.mx.garralia.homepage.hometop.MxAddCustomUrlDialog;
import com.mx.garralia.homepage.hometop.MxAddSearchResultDialog;
import com.mx.garralia.main.QuickDialFirstLayout;
import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;
import com.mx.garralia.quickdial.applications.presentation.view.AppPlusActivity;
import com.mx.garralia.quickdial.core.DragCellLayout;
import com.mx.garralia.quickdial.core.DragCellScrollView;
import com.mx.garralia.quickdial.core.DragEvent;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.quickdial.sync.QuickDialSync;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.widget.BottomListDialog;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the click listener for views placed after a drop, so those clicks go through
 * the same rules in onClick as clicks on the other item views.
 */
public class MxQuickDialDragLayer extends QuickDialDragLayer implements View.OnClickListener  {
    /**
     * Message codes for uiHandler. UPDATE_UI carries a loaded item list, UPDATE_SCROLL_HEIGHT
     * carries a count in arg1, and UPDATE_RES_DOWNLOAD_COMPLETE and SETUP_UI both schedule a
     * delayed reload.
     */
    public static final int UPDATE_UI = 100;
    public static final int UPDATE_RES_DOWNLOAD_COMPLETE = 101;
    public static final int SETUP_UI = 102;
    public static final int UPDATE_SCROLL_HEIGHT = 103;
    public static final int UPDATE_FOLDER_UI = 104;
    
    /**
     * Prefixed with the workspace number by setQdWorkspaceNum, and each call to it adds another
     * prefix.
     */
    private String logTag = "MxQuickDialDragLayer ";
    /**
     * Delays used with updateData. defaultDelay follows resource, setup and pause triggers, and
     * shortDelay follows add, delete and resume triggers.
     */
    private final long defaultDelay = 1000;
    private final long shortDelay = 100;

    private DragCellScrollView workspaceScrollView = null;

    /**
     * Read only by initialize to decide whether to start the first load. onPause clears it, and
     * nothing in this class sets it back to true.
     */
    private boolean dataLoadEnabled = true;

    /**
     * Records the workspace scroll offset before reloads, on resume, at drag end and when the add
     * menu opens. It is reset to 0 whenever the orientation changes.
     */
    private int savedScrollY = 0;
    /**
     * Set when the add entry is clicked. From then on, every onResume schedules a reload because
     * nothing here clears the flag.
     */
    private boolean returningFromApp = false;

    /**
     * True between the drag-start and drag-end events for this workspace. While it is true,
     * updateData does nothing and onClick ignores every click.
     */
    boolean dragInProgress = false;

    /**
     * Stays -1 until setupLayout reads the current configuration. It is then compared with new
     * configurations to detect rotation.
     */
    int orientation = -1;

    /**
     * Reads cell and page sizes from the DragCellLayout styled attributes by index, each with a
     * fallback default, and writes them into the shared QuickDialConfig singleton, so each new
     * instance overwrites values that other instances also read. On tablets both cell widths are
     * forced to 0. Bus registration happens here, so events arrive from construction until
     * onDestroy.
     */
    public MxQuickDialDragLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DragCellLayout, defStyle, 0);
        int folderRows = array.getInt(7, 3);
        int folderColumns = array.getInt(6, 4);
        int pageWidth = array.getDimensionPixelSize(1, 0);
        int pageHeight = array.getDimensionPixelSize(0, 8);
        int smallCellWidth = array.getDimensionPixelSize(4, 200);
        int largeCellWidth = array.getDimensionPixelSize(5, 20);
        int largeCellHeight = array.getDimensionPixelSize(3, 20);
        int smallCellHeight = array.getDimensionPixelSize(2, 20);
        QuickDialConfig config = QuickDialConfig.getInstance();
        config.setPageWidth(pageWidth);
        config.setPageHeight(pageHeight);
        if (AppEnvironment.getInstance().isTablet()) {
            config.setSmallCellWidth(0);
            config.setLargeCellWidth(0);
        } else {
            config.setSmallCellWidth(smallCellWidth);
            config.setLargeCellWidth(largeCellWidth);
        }
        config.setSmallCellHeight(smallCellHeight);
        config.setLargeCellHeight(largeCellHeight);
        config.setFolderColumns(folderColumns);
        config.setFolderRows(folderRows);
        // The TypedArray is recycled only after all reads, because it must not be used once
        // returned to the pool.
        array.recycle();
        BusProvider.getInstance().register(this);
        LogUtils.info(logTag, "register");
    }

    /**
     * Inflation constructor. It delegates with defStyle 0, so only the attributes from the layout
     * XML and the theme apply.
     */
    public MxQuickDialDragLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Must run after the child views are inflated, because onInitInstance looks them up by id. The
     * first load runs on its own thread, while later loads go through AsyncExecutor in updateData;
     * either way the result reaches the UI only through uiHandler.
     */
    public void initialize() {
        QuickDialLayerHelper.getInstance().initBitmapCache();
        onInitInstance();
        if (dataLoadEnabled) {
            new Thread(new LoadItemsTask()).start();
        }
    }

    /**
     * setupLayout runs first so the layout mode in the config is current before item sizes or grid
     * layout are computed from it.
     */
    private void onInitInstance() {
        setupLayout();

        if (AppEnvironment.getInstance().isPhone()) {
            QuickDialLayerHelper.getInstance().setItemSizeByScreen(getContext());
        } else {
            QuickDialLayerHelper.getInstance().adjustGridLayout(getContext());
        }

        // The scroll view and the cell layer are assigned here. Most other methods dereference
        // them without checks, so they depend on initialize having run.
        workspaceScrollView = (DragCellScrollView) findViewById(R.id.qd_drag_scrollview);
        workspaceScrollView.setExpand(true);

        cellLayer = (DragCellLayout) findViewById(R.id.qd_workspace_cell);
        cellLayer.setDragLayer(this);
    }

    /**
     * Stores the orientation both in this view and in the config before updateLayoutMode, so the
     * layout mode and the rotation checks in onConfigurationChanged and onResume start from the
     * same value.
     */
    private void setupLayout() {
        QuickDialConfig config = QuickDialConfig.getInstance();
        config.setMaxItemsPerPage(getResources().getDimensionPixelSize(R.dimen.qd_folder_icon_round));
        orientation = getResources().getConfiguration().orientation;
        QuickDialConfig.getInstance().setOrientationMode(orientation);
        config.updateLayoutMode();
    }

    /**
     * Returns without doing anything during a drag, so changes made mid-drag appear only through
     * the reload triggered at drag end. For example, updateData(true, 1000) records the scroll
     * offset and queues a LoadItemsTask to run one second later, while updateData(false, 0) queues
     * it at once.
     */
    public void updateData(boolean isNeedDelay, long delay) {
        LogUtils.info(logTag, "begin updateData:" + delay);
        if (dragInProgress == false) {
            savedScrollY = getWorkspaceScrollView().getScrollY();
            if (!isNeedDelay) {
                AsyncExecutor.getInstance().execute(new LoadItemsTask());
            } else {
                AsyncExecutor.getInstance().postDelayed(new LoadItemsTask(), delay);
            }
        }
    }

    /**
     * Reads workspaceNum when it runs, not when it is created, so a delayed task loads whatever
     * workspace is set at that moment. It never touches views itself.
     */
    private class LoadItemsTask implements Runnable {
        LoadItemsTask() {
        }

        @Override
        public void run() {
            List<QuickDialInfo> result = QuickDialLayerHelper.getInstance().loadQuickDialItems(workspaceNum);
            // hand the loaded items over to the main thread
            Message msg = uiHandler.obtainMessage();
            msg.what = UPDATE_UI;
            // handleMessage casts this object to ArrayList, so loadQuickDialItems must return an
            // ArrayList or null for the cast to succeed.
            msg.obj = result;
            uiHandler.sendMessage(msg);
        }
    }
    
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view, which for
     * an inflated view is the main thread, so every case below runs where views may be changed.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_RES_DOWNLOAD_COMPLETE:
                    // Dropping other queued copies of this message means a burst that arrives
                    // before handling triggers one delayed reload instead of many.
                    removeMessages(UPDATE_RES_DOWNLOAD_COMPLETE);
                    updateData(true, defaultDelay);
                    break;

                case UPDATE_UI:
                    if (msg.obj != null) {
                        ArrayList<QuickDialInfo> quickDialRecords = (ArrayList<QuickDialInfo>) msg.obj;
                        updateItems(quickDialRecords);
                    } else {
                        // A null list is still applied: updateItems treats it as empty, leaving
                        // only the add and apps entries and removing every other view.
                        updateItems(null);
                    }
                    break;

                case SETUP_UI:
                    removeMessages(SETUP_UI);
                    LogUtils.info(logTag, logTag + "handle update setup ui");
                    updateData(true, defaultDelay);
                    break;

                case UPDATE_SCROLL_HEIGHT:
                    int position = msg.arg1;
                    updateScrollHeight(position);
                    break;
                case UPDATE_FOLDER_UI:
                    
                    // The folder refresh runs only while a folder panel is shown and pendingView
                    // is the item view that opened it.
                    if(pendingView != null && (pendingView instanceof MxQuickItemView) && getIsFolderLayoutDisplay())
                        ((MxQuickItemView)pendingView).postUpdateFolderUi();
                    break;

                default:
                    break;
            }
        }
    };
    
    /**
     * Scans for the first item whose URL matches the apps marker, ignoring case. appsInfo is reset
     * to null on every non-matching pass, so after the loop it is null unless a match was found. A
     * missing entry is created as locked and non-deletable and inserted at index 0; an existing
     * one stays where it is and only gets its icon bytes refreshed. Example: [A, B, add] becomes
     * [apps, A, B, add].
     */
    private void ensureAppsEntry(ArrayList<QuickDialInfo> result) {
        if (result == null) return;
        QuickDialInfo appsInfo = null;
        for (int i = 0; i < result.size(); ++i) {
            appsInfo = result.get(i);
            if (appsInfo != null && appsInfo.url != null && appsInfo.url.equalsIgnoreCase("http://www.quick_dial_apps.com")) {
                break;
            }
            appsInfo = null;
        }

        if (appsInfo == null) {
            // The Apps entry must be disallow being deleted.
            appsInfo = new QuickDialInfo();
            appsInfo.url = "http://www.quick_dial_apps.com";
            appsInfo.deletable = false;
            appsInfo.locked = true;
            appsInfo.iconData = FaviconDb.FaviconStore.getFaviconBytes(appsInfo.url);
            appsInfo.rowId = -1;
            appsInfo.title = getResources().getString(R.string.quick_dial_app_title);
            result.add(0, appsInfo);
        } else {
            appsInfo.iconData = FaviconDb.FaviconStore.getFaviconBytes(appsInfo.url);
        }
    }

    /**
     * Nothing is changed and no dialog-stop event is posted while ImportAlertController2 refuses
     * to proceed. Otherwise it appends the add entry, ensures the apps entry on workspace 0, sizes
     * the scroll area, binds list index i to child i (reusing or creating views), removes surplus
     * children and sets the delete-button state.
     */
    private void updateItems(ArrayList<QuickDialInfo> result) {
        if(!ImportAlertController2.getInstance().canProceed()){
            LogUtils.info("ImportAlertController", "quick dial update failed for importing");
        } else{
            LogUtils.info("ImportAlertController", "quick dial update normal");
        if (cellLayer != null) {
            if (result == null) {
                result = new ArrayList<QuickDialInfo>();
            }
            LogUtils.info(logTag, " updateData:" + result.size());
            QuickDialConfig.getInstance().initLayout(getContext());
            // The add entry is appended only when canPlaceAt allows another item and the last item
            // is not already titled with the add string. The title of the last item must therefore
            // be non-null.
            if (QuickDialLayerHelper.getInstance().canPlaceAt(workspaceNum, result.size())) {
                // This check runs before ensureAppsEntry, so the apps entry inserted at the front
                // leaves the add entry last. Example: 5 loaded items with room left give 6 after
                // the add entry and 7 after the apps entry.
                if (!(result.size() > 0 && result.get(result.size() - 1).title.equals(getResources().getString(R.string.common_add)))) {
                    QuickDialInfo item = new QuickDialInfo();
                    item.title = getResources().getString(R.string.common_add);
                    item.hidden = false;
                    item.url = "add";
                    result.add(item);
                }
            }

            if (workspaceNum == 0) {
                ensureAppsEntry(result);
            }
            // The scroll height is computed from the final count, which includes the add and apps
            // entries.
            updateScrollHeight(result.size());
            // The ignored set is cleared and refilled in the loop below, so only the current add
            // and apps views are excluded from dragging.
            dragLayerLayout.clearIgnoredViews();
            boolean isDataLoadDone = true;
            for (int i = 0; i < result.size(); ++i) {
                QuickDialInfo item = result.get(i);
                int[] pos = cellLayer.indexToCell(i);
                MxQuickItemView dragView = null;

                boolean appsItem = (item.url != null && item.url.equalsIgnoreCase("http://www.quick_dial_apps.com"));

                // Views are matched by index, not by item, so a reused child may have shown a
                // different item before. That is why its text, tag, icon and flags are all
                // rewritten here.
                if ((dragView = (MxQuickItemView) cellLayer.getChildAt(i)) == null) {
                    // New views come from the helper, which builds them from the item, so only
                    // reused views go through the flag updates below.
                    dragView = (MxQuickItemView) QuickDialLayerHelper.getInstance().createItemView(this, R.layout.qd_dial_item, cellLayer, item);
                    cellLayer.placeView(dragView, pos[0], pos[1], 1, 1, false);
                } else {
                    dragView.setText(item.title);
                    dragView.setTag(item);
                    // The add entry is recognised by its localized title, not by its "add" URL,
                    // both here and in the ignore check further down.
                    if (item.title != null && item.title.equals(getResources().getString(R.string.common_add))) {
                        dragView.setDeleted(false);
                        dragView.setIsAdd(true);
                        dragView.setIsApplications(false);
                        dragView.setIcon(SkinLoader.getInstance().getDrawable(R.drawable.quickdial_add_icon));
                    } else{
                    if (appsItem) {
                        dragView.setIsApplications(true);
                        dragView.setDeleted(false);
                        dragView.setIsAdd(false);
                        dragView.setIcon(QuickDialLayerHelper.getInstance().getBitmapByKey(String.valueOf(item.rowId)));
                    } else if (!item.locked) {
                        dragView.setIcon(QuickDialLayerHelper.getInstance().getBitmapByKey(String.valueOf(item.rowId)));
                        dragView.setDeleted(item.deletable);
                        dragView.setIsAdd(false);
                    }
                    }

                    if (item.locked && !appsItem) {
                        dragView.setFolder(true);
                        dragView.setDeleted(false);
                        dragView.setIcon(item.iconData);
                        dragView.postUpdateFolderUi();
                    } else {
                        // The folder flag of the apps entry is left untouched here. onClick only
                        // reaches the apps branch when getFolder() returns true for that view.
                        if(!appsItem)
                            dragView.setFolder(false);
                    }

                    DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) dragView.getLayoutParams();
                    // The cell position is recomputed into the layout params so a reused view
                    // moves to the slot for its new index.
                    pos = cellLayer.indexToCell(i);
                    params.cellX = pos[0];
                    params.cellY = pos[1];
                    dragView.setLayoutParams(params);
                }
                // Long clicks go to dragLayerLayout, which starts drags. This is set on created
                // and reused views alike, and the ignored views added below are excluded from
                // dragging.
                dragView.setOnLongClickListener(dragLayerLayout);
                dragView.closeFolderPanel(false);
                // the add button and the apps entry are not draggable
                if (item.title != null && item.title.equals(getResources().getString(R.string.common_add))) {
                    dragLayerLayout.addIgnoredView(dragView); 
                }
                if(appsItem && dragLayerLayout != null){
                    dragLayerLayout.addIgnoredView(dragView);
                }
                // Stays true only if every item is locked, and also for an empty list.
                isDataLoadDone = isDataLoadDone && item.locked;
            }

            // Iterating from the end means each removal leaves the indices of the remaining
            // surplus views unchanged. Example: 9 children and 7 items remove indices 8 and then
            // 7.
            for (int i = cellLayer.getChildCount() - 1; i >= result.size(); --i) {
                cellLayer.removeViewAt(i);
            }

            // When every item is locked the delete buttons are forced off. Otherwise the current
            // state is set again.
            if (isDataLoadDone) {
                cellLayer.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
            } else {
                cellLayer.setUpdateState(cellLayer.getUpdateState());
            }
            
            // Posted after every rebuild that passed the import check, including ones that changed
            // nothing visible.
            notifyDialogStopped();
        }
        }
    }
    
    private void notifyDialogStopped(){
        AddQuickDialItemDialogStopEvent item = new AddQuickDialItemDialogStopEvent();
        BusProvider.getInstance().post(item);
    }

    /**
     * Repositions the existing children without reloading data. initLayout runs first so the grid
     * reflects the current configuration before scroll height and cell positions are recomputed
     * for each index.
     */
    private void relayoutItems() {
        LogUtils.info(logTag, workspaceNum + "updateUI");
        QuickDialConfig.getInstance().initLayout(getContext());
        updateScrollHeight(cellLayer.getChildCount());
        for (int i = 0; i < cellLayer.getChildCount(); ++i) {
            MxQuickItemView dragView = (MxQuickItemView) cellLayer.getChildAt(i);
            DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) dragView.getLayoutParams();
            int[] pos = cellLayer.indexToCell(i);
            params.cellX = pos[0];
            params.cellY = pos[1];
            dragView.setLayoutParams(params);
        }

    }

    /**
     * Sizes the scroll child for count items and sets the grid to pageCount rows by the current
     * columns. Height = pageCount × cell-layer cell height + 2 × config cell height + (pageCount −
     * 1) × gap + bottom padding. Example: 2 pages, cell heights 100 and 80, gap 10, padding 20
     * give 200 + 160 + 10 + 20 = 390.
     */
    private void updateScrollHeight(int count) {
        LogUtils.info(logTag, "updateScrollChildHeight:" + count + " workspace:" + workspaceNum);
        QuickDialConfig config = QuickDialConfig.getInstance();
        int pageCount = QuickDialConfig.getInstance().getPageCount(count, false);

        int height;
        height = (pageCount * cellLayer.getCellHeight() + 2 * QuickDialConfig.getInstance().getCellHeight() + (pageCount - 1)
                * getContext().getResources().getDimensionPixelSize(R.dimen.quick_dial_height_gap))
                + getContext().getResources().getDimensionPixelSize(R.dimen.quick_dial_padding_bottom);

        int beforeHeight = workspaceScrollView.getHeight();
        workspaceScrollView.setScrollViewChildHeight(height);

        cellLayer.setGridSize(pageCount, config.getCurrentColumns());
        
        if (returningFromApp) {
            int[] position = new int[2];
            getLocationInWindow(position);
            if (getScrollView()!= null) {
                int target = position[1] + height - getScrollView().getHeight() + getScrollView().getScrollY();
                LogUtils.info(logTag, "ScrollY:" + getScrollView().getScrollY() + "new ScrollY:" + target + "AfterHeight:" + height
                        + "beforeHeight" + beforeHeight + "positionY:" + position[1] + "scrollHeight:" + getScrollView().getHeight());
            }
        }
    }

    /**
     * Does not scroll by itself. It fetches the next free position on a worker and sends it as
     * UPDATE_SCROLL_HEIGHT, so the scroll area is resized on the main thread for that count.
     */
    @Override
    public void scrollToBottom() {
        QuickDialConfig.getInstance().initLayout(getContext());
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int position = QuickDialLayerHelper.getInstance().getNextPosition(workspaceNum);
                Message msg = new Message();
                msg.what = UPDATE_SCROLL_HEIGHT;
                msg.arg1 = position;
                uiHandler.sendMessage(msg);
            }
        });
    }

    public DragCellScrollView getWorkspaceScrollView() {
        return workspaceScrollView;
    }
    

    /**
     * Places a view dropped into this workspace. childCount is the number of children after the
     * drop. On a direct drop, the current last child (index childCount − 2) is taken out, the
     * dropped view takes its cell, its stored position is written off the main thread, and the old
     * last child moves one slot later. Example: 6 children give childCount 7; the dropped view
     * goes to index 5 and the old last child to index 6. Both paths set updateDataAfterDrop so the
     * drag-end handler reloads.
     */
    @Override
    public void setViewHighlight(final View view, final boolean isDroppedOnView) {
        if (view != null) {

            final int childCount = cellLayer.getChildCount() + 1;

            LogUtils.info(logTag, " drop addToLastPosition:" + childCount);
            if (isDroppedOnView) {
                if (childCount > cellLayer.getCellManagerCount()) {
                    updateScrollHeight(childCount);
                }
                
                // Assumes the cell layer already has at least one child to shift back.
                MxQuickItemView lastCell = ((MxQuickItemView) cellLayer.getChildAt(childCount - 2));
                cellLayer.removeView(lastCell);
                final QuickDialInfo droppedTarget = (QuickDialInfo) view.getTag();
                int[] position = cellLayer.indexToCell(childCount - 2);
                cellLayer.placeView(view, position[0], position[1], 1, 1, false);
                view.setOnClickListener(MxQuickDialDragLayer.this);
                AsyncExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                            QuickDialDbUtils.updatePosition(droppedTarget.rowId, childCount -2);
                    }
                });
                position = cellLayer.indexToCell(childCount - 1);
                cellLayer.placeView(lastCell, position[0], position[1], 1, 1, false);
                lastCell.setOnClickListener(MxQuickDialDragLayer.this);
            } else {
                // For other drops the item data and resulting count go to setDragItemData, and no
                // views are moved here.
                setDragItemData(view.getTag(), childCount);
            }
            updateDataAfterDrop = true;
        }
        
    }

    /**
     * Returns true at most once per QD_KILL_BTN_SHOW state, resetting it to QD_KILL_BTN_HIDE.
     */
    public boolean consumePendingUpdate() {
        // A null cellLayer, before initialize has run, simply reports no pending update.
        if (cellLayer != null) {
            if (cellLayer.getUpdateState() == QuickDialConfig.QD_KILL_BTN_SHOW) {
                cellLayer.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
                return true;
            }
        }
        return false;
    }

    /**
     * A rotation turns the delete buttons off and forgets the saved scroll offset. relayoutItems
     * runs on every configuration change, including ones that keep the orientation.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            if (cellLayer != null) {
                cellLayer.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
            }
            cellLayer.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
            savedScrollY = 0;
        }
        relayoutItems();
    }

    /**
     * Clicks are ignored during a drag and for any view that is not an item view. The apps folder
     * opens the app screen unless delete buttons are showing, and other folders open their panel.
     * The add entry leaves delete mode and shows the add menu. A normal item is ignored in delete
     * mode; otherwise it posts an OpenUrlEvent, except for the apps scheme URL, and is logged for
     * analytics.
     */
    @Override
    public void onClick(final View view) {
        if(dragInProgress == false && view instanceof MxQuickItemView){
            MxQuickItemView dview = (MxQuickItemView) view;
            if(dview.getFolder()){
                //click app+ to open 
                if(dview.isApplicationsItem()){
                    if(QuickDialLayerHelper.getInstance().getDragUpdateState((DragItemView) view) !=  QuickDialConfig.QD_KILL_BTN_SHOW){
                        openAppPlus();
                    }
                    return;
                }
                
                if(QuickDialLayerHelper.getInstance().allItemsDeleted(this.cellLayer)){
                    this.cellLayer.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
                }
                // pendingView records the folder that is open. The folder refresh, folder events
                // and deleteFolderItem all act on it.
                this.pendingView = view;
                this.folderLayer.openFolder(view, false);
                return;
            }
                
            // update data state 
            int updateState = QuickDialLayerHelper.getInstance().getDragUpdateState((DragItemView) view);  
            AppUtils.getCurrentActivity();
            if (dview.isAddItem()) {
                if(updateState == QuickDialConfig.QD_KILL_BTN_SHOW){
                    DragCellLayout cellLayout = (DragCellLayout) view.getParent(); 
                    cellLayout.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
                }
                // Marks the view so the next onResume reloads, because the menu choices may open
                // another activity or dialog that adds items.
                returningFromApp = true;
                savedScrollY = workspaceScrollView.getScrollY();
                AddMenu menu = new AddMenu();
                menu.showMenu(view);
                FlurryAnalytics.logEvent("home_app_plus_click");
                return;
            }else{
                  // ignore clicks while items are being dragged
                 if(updateState == QuickDialConfig.QD_KILL_BTN_SHOW){
                     return ;
                 }
              }

            QuickDialInfo item = (QuickDialInfo) dview.getTag();
            // Items with a null or empty URL do nothing when clicked and are not logged.
            if ((item.url != null) && (item.url.length() != 0)) {
                if(!item.url.equalsIgnoreCase("mx://apps"))
                {
                    OpenUrlEvent openUrlEvent = new OpenUrlEvent(item.url, OpenUrlEvent.isTabletPhoneNew());
                    BusProvider.getInstance().post(openUrlEvent);
                }

                Map<String, String > map = new HashMap<String, String>();
                map.put("url", item.url);
                map.put("title", item.title);
                FlurryAnalytics.logEventWithParams("qd_click", map);
            }
        }
    }

    /**
     * The analytics event is logged even when the current activity is not an MxBrowserActivity, in
     * which case nothing is opened.
     */
    private void openAppPlus() {
        FlurryAnalytics.logEvent("app_launch_from_quick_dial");
        Activity currentActivity = AppUtils.getCurrentActivity();
        if (currentActivity instanceof MxBrowserActivity) {
            Intent intent = new Intent(currentActivity, AppPlusActivity.class);
            currentActivity.startActivity(intent);
        }
    }

    /**
     * Handles the delete icon of an item view and routes it to folder or workspace deletion
     * depending on whether a folder panel is shown. The later calls run right away, while the
     * deletion is still running on a worker.
     */
    @Override
    public void onViewClick(View iconView) {
        LogUtils.info(logTag, "begin doDeleteDragTimeView");
        if (getIsFolderLayoutDisplay()) {
            deleteFolderItem(iconView);
        } else {
            deleteItem(iconView);
        }
        
        scrollToBottom();
        notifyDialogStopped();
        AppRepoDelegate.getInstance().flush();
        LogUtils.info(logTag, "end doDeleteDragTimeView");
    }

    /**
     * The row count for the item's rowId is read on a worker, and the result is applied through
     * View.post on the UI thread. A positive count ends the view's folder drag and, on workspace 0
     * only, reloads at once. Any nonzero count shows the success message and logs analytics. Drops
     * are always re-enabled and a sync is started, whatever the outcome.
     */
    private void deleteItem(final View iconView) {
        final QuickDialInfo info = (QuickDialInfo) iconView.getTag();
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final int deleteRet = QuickDialDbUtils.countById(info.rowId);
                post(new Runnable() {
                        @Override
                        public void run() {
                    cellLayer.setAcceptDrop(true);
                    if (deleteRet > 0) {
                        ((MxQuickItemView) iconView).exitFolderDrag();
                        if (workspaceNum == 0) {
                            updateData(false, 0);
                        }
                    }
                    int textId = R.string.quick_dial_delete_faliure;
                    if (deleteRet != 0) {
                        textId = R.string.quick_dial_delete_success;
                        Map<String, String > map = new HashMap<String, String>();
                        map.put("url", info.url);
                        map.put("title", info.title);
                        FlurryAnalytics.logEventWithParams("qd_delete", map);
                    }
                    SnackbarManager.getInstance().showTextResource(textId);
                    scrollToBottom();
                    QuickDialSync.startSync(0, false);       
                }});
            }
        });
    }

    /**
     * Acts only when pendingView is an item view whose info is locked, meaning an open folder;
     * otherwise it returns without re-enabling drops or showing a message. The worker reads the
     * item count, deletes the row for folderId and counts what the folder now loads. Example: a
     * remaining size of 2 refreshes the folder panel, while 1 or 0 dismisses it, clears
     * pendingView and reloads the workspace.
     */
    private void deleteFolderItem(final View iconView) {
        final QuickDialInfo info = (QuickDialInfo) iconView.getTag();
        final MxQuickItemView folderView = (MxQuickItemView) this.pendingView;
        if (folderView == null || !(this.pendingView instanceof MxQuickItemView)) {
            return;
        }
        QuickDialInfo folderInfo = (QuickDialInfo) folderView.getTag();
        if(folderInfo.locked){
        final long folderId = folderInfo.rowId;
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final int deleteRet = QuickDialDbUtils.countById(info.rowId);
                QuickDialDbUtils.deleteById(folderId);
                final int size = QuickDialLayerHelper.getInstance().loadFolderItems(folderId, 0).size();
                post(new Runnable() {
                    @Override
                    public void run() {
                    cellLayer.setAcceptDrop(true);
                    if (size > 1) {
                        if (deleteRet > 0) {
                            ((MxQuickItemView) iconView).exitFolderDrag();
                        }
                        folderView.postUpdateFolderUi();
                    } else {
                        folderLayer.dismissFolder();
                        pendingView = null;
                        updateData(false, 0);
                    }
                    int textId = R.string.quick_dial_delete_faliure;
                    if (deleteRet != 0) {
                        textId = R.string.quick_dial_delete_success;
                        Map<String, String > map = new HashMap<String, String>();
                        map.put("url", info.url);
                        map.put("title", info.title);
                        FlurryAnalytics.logEventWithParams("qd_delete", map);
                    }
                    SnackbarManager.getInstance().showTextResource(textId);
                    QuickDialSync.startSync(0, false);

                }});
            }
        });
        }
    }

    /**
     * Setting showing lets onQuickDialEvent handle phone events at once. After the add menu has
     * been used, it relayouts on rotation and always reloads after shortDelay. Otherwise it
     * relayouts only on rotation and records the scroll offset. Delete mode always ends.
     */
    @Override
    public void onResume() {
        LogUtils.info(logTag, "onResume");
        showing = true;
        if (returningFromApp) {
            if (orientation != getResources().getConfiguration().orientation) {
                orientation = getResources().getConfiguration().orientation;
                savedScrollY = 0;
                relayoutItems();
            }
            updateData(true, shortDelay);
        } else {
            if (orientation != getResources().getConfiguration().orientation) {
                orientation = getResources().getConfiguration().orientation;
                savedScrollY = 0;
                relayoutItems();
            } else {
                savedScrollY = getWorkspaceScrollView().getScrollY();
            }
        }

        handleUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
    }

    /**
     * Closes an open folder and ends delete mode. handleUpdateState also ends a running drag. If
     * dragInProgress is still set after that, a delayed reload is queued. Cached bitmaps are
     * evicted last.
     */
    @Override
    public void onPause() {
        dataLoadEnabled = false;
        showing = false;

        if (folderLayer != null) {
            if(folderLayer.getIsFolderLayoutDisplay()){
            folderLayer.closeFolder(false);
            }
        }

        handleUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
        
        if (dragInProgress) {
            updateData(true, defaultDelay);
        }
        QuickDialLayerHelper.getInstance().evictBitmaps();
    }

    /**
     * Otto throws IllegalArgumentException when unregistering an object that is not registered, so
     * the catch lets a repeated onDestroy pass without crashing.
     */
    public void onDestroy() {
        LogUtils.info(logTag, "onDestroy");
        try{
            BusProvider.getInstance().unregister(this);
        }
        catch(IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    /**
     * Only state QD_KILL_BTN_HIDE has an effect. It ends a drag and sets both cell layers to that
     * state.
     */
    private void handleUpdateState(int state) {
        if (state == QuickDialConfig.QD_KILL_BTN_HIDE) {
            if (dragInProgress) {
                // endDrag is called only while this view believes a drag is running.
                dragLayerLayout.endDrag();
            }
            if (cellLayer != null) {
                cellLayer.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
            }
            if (getIsFolderLayoutDisplay()) {
                folderLayer.getFolderCellLayout().setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
                // Dragging is disabled only when a folder panel is shown, together with the
                // folder's own cell layer.
                setDragEnabled(false);
            }
        }
    }

    /**
     * The resource name is trimmed and must equal "quickdial" exactly. Only workspace 0 starts the
     * sync, so other workspaces ignore this event.
     */
    @Subscribe
    public void onResDownloadComplete(UpdateEvent.ResDownloadComplete event) {

        String resName = event.resName;
        if (resName != null && resName.length() > 0) {
            resName = resName.trim();
            if (resName.equals("quickdial")) {
                if (workspaceNum == 0) {
                    QuickDialSync.startSync(0, true);
                }
            }
        }
    }

    /**
     * Otto calls subscribers on the posting thread, so handling is always moved to the main
     * handler. Tablets handle every event after 100 ms. Phones handle events at once while
     * showing; while hidden, only events of type 1 are handled, after 100 ms, and all others are
     * dropped.
     */
    @Subscribe
    public void onQuickDialEvent(final QuickDialEvent event) {
        if (event != null) {
            if (AppEnvironment.getInstance().isTablet()) {
                TaskManager.getMainHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        handleQuickDialEvent(event);
                    }
                }, 100);
            } else {
                if (showing) {
                    TaskManager.getMainHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            handleQuickDialEvent(event);

                        }
                    });
                } else if (event.getType() == 1) {
                    TaskManager.getMainHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            handleQuickDialEvent(event);                            
                        }
                    }, 100);
                }
            }

        }
    }

   /**
    * Ignores every event while ImportAlertController2 refuses to proceed. The add case evicts
    * cached bitmaps and discards UPDATE_UI messages that are queued but not yet applied before
    * scheduling a fresh load, so results queued before the add are never shown.
    */
   private void handleQuickDialEvent(QuickDialEvent event){
       if(!ImportAlertController2.getInstance().canProceed()){
           return;
       }
            LogUtils.info(logTag, "onQuickDialEvent:" + event.getType());
            switch (event.getType()) {
                case QuickDialEvent.EVENT_FOLDER_UPDATE_UI:
                    if(pendingView != null && (pendingView instanceof MxQuickItemView) && getIsFolderLayoutDisplay())
                        ((MxQuickItemView)pendingView).postUpdateFolderUi();
                    break;
                case QuickDialEvent.EVENT_QUICKDIAL_DATA_UI:
                    updateData(false, 0);
                    break;
                case QuickDialEvent.EVENT_QUICKDIAL_UPDATE_SCROLL_HEIGHT:
                    updateScrollHeight(event.getFlags());
                    break;
                case QuickDialEvent.EVENT_DOWNLOAD_FINISH_UPDATE:
                    updateData(false, 0);
                    break;
                case QuickDialEvent.EVENT_QUICKDIAL_ADD:
                    QuickDialLayerHelper.getInstance().evictBitmaps();
                    uiHandler.removeMessages(UPDATE_UI);
                    updateData(true, shortDelay);
                    break;
                case QuickDialEvent.EVENT_QUICKDIAL_DELETE:
                    updateData(true, shortDelay);
                    break;
            }
    }

    /**
     * A drag event from another workspace triggers an immediate reload here, although updateData
     * still skips it if this workspace is mid-drag. For this workspace, drag end clears the flag.
     * It reloads when a drop landed here or on workspace 0, and otherwise only resizes via
     * scrollToBottom. It then leaves delete mode if every item is deleted, syncs any modified data
     * and posts the dialog-stop event.
     */
    @Subscribe
    public void onQuickDialDragEvent(DragEvent event) {
        if (event != null) {
            if (event.getWorkspaceIndex() != workspaceNum) {
                updateData(false, 0);
            } else {
                int type = event.getEventType();
                LogUtils.info(logTag, "onQuickDialDragEvent:" + event.getEventType());
                // 1: drag finished, 0: drag started
                if (type == DragEvent.EVENT_DRAG_END) {
                dragInProgress = false;
                    savedScrollY = getWorkspaceScrollView().getScrollY();

                if (!updateDataAfterDrop && workspaceNum != 0) {
                    scrollToBottom();
                } else {
                    updateData(false, 0);
                    updateDataAfterDrop = false;
                }

                if(QuickDialLayerHelper.getInstance().allItemsDeleted(this.cellLayer)){
                    cellLayer.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
                }
                if(QuickDialDbUtils.hasModifiedData()){
                    QuickDialSync.startSync(0, true);
                }
                notifyDialogStopped();
                } else if (type == DragEvent.EVENT_DRAG_START) {
                    dragInProgress = true;
                }
            }
        }

    }
    
    /**
     * Only one sync id leads to action: cached bitmaps are dropped and items reloaded, and every
     * other sync event is only logged.
     */
    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        LogUtils.warn(logTag, "onSyncEvent");
        if (event == null) {
            LogUtils.warn(logTag, "event == null");
        } else {
            LogUtils.info(logTag, "SyncEvent:" + event.toString());
            switch (event.getSyncId()) {
                case 8388635:
                    QuickDialLayerHelper.getInstance().evictBitmaps();
                    updateData(false, 0);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Evicts cached bitmaps only. The icons refresh on the next reload, which this handler does
     * not start.
     */
    @Subscribe
    public void onAccountChangeEvent(AccountChangeEvent event) {
        LogUtils.info(logTag, "onAccountChangeEvent");
        QuickDialLayerHelper.getInstance().evictBitmaps();
    }
    
    /**
     * Reloads folder items of the first child. That is where ensureAppsEntry inserts the apps
     * entry when it was missing; an apps entry loaded at another index stays there.
     */
    @Subscribe
    public void onQuickDialAppUpdateEvent(QuickDialAppUpdateEvent event) {
        if (event.updateSuccess) {
            MxQuickItemView appsBtn = (MxQuickItemView) cellLayer.getChildAt(0);
            if (appsBtn != null) {
                appsBtn.reloadFolderItems();
            }
        }
    }    

    /**
     * Each call adds the number in front of the existing tag, so the tag grows with every call.
     */
    @Override
    public void setQdWorkspaceNum(int wsNum){
        super.setQdWorkspaceNum(wsNum);
        logTag = wsNum + logTag;
    }
    
    /**
     * Shows a bottom list with three add choices. The click switch compares v.getId() with the
     * same drawable ids given as the first addItem argument, so those ids must end up as the ids
     * of the clicked rows. Unknown ids do nothing.
     */
    class AddMenu {

        public void showMenu(View view){
            new BottomListDialog(getContext()).setContainer(null).addItem(
                    R.drawable.max_quickaccess_add_icon_app,
                    R.drawable.max_quickaccess_add_icon_app,
                    getContext().getString(R.string.mx_home_add_app),
                    R.layout.add_quickdial_list_item).addDefaultDivider()
                    .addItem(R.drawable.max_quickaccess_add_icon_url,
                            R.drawable.max_quickaccess_add_icon_url,
                            getContext().getString(R.string.mx_home_add_custom_url),
                            R.layout.add_quickdial_list_item).addDefaultDivider()
                    .addItem(R.drawable.max_quickaccess_add_icon_word,
                            R.drawable.max_quickaccess_add_icon_word,
                            getContext().getString(R.string.mx_home_add_search_result),
                            R.layout.add_quickdial_list_item)
                    .setItemClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.drawable.max_quickaccess_add_icon_app:
                                    FlurryAnalytics.logEvent("home_add_component_item");
                                    openAppPicker();
                                    break;
                                case R.drawable.max_quickaccess_add_icon_url:
                                    FlurryAnalytics.logEvent("home_add_website_item");
                                    addCustomUrl();
                                    break;
                                case R.drawable.max_quickaccess_add_icon_word:
                                    FlurryAnalytics.logEvent("home_add_search_result_item");
                                    addSearchResult();
                                    break;
                                default:
                                    break;
                            }

                        }
                    }).show(AppUtils.getCurrentActivity());
        }
        
        /**
         * Unlike openAppPlus, it starts the app screen from whatever activity is current, so that
         * activity must be non-null.
         */
        private void openAppPicker() {
            FlurryAnalytics.logEvent("app_launch_from_search_menu");
            
            Activity activity = AppUtils.getCurrentActivity();
            Intent intent = new Intent(activity, AppPlusActivity.class);
            activity.startActivity(intent);
        }

        private void addCustomUrl() {
            MxAddCustomUrlDialog dialog = new MxAddCustomUrlDialog(AppUtils.getCurrentActivity());
            dialog.show();
        }
        
        private void addSearchResult() {
            MxAddSearchResultDialog dialog = new MxAddSearchResultDialog(AppUtils.getCurrentActivity());
            dialog.show();
        }
    }
    
    /**
     * Walks up the parent chain to the nearest QuickDialFirstLayout and returns the bottom edge of
     * its global visible rectangle in pixels. It returns 0 when no such ancestor exists.
     */
    private int getBottomViewHeight() {
        ViewParent topLayout = getParent();
        while (topLayout != null && !(topLayout instanceof QuickDialFirstLayout)) {
            topLayout = topLayout.getParent();
        }
        if (topLayout != null) {
            Rect bottom = new Rect();
            ((View) topLayout).getGlobalVisibleRect(bottom);
            return bottom.bottom;
        }
        return 0;
    }
    
    
    /**
     * Evicts cached bitmaps and reloads so the new skin's drawables are used. It then posts
     * QuickDialAppUpdateEvent(true), which Otto delivers synchronously to every registered
     * instance, including this one, so onQuickDialAppUpdateEvent reloads the first item's folder
     * contents.
     */
    @Subscribe
    public void onSkinEvent(SkinEvent event) {
        LogUtils.info("event:", "接收到换肤通知");
        QuickDialLayerHelper.getInstance().evictBitmaps();
        this.updateData(false, 0);
        QuickDialAppUpdateEvent ev = new QuickDialAppUpdateEvent(true);
        BusProvider.getInstance().post(ev);
    }
}
