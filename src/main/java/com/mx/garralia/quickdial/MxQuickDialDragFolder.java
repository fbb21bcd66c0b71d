/*
 * Shows one quick-dial folder as an overlay above the main quick-dial grid, with an editable name
 * field, a scrollable grid of the folder's entries, and open and close animations that grow out of
 * the folder's icon and shrink back into it. Opening reads the entries on a background executor
 * through QuickDialLayerHelper and posts them to the UI thread, which fills or reuses the cell
 * layout, while the overlay fades in. Closing reverses this and writes a changed name to the
 * database through QuickDialDbUtils on a background thread. Grid sizes read from XML attributes go
 * into the shared QuickDialConfig singleton, and the sizing code reads them back. A CellState
 * event on the bus locks the main grid while the folder is shown and reactivates it on close, and
 * the main layer's drop acceptance is switched along with it.
 */
package com.mx.garralia.quickdial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.quickdial.core.CellState;
import com.mx.garralia.quickdial.core.DragCellLayout;
import com.mx.garralia.quickdial.core.DragCellScrollView;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.util.List;

/**
 * Overlay view for an open folder. It listens to focus changes on its own name field and receives
 * host pause and resume through IViewGroupState. setFolderView, setDragLayer and setQuickDialLayer
 * must be called before opening or closing, because both paths dereference those references
 * without checks.
 */
public class MxQuickDialDragFolder extends LinearLayout implements View.OnFocusChangeListener, IViewGroupState {
    private final String logTag = "MxQuickDialDragFolder";
    private InputMethodManager inputMethodManager;
    private DragCellLayout cellLayout;
    private EditText folderNameEdit;
    private DragCellScrollView cellScrollView;
    private View folderView = null;

    private View folderFrame;
    private View lineView;

    private DragLayerLayout dragLayer = null;
    private QuickDialDragLayer quickDialLayer = null;

    /**
     * Set by nameWatcher on any text change made while the watcher is attached. Reset by
     * clearNameFocus. renameFolder does nothing unless this is true.
     */
    private boolean nameChanged = false;
    /**
     * resetFolderName sets this to false during open, and closeFolder sets it to true. openFolder
     * goes ahead only when the overlay is not visible or this is false.
     */
    private boolean folderOpen;
    private int itemSizeLimit = 0;
    private int anchorIndex = 0;
    /**
     * Starts at -1, which no real orientation constant equals, so the first configuration change
     * always counts as an orientation change.
     */
    private int orientation = -1;
    /**
     * Stops a second open or close animation from being built while one is marked as running.
     */
    private boolean animating = false;

