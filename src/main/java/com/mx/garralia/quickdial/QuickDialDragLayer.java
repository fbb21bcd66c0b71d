/*
 * Abstract frame layout that coordinates dragging quick dial items between a cell grid and an open
 * folder. It writes the resulting order and parent links to the database through QuickDialDbUtils
 * and QuickDialLayerHelper. A DragLayerLayout is attached with setDragLayerLayout and a folder
 * layer with setFolderLayer, and the touch and drag paths call through both. Merging two items
 * swaps in a folder view and opens it (swapDragItems). Dragging a child out (onViewRemoved)
 * redraws the folder, turns it back into a plain item, or deletes it, depending on how many
 * children remain. pendingView holds the open folder's view across these paths, and workspaceNum
 * selects whose positions are computed.
 */
package com.mx.garralia.quickdial;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.mx.garralia.R;
import com.mx.garralia.homepage.homemainview.HomeScrollView;
import com.mx.garralia.quickdial.core.DragCallback;
import com.mx.garralia.quickdial.core.DragCellLayout;
import com.mx.garralia.quickdial.core.DragContracts.DragEventListener;
import com.mx.garralia.quickdial.core.DragContracts.DragSource;
import com.mx.garralia.quickdial.core.DragContracts.OnViewClickListener;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.log.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class QuickDialDragLayer extends FrameLayout implements View.OnClickListener, OnViewClickListener,
        DragEventListener, DragCallback, IViewGroupState {
    private static final String LOG_TAG = "QuickDialDragLayer";

    protected DragLayerLayout dragLayerLayout = null;// 快刷布局

    protected MxQuickDialDragFolder folderLayer = null;// 文件夹布局

    /**
     * Folder item view currently open. startFolderDrag and dissolveFolder set it; it is cleared
     * when the folder is deleted or turned back into a plain item.
     */
    protected View pendingView = null;// 文件夹item

    protected DragCellLayout cellLayer = null;// item布局

    /**
     * Flag for a data refresh after a drop. onViewRemoved raises it when it deletes a folder that
     * has no children left.
     */
    protected boolean updateDataAfterDrop = false;

    public QuickDialDragLayer(Context context) {
        super(context);
    }

    public QuickDialDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickDialDragLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragLayerLayout(DragLayerLayout dragLayoutLayout) {
        // The new layout receives cellLayer as it stands at this moment, so a later change to
        // cellLayer is not forwarded to it.
        this.dragLayerLayout = dragLayoutLayout;
        this.dragLayerLayout.setDragCellLayer(cellLayer);
    }

    public void setFolderLayer(MxQuickDialDragFolder folderLayer) {
        this.folderLayer = folderLayer;
    }

    public DragCellLayout getDragCellLayer() {
        return cellLayer;
    }

    /**
     * Whether the quick dial is open; in this class it is only written, by setShowing.
     */
    protected boolean showing = false;

    /**
     * 处理触摸事件，文件夹展开时点击文件夹以外的区域关闭文件夹
     */
    @Override
    public boolean handleTouchEvent(MotionEvent e) {
        // Returns true only to consume an ACTION_UP outside a displayed folder. Every other event,
        // including a down or move outside the folder, returns false so it continues to other
        // handlers.
        int x = (int) e.getX();
        int y = (int) e.getY();
        if (getIsFolderLayoutDisplay()) {
            /*
             * 当文件夹展开时，拦截hover到文件夹以外的点击事件，关闭文件夹
			 * 点击处理事件此处可能是文件夹以外的区域点击一次为处理，点击释放才处理
			 */
            if (!folderLayer.isPointInFolder(x, y)) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // Delete buttons in the folder grid are hidden first. The folder then closes
                    // with animation only when isInDragMode is false, and the release is consumed
                    // either way.
                    folderLayer.getFolderCellLayout().setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
                    if (!isInDragMode()) {
                        folderLayer.closeFolder(true);
                    }
                    return true;
                }
                return false;
            } else {
                /*
                 * 点击文件夹内重命名区域以外时，名称有改动则重命名文件夹
				 */
                if (!dragLayerLayout.isPointOnView(folderLayer.getFolderNameEdit(), x, y)) {
                    if (folderLayer.isNameChanged()) {
                        folderLayer.renameFolder(pendingView);
                    }
                }
            }
        } else {
            // No folder shown: a touch that does not land on a quick dial item hides the delete
            // buttons on the main grid, and the event is still not consumed.
            DragEventListener childView = dragLayerLayout.findViewAt(dragLayerLayout, x, y);
            if (childView != null && childView instanceof MxQuickItemView) {
                LogUtils.info(LOG_TAG, "childView:" + childView.getClass().getSimpleName());
            } else {
                getDragCellLayer().setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
            }
        }
        return false;
    }

    @Override
    public boolean getIsFolderLayoutDisplay() {
        // Reports true when no folder layer is attached; otherwise mirrors the folder's own
        // display state.
        return null == folderLayer || folderLayer.getIsFolderLayoutDisplay();
    }

    @Override
    public boolean isInDragMode() {
        // Also true when no folder layer is attached; otherwise equals whether the folder is open.
        return null == folderLayer || folderLayer.isFolderOpen();
    }

    /**
     * 进入拖入模式，启动文件夹
     */
    public void startFolderDrag(View currentView, DragCellLayout.LayoutParams params,
                                int currentIndex, boolean animating) {

        // The drag view is cleared before the folder opens. currentView is then kept as
        // pendingView so the later rename, drag-out and dissolve paths act on it.
        this.dragLayerLayout.clearDragView();
        pendingView = currentView;
        folderLayer.openFolder(pendingView, true);
    }

    @Override
    public void setDragEnabled(boolean enabled) {
        // Passes enabled straight to closeFolder. Nothing happens when no folder layer is
        // attached.
        if (folderLayer != null) {
            folderLayer.closeFolder(enabled);
        }
    }

    @Override
    public void setViewHighlight(View view, boolean highlight) {

    }

    @Override
    public void setItemPositions(Map<Object, Integer> positions) {
        LogUtils.info(LOG_TAG, "updatePositions");
        // Positions map each item's tag to its child index. They go to QuickDialLayerHelper
        // together with workspaceNum and the layout's folder-scrolling flag.
        QuickDialLayerHelper.getInstance().updateItemPositions(getContext(), positions,
                workspaceNum, dragLayerLayout.isFolderScrolling());
    }

    @Override
    public void setDragItemData(Object tag, int index) {
        LogUtils.info(LOG_TAG, "updatePosition");
        // Single-item form of setItemPositions, with the same workspace and folder-scrolling
        // inputs.
        QuickDialLayerHelper.getInstance().updateItemPosition(tag, index,
                workspaceNum, dragLayerLayout.isFolderScrolling());
    }

    @Override
    public void setDragLayout(DragCellLayout dragLayout) {
        LogUtils.info(LOG_TAG, "refreshLayout");
        // Rebuilds the tag-to-index map from the current child order and snaps each child's cell
        // to its index. For example, the third child (j=2) gets indexToCell(2). Every child must
        // carry DragCellLayout.LayoutParams or the cast fails.
        Map<Object, Integer> positions = new HashMap<Object, Integer>();
        for (int j = 0; j < dragLayout.getChildCount(); j++) {
            View dragView = dragLayout.getChildAt(j);
            positions.put(dragView.getTag(), j);
            DragCellLayout.LayoutParams layoutParams = (DragCellLayout.LayoutParams) dragView
                    .getLayoutParams();
            layoutParams.setCellPos(dragLayout.indexToCell(j));
        }
        this.setItemPositions(positions);
        LogUtils.info(LOG_TAG, "drop refreshLayout");
    }

    @Override
    public void setUpdateDataAfterDrop(boolean updateDataAfterDrop) {
        this.updateDataAfterDrop = updateDataAfterDrop;
    }

    @Override
    public void setDragSource(DragSource dragSource) {
        // Forwarded as is; this layer keeps no drag source of its own.
        dragLayerLayout.setDragSource(dragSource);
    }

    @Override
    public void onViewRemoved(View child) {
        LogUtils.info(LOG_TAG, "drop onDragOutRefreshFolder:");
        // Only quick dial items are handled. The removed item loses its parent in the database,
        // then the open folder in pendingView is reconciled by how many children loadFolderItems
        // still returns.
        if (child instanceof MxQuickItemView) {
            QuickDialInfo quickDialInfo = (QuickDialInfo) child.getTag();
            LogUtils.info(LOG_TAG, "drop onDragOutRefreshFolder:"
                    + quickDialInfo.title + " position="
                    + quickDialInfo.position);
            // Runs before the folder's items are loaded, so the counts below no longer include the
            // child being dragged out.
            QuickDialDbUtils.updateParent(quickDialInfo.rowId, null);
            if (pendingView != null && pendingView instanceof MxQuickItemView) {
                MxQuickItemView folderView = (MxQuickItemView) pendingView;
                QuickDialInfo folderQdInfo = (QuickDialInfo) pendingView
                        .getTag();
                List<QuickDialInfo> infos = QuickDialLayerHelper.getInstance()
                        .loadFolderItems(folderQdInfo.rowId, 0);
                int size = infos.size();
                // Two or more children left: the folder stays and only redraws.
                if (size > 1) {
                    folderView.postUpdateFolderUi();
                } else if (size == 1) {
                    int showingChilds = QuickDialDbUtils
                            .countShowingChildren(folderQdInfo.rowId);
                    if (showingChilds == 0) {
                        QuickDialInfo lastInfo = infos.get(0);
                        updateAfterDelFolder(lastInfo);
                        if (child.getParent() instanceof DragCellLayout) {
                            ((DragCellLayout) child.getParent())
                                    .removeView(child);
                        }
                    } else {
                        folderView.postUpdateFolderUi();
                    }
                } else {
                    int showingChilds = QuickDialDbUtils
                            .countShowingChildren(folderQdInfo.rowId);
                    if (showingChilds == 0) {
                        QuickDialDbUtils.deleteById(folderQdInfo.rowId);
                        folderLayer.closeFolder(true);
                        pendingView = null;
                        updateDataAfterDrop = true;
                    } else {
                        // Children are still showing: the folder keeps its cell, and its position
                        // is recomputed from its grid index and saved.
                        int index = cellLayer.indexOfChild(pendingView);
                        folderQdInfo.position = QuickDialLayerHelper
                                .getInstance().computePosition(index,
                                        workspaceNum,
                                        dragLayerLayout.isFolderScrolling());
                        QuickDialDbUtils.updateQuickDial(folderQdInfo, folderQdInfo.rowId, true);
                        if (child.getParent() instanceof DragCellLayout) {
                            ((DragCellLayout) child.getParent())
                                    .removeView(child);
                        }
                    }
                }
                // Runs after every reconciliation outcome above, once the child view has been
                // removed where that applies.
                scrollToBottom();
            }
        }
    }

    @Override
    public void swapDragItems(DragItemView oldView, DragItemView newView,
                              QuickDialInfo folderQdInfo) {
        // A folder view built from folderQdInfo takes newView's layout params and grid slot, and
        // newView is removed. oldView then leaves whichever grid holds it, and the folder opens.
        LogUtils.info(LOG_TAG, "createNewFolder:" + folderQdInfo.toString());
        final View view = QuickDialLayerHelper
                .getInstance().createItemView(QuickDialDragLayer.this,
                        R.layout.qd_dial_item, (ViewGroup) getParent(),
                        folderQdInfo);
        view.setLayoutParams(newView.getLayoutParams());
        // add folder view to layout
        cellLayer.addDragItem(view,
                cellLayer.indexOfChild(newView));
        // remove old view to layout
        cellLayer.removeView(newView);

        // oldView's parent is read after newView has been replaced. If oldView has no parent, the
        // folder view is inserted but never opened.
        final DragCellLayout dragLayout = (DragCellLayout) oldView.getParent();

        if (dragLayout != null) {
            final DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) oldView
                    .getLayoutParams();
            if (dragLayout == cellLayer) {
                // Same grid: oldView's index and params are captured before removal so the cells
                // can animate from that slot. The folder opens only when that animation ends.
                final int index = dragLayout.indexOfChild(oldView);
                dragLayout.removeView(oldView);
                ((MxQuickItemView) view).animateCellsFrom(params, index,
                        new DragCellLayout.CellAnimatorCallback() {

                            @Override
                            public void onCellAnimatorEnd() {
                                startFolderDrag(view, params, index, true);
                            }
                        });
            } else {
                LogUtils.info(LOG_TAG, "IconView createAndOpenFolder(view, null, 0, false);");
                // Another grid: the folder opens at once, then oldView is removed and that grid's
                // positions are rewritten through setDragLayout.
                startFolderDrag(view, null, 0, false);
                dragLayout.removeView(oldView);
                setDragLayout(dragLayout);
            }
        }
    }

    /**
     * A folder left with a single child turns back into that child's plain item, the same way as
     * when the second-last child is dragged out (updateAfterDelFolder).
     */
    @Override
    public void dissolveFolder(DragItemView folderView) {
        // Uses the first child returned by loadFolderItems, so the folder needs at least one child
        // row. pendingView is pointed at the folder because updateAfterDelFolder works on
        // pendingView.
        QuickDialInfo folderInfo = (QuickDialInfo) folderView.getTag();
        List<QuickDialInfo> children = QuickDialLayerHelper.getInstance().loadFolderItems(folderInfo.rowId, 0);
        pendingView = folderView;
        updateAfterDelFolder(children.get(0));
    }

    /**
     * Subclass hook, called after each folder drag-out is reconciled.
     */
    public abstract void scrollToBottom();

    public void updateAfterDelFolder(QuickDialInfo folderItem) {
        LogUtils.info(LOG_TAG, "drop updateAfterDelFolder:"
                + folderItem.title);
        // Turns pendingView, the folder's grid cell, into a plain item for folderItem in place.
        // The folder closes and the view is re-tagged and restyled. The database then moves the
        // item to the folder's slot, clears its parent and deletes the old folder row.
        folderLayer.closeFolder(true);
        // Saved before folderId is cleared, because the old folder row is deleted by this id at
        // the end.
        long oldFolderId = folderItem.folderId;
        folderItem.folderId = -1L;
        // Read while pendingView is still set; this is the slot the item takes over. pendingView
        // must be an MxQuickItemView.
        int index = cellLayer.indexOfChild(pendingView);
        LogUtils.info(LOG_TAG, "drop updateAfterDelFolder folderIndex="
                + index + " rowId:" + folderItem.rowId);
        MxQuickItemView mxView = (MxQuickItemView) pendingView;
        mxView.setTag(folderItem);
        mxView.setFolder(false);
        mxView.setText(folderItem.title);
        mxView.setDeleted(folderItem.deletable);
        mxView.setDeleteRefreshBackgroundListener(this);
        mxView.setOnLongClickListener(dragLayerLayout);
        // The icon is looked up with the row id as a string key. When none is found, the view
        // keeps its current icon.
        Bitmap icon = QuickDialLayerHelper.getInstance().getBitmapByKey(String
                .valueOf(folderItem.rowId));
        if (icon != null) {
            mxView.setIcon(icon);
        }
        // Copies the main grid's delete-button state so the new item matches its neighbours.
        mxView.applyUpdateState(getDragCellLayer()
                .getUpdateState());
        pendingView.setVisibility(View.VISIBLE);
        pendingView = null;
        folderLayer.setFolderView(null);
        // Position comes from the grid index for this workspace, the same way as in onViewRemoved.
        folderItem.position = QuickDialLayerHelper.getInstance()
                .computePosition(index, workspaceNum,
                        dragLayerLayout.isFolderScrolling());
        QuickDialDbUtils.updatePosition(folderItem.rowId,
                folderItem.position);
        QuickDialDbUtils.updateParent(folderItem.rowId,
                null);
        QuickDialDbUtils
                .deleteById(oldFolderId);
    }

    /**
     * Filled in by QuickDialPullScrollView.findDragLayer. Until then getScrollView returns null.
     */
    protected IPullScrollView pullScrollView = null;

    public ScrollView getScrollView() {
        return pullScrollView != null ? pullScrollView.getScrollView() : null;
    }

    public void setIPullScrollView(IPullScrollView pullScrollView) {
        // A HomeScrollView only adds a log line; any IPullScrollView, or null, is stored.
        if (pullScrollView instanceof HomeScrollView) {
            LogUtils.info("tlrk","setHomeScrollView");
        }
        this.pullScrollView = pullScrollView;
    }

    /**
     * 可以标识快刷操作哪个智能快刷container
     */
    protected int workspaceNum = 0;

    public int getWorkspaceNum() {
        return workspaceNum;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait changes are handled. The new orientation is stored in
        // QuickDialConfig and endDrag is called on the drag layer layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            QuickDialConfig.getInstance().setOrientationMode(
                    newConfig.orientation);
            dragLayerLayout.endDrag();
        }
    }

    @Override
    public void onDragStart(DragSource source, View v, int x, int y,
                            int xOffset, int yOffset, Object usrInfo) {


    }

    @Override
    public void onDragMove(DragSource source, View v, int x, int y, int xOffset,
                       int yOffset, Object usrInfo) {
        LogUtils.info(LOG_TAG, "drop onDragEnter");
        // A drag from another, non-null source moving while the folder reports displayed closes
        // the folder through setDragEnabled(true).
        if (null != source && source != this) {
            // 非拖动自己
            if (getIsFolderLayoutDisplay()) {
                setDragEnabled(true);
            }
        }
    }

    @Override
    public void onDragEnter(DragSource source, View v, int x, int y,
                            int xOffset, int yOffset, Object usrInfo) {
    }

    @Override
    public void onDragDrop(DragSource source, View v, int x, int y, int xOffset,
                       int yOffset, Object usrInfo) {
    }

    @Override
    public boolean onDragEnd(DragSource source, View v, int x, int y,
                                 int xOffset, int yOffset, Object usrInfo) {
        // Unlike onDragMove, this closes only when isInDragMode is false, and a null source also
        // passes the check. It always returns true.
        if (source != this) {
            // 非拖动自己
            if (getIsFolderLayoutDisplay()) {
                LogUtils.info(LOG_TAG, "drop accept drop is folderLayout show ");
                if (!isInDragMode()) {
                    setDragEnabled(true);
                }
            }
        }
        return true;
    }

    /**
     * QuickDialSecondLayout sets this to 1; every position computation in this class uses the
     * value.
     */
    public void setQdWorkspaceNum(int workspaceNum) {
        this.workspaceNum = workspaceNum;
    }

    /**
     * 智能快刷是否已打开显示
     */
    public void setShowing(boolean showing) {
        this.showing = showing;
    }
}