    public MxQuickDialDragFolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * defStyle is passed only to obtainStyledAttributes. The superclass gets just context and
     * attrs.
     */
    public MxQuickDialDragFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.MxQuickDialDragFolder, defStyle, 0);

        // Attributes are read by their position in the MxQuickDialDragFolder styleable array, and
        // each default applies when the attribute is missing from the XML.
        int columns = styledAttrs.getInt(1, 1);
        int rows = styledAttrs.getInt(0, 1);
        int gravity = styledAttrs.getDimensionPixelSize(2, 0);
        int dragCellGap = styledAttrs.getDimensionPixelSize(3, 8);
        int yOffset = styledAttrs.getDimensionPixelSize(4, 20);
        int xOffset = styledAttrs.getDimensionPixelSize(5, 20);
        itemSizeLimit = styledAttrs.getDimensionPixelSize(6, 100);
        styledAttrs.getInt(7, 3);

        // These values go into a process-wide singleton, so every other reader of QuickDialConfig
        // sees them, including the folder-height math in onInitInstance.
        QuickDialConfig.getInstance().setCellGravity(gravity);
        QuickDialConfig.getInstance().setCellGap(dragCellGap);
        QuickDialConfig.getInstance().setFolderColumns(columns);
        QuickDialConfig.getInstance().setFolderRows(rows);
        QuickDialConfig.getInstance().setOffsetY(yOffset);
        QuickDialConfig.getInstance().setOffsetX(xOffset);
        // A TypedArray must be recycled once read. No attribute may be read after this call.
        styledAttrs.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onInitInstance();
    }

    private void onInitInstance() {
        // Layout params are set before anything else so the overlay has a fixed size before its
        // children are wired up.
        updateLayoutSize();
        setupCloseOnClick();
        inputMethodManager = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        folderFrame = findViewById(R.id.qd_folder_frame);

        folderNameEdit = (EditText) folderFrame.findViewById(R.id.qd_folder_name);
        folderNameEdit.setTextColor(Color.DKGRAY);
        // The name field and divider start fully transparent. The open animator fades them in
        // after the scale step.
        folderNameEdit.setAlpha(0f);

        lineView = folderFrame.findViewById(R.id.qd_line);
        lineView.setAlpha(0f);
        folderNameEdit.setOnFocusChangeListener(this);
        folderNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        folderNameEdit.addTextChangedListener(nameWatcher);
        // The IME Done action and a hardware Enter key-down both save the name for whichever
        // folder item is current.
        folderNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    renameFolder(folderView);
                    return true;
                }
                return false;
            }
        });

        folderNameEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    renameFolder(folderView);
                    return true;
                }
                return false;
            }
        });

        folderNameEdit.setLongClickable(false);

        cellScrollView = (DragCellScrollView) folderFrame.findViewById(R.id.qd_cell_scroll_view);
        int cellRows = QuickDialConfig.getInstance().getFolderRows();
        // The scroll view height is rows times page width plus one gap per row. For example, a
        // page width of 200, 2 rows and a gap of 8 give 400 + 16 = 416 pixels.
        int wdgetHeight = QuickDialConfig.getInstance().getPageWidth() * cellRows;
        int gap = QuickDialConfig.getInstance().getCellGap();
        cellScrollView.getLayoutParams().height = wdgetHeight + gap * cellRows;
        cellLayout = (DragCellLayout) cellScrollView.findViewById(R.id.cell);
        cellLayout.setIsFolder(true);
        // Any children that came from the layout XML are dropped. showFolderItems creates the real
        // items.
        cellLayout.removeAllViews();
        // After a 100 ms delay, once the first layout pass can run, focus is requested for the
        // divider line view.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                lineView.requestFocus();

            }
        }, 100);
    }

    /**
     * On phones, the overlay is always sized portrait-shaped, whatever the current orientation. A
     * 1920x1080 display yields 1080 wide by 1920 tall. On tablets, the height is the screen's
     * longer side and the width comes from DialogWindowUtils.
     */
    private void updateLayoutSize() {
        FrameLayout.LayoutParams lp = null;
        if (AppEnvironment.getInstance().isPhone()) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int shortSize = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels
                    : displayMetrics.heightPixels;
            int longSize = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.widthPixels
                    : displayMetrics.heightPixels;

            lp = new FrameLayout.LayoutParams(shortSize, longSize);
            setLayoutParams(lp);
        } else {
            // Tablet layout size
            Point screenPoint = ScreenUtils.getScreenSize(this.getContext());
            // The longer screen side is chosen, so the tablet height does not depend on
            // orientation.
            int screenHeight = screenPoint.x < screenPoint.y ? screenPoint.y : screenPoint.x;
            int screenWidth = DialogWindowUtils.getTabletContentWidth(this.getContext());
            lp = new FrameLayout.LayoutParams(screenWidth, screenHeight);
            setLayoutParams(lp);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.qd_folder_name) {
            if (hasFocus) {
                if (folderNameEdit.getText().toString().length() == 0) {
                    folderNameEdit.removeTextChangedListener(nameWatcher);
                    folderNameEdit.setText(this.getContext().getString(R.string.qd_folder_name));
                    folderNameEdit.addTextChangedListener(nameWatcher);
                } else if (folderNameEdit.getText().toString()
                        .equals(this.getResources().getString(R.string.qd_folder_name))) {
                    folderNameEdit.removeTextChangedListener(nameWatcher);
                    folderNameEdit.setText("");
                    folderNameEdit.addTextChangedListener(nameWatcher);
                }
            } else {
                if (folderNameEdit.getText().toString().length() == 0) {
                    folderNameEdit.removeTextChangedListener(nameWatcher);
                    folderNameEdit.setText(this.getContext().getString(R.string.qd_folder_name));
                    folderNameEdit.addTextChangedListener(nameWatcher);
                }
            }
        }
    }

    public void setFolderView(DragItemView view) {
        folderView = view;
    }

    public void setDragLayer(DragLayerLayout layer) {
        dragLayer = layer;
    }

    public void setQuickDialLayer(QuickDialDragLayer quickDialLayer) {
        this.quickDialLayer = quickDialLayer;
    }

    public DragCellLayout getFolderCellLayout() {
        return cellLayout;
    }

    /**
     * Being visible is what counts as "displayed" here, and this is separate from the folderOpen
     * flag.
     */
    public boolean getIsFolderLayoutDisplay() {
        return this.getVisibility() == View.VISIBLE;
    }

    public boolean isFolderOpen() {
        return folderOpen;
    }

    public EditText getFolderNameEdit() {
        return folderNameEdit;
    }

    public boolean isNameChanged() {
        return nameChanged;
    }

    /**
     * Clearing the flag before the asynchronous save means a repeated call, for example from Done
     * and then closeFolder, does not save the name twice.
     */
    private void clearNameFocus() {
        nameChanged = false;
        folderNameEdit.clearFocus();
    }

    /**
     * Does nothing unless the text was edited. itemView must be an MxQuickItemView whose tag is a
     * QuickDialInfo. An empty name is saved as the default folder name. The database write runs on
     * the executor, and the item label and info.title change on the UI thread only if updateTitle
     * returns true. On failure, the screen keeps the old name.
     */
    public void renameFolder(View itemView) {
        if (nameChanged) {
            clearNameFocus();
            final MxQuickItemView quickItemView = (MxQuickItemView) itemView;
            final QuickDialInfo info = (QuickDialInfo) quickItemView.getTag();
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(folderNameEdit.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            String text = folderNameEdit.getText().toString();

            final String name = text.equals("") ? this.getResources().getString(R.string.qd_folder_name) : text;

            AsyncExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    if (QuickDialDbUtils.updateTitle(info.rowId, name)) {

                        post(new Runnable() {

                            @Override
                            public void run() {
                                quickItemView.setText(name);
                                info.title = name;
                            }

                        });
                    }
                }
            });
        }
    }

    /**
     * Skipped only when the overlay is already visible and folderOpen is true. Items load
     * asynchronously, so the name reset and the fade-in start before the items arrive. The
     * STATE_LOCKED event tells bus listeners to lock the main grid.
     */
    public void openFolder(View folderView, boolean animation) {
        if (!this.getIsFolderLayoutDisplay() || !isFolderOpen()) {
            this.folderView = folderView;
            QuickDialInfo info = (QuickDialInfo) this.folderView.getTag();
            loadFolderItems(info.rowId);
            resetFolderName(info.title, animation);
            BusProvider.getInstance().post(new CellState(CellState.STATE_LOCKED));
        }
    }

    /**
     * The database read runs off the UI thread. The result is posted back with the view's post so
     * that child views are changed only on the UI thread.
     */
    private void loadFolderItems(final long itemId) {
        AsyncExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                List<QuickDialInfo> list = QuickDialLayerHelper.getInstance().loadFolderItems(itemId, 0);
                post(new Runnable() {

                    @Override
                    public void run() {
                        showFolderItems(list);
                    }
                });
            }
        });
    }

    /**
     * A null list is ignored and leaves the current children as they are. The scroll child height
     * uses at least 3 units: if getPageCount returns 2, the value 3 is used, so a page width of
     * 200 and a gap of 8 give 3*200 + 3*8 = 624.
     */
    private void showFolderItems(List<QuickDialInfo> list) {
        if (list != null) {
            int itemsCount = list.size();
            int grid = QuickDialConfig.getInstance().getPageCount(itemsCount, true);

            int min = 3;
            int colums = grid >= min ? grid : min;
            int itemViewWidth = QuickDialConfig.getInstance().getPageWidth() * colums;
            int gap = QuickDialConfig.getInstance().getCellGap();
            int childHeight = itemViewWidth + gap * colums;

            cellScrollView.setScrollViewChildHeight(childHeight);
            cellLayout.setGridSize(grid, QuickDialConfig.getInstance().getColumnsFor(true));

            // Existing children are reused by index and refreshed from the new info. Only missing
            // positions create a new view, placed at the cell that indexToCell gives for that
            // index.
            for (int i = 0; i < list.size(); i++) {
                QuickDialInfo info = list.get(i);
                MxQuickItemView item = (MxQuickItemView) cellLayout.getChildAt(i);
                if (item == null) {
                    item = (MxQuickItemView) QuickDialLayerHelper.getInstance().createItemView(quickDialLayer,
                            R.layout.qd_dial_item, null, info);

                    int[] cell = cellLayout.indexToCell(i);
                    cellLayout.placeView(item, cell[0], cell[1], 1, 1, false);
                } else {
                    LogUtils.warn(logTag, "showFolderData");
                    if (item.getVisibility() != View.VISIBLE)
                        item.setVisibility(View.VISIBLE);

                    item.setText(info.title);
                    item.setTag(info);
                    // The icon comes from the helper's bitmap cache, keyed by the row id as a
                    // string.
                    item.setIcon(QuickDialLayerHelper.getInstance().getBitmapByKey(
                            String.valueOf(info.rowId)));
                    item.setDeleted(info.deletable);
                    item.setIsAdd(false);
                    item.setFolder(false);
                    // Reused views are moved by rewriting cellX and cellY on their existing params
                    // and setting them back, so the layout places them again.
                    DragCellLayout.LayoutParams param = (DragCellLayout.LayoutParams) item.getLayoutParams();
                    int[] positin = cellLayout.indexToCell(i);
                    param.cellX = positin[0];
                    param.cellY = positin[1];
                    item.setLayoutParams(param);
                }
                // Each folder item sends long clicks to the drag layer, so dragging can start from
                // inside the folder.
                item.setOnLongClickListener(dragLayer);
            }

            // drop the views left over from a larger folder
            for (int i = cellLayout.getChildCount() - 1; i >= list.size(); i--) {
                // Walks backward so indices stay valid while views are removed. With 5 children
                // and 3 items, index 4 and then index 3 are removed.
                cellLayout.removeViewAt(i);
            }

            // The folder grid copies the main grid's kill-button state, so delete buttons show in
            // the folder if they were showing outside it.
            if (quickDialLayer.getDragCellLayer().getUpdateState() == QuickDialConfig.QD_KILL_BTN_SHOW) {
                cellLayout.setUpdateState(QuickDialConfig.QD_KILL_BTN_SHOW);
            } else {
                cellLayout.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
            }
        }
    }

    /**
     * The bus event, the flag and re-enabling drops on the main layer happen even when the overlay
     * is already hidden. The rest runs only while it is visible and has a folder item. Without
     * animation, the overlay is hidden at once and the folder icon is shown again. With animation,
     * animateCloseFolder does that when the animation ends.
     */
    public void closeFolder(boolean animation) {
        BusProvider.getInstance().post(new CellState(CellState.STATE_ACTIVE));
        folderOpen = true;
        quickDialLayer.getDragCellLayer().setAcceptDrop(true);
        if (getVisibility() == View.VISIBLE) {
            if (folderView != null) {
                if (animation) {
                    animateCloseFolder();
                } else {
                    setVisibility(View.GONE);
                    setAlpha(0f);
                    if (folderView != null) {
                        folderView.setVisibility(View.VISIBLE);
                    }
                    inputMethodManager.hideSoftInputFromWindow(folderNameEdit.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Saves a pending rename using the same folder item that was open.
                renameFolder(folderView);
                // Kill buttons showing in the folder are carried over to the main layer. The
                // folder's own state is then always reset to hidden.
                if (cellLayout.getUpdateState() == QuickDialConfig.QD_KILL_BTN_SHOW) {
                    quickDialLayer.getDragCellLayer().setUpdateState(QuickDialConfig.QD_KILL_BTN_SHOW);
                }
                cellLayout.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
                // Drags are sent back to the main grid's scroll view.
                dragLayer.setCurrentCellScrollView(quickDialLayer.getScrollView(), false);
            }
        }
    }

    /**
     * Called only from openFolder. It sets up click-to-close again, marks the folder state, stops
     * the main layer from accepting drops and starts the open animation before filling in the
     * name. The text is set with the watcher detached, so opening never counts as a rename.
     */
    private void resetFolderName(String name, boolean animation) {
    	setupCloseOnClick();
        folderOpen = false;
        quickDialLayer.getDragCellLayer().setAcceptDrop(false);
        fadeInFolder();
        folderNameEdit.removeTextChangedListener(nameWatcher);
        folderNameEdit.setText(name);
        folderNameEdit.addTextChangedListener(nameWatcher);
        // A custom name puts the cursor at its end. The default name puts the cursor at 0.
        if (!name.equals(this.getResources().getString(R.string.qd_folder_name))) {
            folderNameEdit.setSelection(folderNameEdit.getText().toString().length());
            folderNameEdit.setSelectAllOnFocus(false);
        } else {
            folderNameEdit.setSelection(0);
        }
        // After 600 ms, when the animation runs, the name field takes focus and the keyboard is
        // shown. If the field is empty by then, the default name is put back, again without
        // triggering the watcher.
        if (animation) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    folderNameEdit.requestFocus();
                    inputMethodManager.showSoftInput(folderNameEdit, 0);
                    if (folderNameEdit.getText().toString().length() == 0) {
                        folderNameEdit.removeTextChangedListener(nameWatcher);
                        folderNameEdit.setText(getContext().getString(R.string.qd_folder_name));
                        folderNameEdit.addTextChangedListener(nameWatcher);
                    }
                }
            }, 600);
        }
    }

    /**
     * beforeTextChanged records the text before each edit. If that text was exactly the default
     * name, onTextChanged removes the default name from the new text. For example, if the default
     * were "Folder", typing "a" after it gives "Foldera", which becomes "a" with the cursor at the
     * end.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        private String previousText = "";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LogUtils.info(logTag,
                    "onTextChanged:" + s.toString() + " now text:" + folderNameEdit.getText().toString());

            // strip the default folder name placeholder once the user starts typing
            if (previousText.equals(MxQuickDialDragFolder.this.getResources().getString(R.string.qd_folder_name))) {
                // The watcher is detached around its own setText to avoid calling itself again.
                folderNameEdit.removeTextChangedListener(nameWatcher);
                folderNameEdit.setText(s.toString().replace(MxQuickDialDragFolder.this.getResources().getString(
                        R.string.qd_folder_name), ""));
                folderNameEdit.setSelection(folderNameEdit.getText().toString().length());
                folderNameEdit.addTextChangedListener(nameWatcher);
            }
            // Any edit that reaches the watcher marks the name as changed, including the
            // placeholder strip.
            nameChanged = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = folderNameEdit.getText().toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() { }

    /**
     * The folder's kill buttons are hidden first, so the closeFolder that follows finds them
     * hidden and does not pass a kill-button state to the main layer. Always returns true.
     */
    public boolean dismissFolder() {
        cellLayout.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);

        closeFolder(true);
        return true;
    }

    /**
     * Runs only when the orientation differs from the last one recorded. The folder's children are
     * discarded and the overlay closes without animation. The items are rebuilt on the next open.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != getResources().getConfiguration().orientation) {
            orientation = getResources().getConfiguration().orientation;
            cellLayout.removeAllViews();
            cellLayout.setUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);
            closeFolder(false);
        }
    }

    /**
     * Closes without animation, and only when the overlay is visible.
     */
    @Override
    public void onPause() {
        if (getIsFolderLayoutDisplay()) {
            closeFolder(false);
        }
    }

    /**
     * The frame's hit rect is in this view's coordinates, so x and y must be relative to this
     * overlay. Returns false before inflation has found the frame.
     */
    public boolean isPointInFolder(int x, int y) {
        boolean result = false;
        if (folderFrame != null) {
            Rect rect = new Rect();
            folderFrame.getHitRect(rect);
            result = rect.contains(x, y);
        }
        return result;
    }

    /**
     * On devices other than tablets, a click on the overlay view itself closes the folder with
     * animation. Tablets get no such listener.
     */
    private void setupCloseOnClick() {
        if (!AppEnvironment.getInstance().isTablet()) {
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    closeFolder(true);
                }
            });
        }
    }

    /**
     * Pivot is set to the top-left, scale starts at the icon's size relative to the overlay area,
     * and translation starts at the icon's top-left, so the overlay appears to grow out of the
     * folder icon. For example, a 120 px icon on a 1080 px wide screen starts at scaleX of about
     * 0.111. The context must be an Activity because of the casts.
     */
    private AnimatorSet buildOpenAnimator() {
        final View itemIcon = getQuickDialItemIconView();
        Rect itemRect = getViewRect(itemIcon);
        final int itemX = itemRect.left;
        int itemY = itemRect.top;

        LogUtils.warn(logTag, "itemX = " + itemX);
        LogUtils.warn(logTag, "itemY = " + itemY);

        int width = ScreenUtils.getScreenWidth((Activity) getContext());
        if (AppEnvironment.getInstance().isTablet()) {
            width = DialogWindowUtils.getTabletContentWidth(getContext());
        }
        final float scaleX = ((float)itemIcon.getWidth()) / width;

        // The vertical scale base is the screen height minus the status bar and this view's bottom
        // margin.
        int height = ScreenUtils.getScreenHeight((Activity) getContext())
                - ScreenUtils.getStatusBarHeight((Activity) getContext())
                - ((FrameLayout.LayoutParams) getLayoutParams()).bottomMargin;

        final float scaleY = ((float)itemIcon.getHeight()) / height;

        LogUtils.warn(logTag, "bottom margin = " + ((FrameLayout.LayoutParams) getLayoutParams()).bottomMargin);

        resetPivotToOrigin();
        AnimatorSet animator = new AnimatorSet();
        ObjectAnimator alphaFadeIn = alphaAnimator(0f, 1f, 280L);
        animator.play(alphaFadeIn);
        ObjectAnimator scaleXFadeIn = scaleXAnimator(scaleX, 1f, 400L);
        animator.play(scaleXFadeIn).with(alphaFadeIn);
        animator.play(scaleYAnimator(scaleY, 1f, 400L)).with(alphaFadeIn);
        animator.play(translationXAnimator(itemX, 0f, 400L)).with(alphaFadeIn);

        // The status bar height is taken off the icon's global top so the starting position lines
        // up with this view's own coordinates.
        animator.play(translationYAnimator(itemY - ScreenUtils.getStatusBarHeight((Activity) getContext()), 0f, 400L));

        // Every child position up to getCellManagerCount is checked. Children that are null or not
        // DragItemView fail the instanceof test and are skipped.
        for(int i = 0; i < cellLayout.getCellManagerCount(); i++) {
            View child = cellLayout.getChildAt(i);
            if (child instanceof DragItemView) {
                final TextView titleView = DragItemView.class.cast(child).getTitleView();
                ObjectAnimator itemTitleFadeIn = alphaAnimator(titleView, 0f, 1f, 400L);
                animator.play(itemTitleFadeIn).after(scaleXFadeIn);
                // Titles are made transparent right away, so they stay hidden until their fade
                // starts after the scale step.
                titleView.setAlpha(0f);
            }
        }
        animator.play(alphaAnimator(folderNameEdit, 0f, 1f, 200L)).after(scaleXFadeIn);
        animator.play(alphaAnimator(lineView, 0f, 1f, 200L)).after(scaleXFadeIn);

        LogUtils.warn(logTag, "scaleX:" + scaleX);
        LogUtils.warn(logTag, "scaleY:" + scaleY);

        // When the animation starts, the folder icon is hidden, so only the growing overlay is
        // seen.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                hideFolderItemView();
            }
        });
        return animator;
    }

    /**
     * Mirror of the open animation. The end scale here is the icon size divided by this view's
     * current measured width and height, not the screen size.
     */
    private AnimatorSet buildCloseAnimator() {
        Rect itemRect = getViewRect(getQuickDialItemIconView());
        int itemX = itemRect.left;
        int itemY = itemRect.top;
        float scaleX = ((float)(itemRect.right - itemRect.left))/((float)getWidth());
        float scaleY = ((float)(itemRect.bottom - itemRect.top))/((float)getHeight());
        resetPivotToOrigin();
        LogUtils.warn(logTag, "scaleX:" + scaleX);
        LogUtils.warn(logTag, "scaleY:" + scaleY);

        AnimatorSet animator = new AnimatorSet();
        ObjectAnimator headerFadeOutAnimator = alphaAnimator(folderNameEdit, 1f, 0f, 40L);
        // The name and divider fade out while the overlay shrinks and moves onto the icon.
        animator.play(headerFadeOutAnimator).with(alphaAnimator(lineView, 1f, 0f, 40L));
        animator.play(scaleXAnimator(1f, scaleX, 400L)).with(headerFadeOutAnimator);
        animator.play(scaleYAnimator(1f, scaleY, 400L)).with(headerFadeOutAnimator);
        animator.play(translationXAnimator(0, itemX, 400L)).with(headerFadeOutAnimator);
        animator.play(translationYAnimator(0, itemY - ScreenUtils.getStatusBarHeight((Activity) getContext()), 400L)).with(headerFadeOutAnimator);

        for(int i = 0; i < cellLayout.getCellManagerCount(); i++) {
            View child = cellLayout.getChildAt(i);
            if (child instanceof DragItemView) {
                final TextView titleView = DragItemView.class.cast(child).getTitleView();
                ObjectAnimator itemTitleFadeOutAnimator = alphaAnimator(titleView, 1f, 0f, 400L);
                // Each title's alpha goes back to 1 once its fade ends, so the hidden overlay
                // keeps opaque titles.
                itemTitleFadeOutAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        titleView.setAlpha(1f);
                    }
                });
                animator.play(itemTitleFadeOutAnimator).with(headerFadeOutAnimator);
            }
        }
        return animator;
    }

    private ObjectAnimator alphaAnimator(float start, float end, long duration) {
        return alphaAnimator(this, start, end, duration);
    }

    /**
     * Adds FastOutSlowIn easing. The scale and translation helpers leave the animator's default
     * interpolator.
     */
    private ObjectAnimator alphaAnimator(View target, float start, float end, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "alpha", start, end);
        animator.setDuration(280L);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        return animator;
    }

    private ObjectAnimator scaleXAnimator(float start, float end, long duration) {
        return scaleXAnimator(this, start, end, duration);
    }

    private ObjectAnimator scaleXAnimator(View target, float start, float end, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "scaleX", start, end);
        animator.setDuration(duration);
        return animator;
    }

    private ObjectAnimator scaleYAnimator(float start, float end, long duration) {
        return scaleYAnimator(this, start, end, duration);
    }

    private ObjectAnimator scaleYAnimator(View target, float start, float end, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "scaleY", start, end);
        animator.setDuration(duration);
        return animator;
    }

    private ObjectAnimator translationXAnimator(float start, float end, long duration) {
        return translationXAnimator(this, start, end, duration);
    }

    private ObjectAnimator translationXAnimator(View target, float start, float end, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", start, end);
        animator.setDuration(duration);
        return animator;
    }

    private ObjectAnimator translationYAnimator(float start, float end, long duration) {
        return translationYAnimator(this, start, end, duration);
    }

    private ObjectAnimator translationYAnimator(View target, float start, float end, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", start, end);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * folderView must be a non-null MxQuickItemView.
     */
    private ImageView getQuickDialItemIconView() {
        return (ImageView) ((MxQuickItemView)folderView).getIconView();
    }

    /**
     * Returns the view's visible bounds in root-view coordinates, which is what the open and close
     * animators compare against.
     */
    private Rect getViewRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * With a top-left pivot, scaling keeps the top-left corner fixed, so translation alone decides
     * where that corner sits on the icon.
     */
    private void resetPivotToOrigin() {
        setPivotX(0);
        setPivotY(0);
    }

    /**
     * folderView must be non-null here, unlike showFolderItemView, which checks for null.
     */
    private void hideFolderItemView() {
        LogUtils.warn(logTag, "hideFolderView");
        folderView.setVisibility(INVISIBLE);
    }

    private void showFolderItemView() {
        LogUtils.warn(logTag, "showFolderView: FolderView == null :" + (folderView == null));
        if (null != folderView) {
            folderView.setVisibility(VISIBLE);
        }

    }

    /**
     * The overlay becomes visible and the animating flag clears when the animation starts, not
     * when it ends. A close can therefore begin while the open is still running.
     */
    private void fadeInFolder() {
        if (!animating) {

            setAnimating(true);
            AnimatorSet animator = buildOpenAnimator();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    setVisibility(View.VISIBLE);
                    setAnimating(false);
                }
            });
            animator.start();
        }
    }

    /**
     * Skipped while another animation is marked as running. clearAnimation drops any legacy view
     * Animation first. When the animation ends, the icon is restored, the keyboard is hidden, the
     * overlay becomes GONE and transparent, and only then is the animating flag cleared.
     */
    private void animateCloseFolder() {
        if (!animating) {

            setAnimating(true);
            clearAnimation();
            AnimatorSet animator = buildCloseAnimator();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (folderView != null) {
                        folderView.setVisibility(VISIBLE);
                    }
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(folderNameEdit.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    setVisibility(GONE);
                    setAlpha(0f);
                    showFolderItemView();
                    setAnimating(false);
                }
            });
            animator.start();
        }
    }

    /**
     * Synchronized so a flag set from one thread is seen by the other.
     */
    public synchronized void setAnimating(boolean animating) {
        this.animating = animating;
    }
}
