/*
 * Arranges child views on a grid of equally sized cells, where each child's LayoutParams names its
 * cell and span. onMeasure reads padding and cell size from the shared QuickDialConfig, spreads
 * the spare width into a horizontal gap, and turns each child's cell into pixel bounds, which
 * onLayout then applies, so measuring must come before layout. A touch-down is mapped to the child
 * or empty cell under it and stored in a reused CellInfo as the view's tag. For an empty cell,
 * getTag later lists the vacant rectangles around it, using an occupancy map rebuilt from the
 * children. The class also scrolls vertically under drag and answers drag callbacks, mostly when
 * acting as a folder.
 */
package com.mx.garralia.quickdial.core;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class DragCellLayout extends ViewGroup implements DragContracts.DragSource, DragContracts.DragEventListener {
    private static final String LOG_TAG = "DragCellLayout";
    private int topPadding;
    private int bottomPadding;
    private int leftPadding;
    private int rightPadding;

    private int horizontalGap;
    private int verticalGap;

    private boolean portrait = false;

    private static final int INVALID_POINTER = -1;
    private int activePointerId = INVALID_POINTER;
    private int lastTouchX;
    private int lastTouchY;
    private int touchSlop;

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private int touchState = TOUCH_STATE_REST;

    private Context context;
    private View.OnLongClickListener longClickListener;
    private final Rect hitRect = new Rect();
    /**
     * One CellInfo is reused for every touch and handed out as the tag, so each new down or up
     * event overwrites what earlier getTag callers received.
     */
    private final CellInfo tempCell = new CellInfo();
    /**
     * Scratch array filled by pixelToCell during interception, so no array is allocated per touch.
     */
    int[] cellPosition = new int[2];
    /**
     * Starts from the config value, and onMeasure sets it again on each pass, so pixel math before
     * the first measure uses these starting values.
     */
    private int cellWidth = QuickDialConfig.getInstance().getPageHeight();
    private int cellHeight = QuickDialConfig.getInstance().getPageWidth();
    private RectF dragRect = new RectF();
    public boolean onScroll;
    private DragCallback dragLayer = null;

    private int columns = 4;
    private int rows = 4;

    /**
     * Maps between child indexes and grid coordinates for placeView and getVisibleLocation. It is
     * rebuilt only by setGridSize, not by setColumns or setRows.
     */
    private CellGrid cellGrid = new CellGrid();

    private int updateState = 0;

    boolean folder = false;

    CellInfo dragInfo = null;
    boolean acceptDrop = false;
    boolean layoutPending = false;
    private boolean enabled = true;

    /**
     * Both shorter constructors chain into this one. The occupancy map is created here because its
     * field has no initializer, sized from the default 4 by 4 grid.
     */
    public DragCellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        setAlwaysDrawnWithCacheEnabled(false);

        if(occupiedCells == null){
            occupiedCells = new boolean[columns][rows];
        }
    }

    public DragCellLayout(Context context) {
        this(context, null);
        this.context = context;
        init(context);
    }

    public void setDragLayer(DragCallback dragLayer) {
        this.dragLayer = dragLayer;
    }

    public DragCellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        init(context);
    }

    public void init(Context context) {
        this.context = context;
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        this.touchSlop = configuration.getScaledTouchSlop();
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /**
     * x is the row count and y the column count. The occupancy array is indexed [column][row], so
     * it is created as columns by rows.
     */
    public void setGridSize(int x, int y) {
        LogUtils.warn(LOG_TAG, "initChildLocation: rows = " + x + "; columns = " + y);
        this.rows = x;
        this.columns = y;

        this.cellGrid = new CellGrid(rows, columns);

        this.occupiedCells = null;
        this.occupiedCells = new boolean[columns][rows];
    }

    public void setOnScroll(boolean b) {
        onScroll = b;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int mColumns) {
        // The occupancy map follows the new count. The cell grid keeps its old size until
        // setGridSize is called.
        this.columns = mColumns;
        this.occupiedCells = new boolean[columns][rows];
    }

    public int getRows() {
        return rows;
    }

    /**
     * Replaces the occupancy array with an all-false one, and markOccupiedCells refills it from
     * the children before each read.
     */
    public void setRows(int mRows) {
        this.rows = mRows;
        this.occupiedCells = new boolean[columns][rows];
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).cancelLongPress();
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The cast assumes this class's LayoutParams. checkLayoutParams and generateLayoutParams
        // convert other kinds before they arrive here. needsId makes the next onMeasure give the
        // child a packed id.
        final LayoutParams lp = (LayoutParams) params;
        lp.needsId = true;
        super.addView(child, index, params);
    }

    /**
     * Views other than DragItemView are ignored. Since addView casts the params, the item is
     * expected to carry this class's LayoutParams already. An index of -1 appends the item.
     */
    public void addDragItem(View view, int index) {
        if (view instanceof DragItemView) {
            final DragItemView item = (DragItemView) view;
            item.applyUpdateState(QuickDialConfig.QD_KILL_BTN_HIDE);

            if (index != -1) {
                addView(item, index);
            } else {
                addView(item);
            }
        }
    }

    /**
     * When both cell coordinates are -1, the view goes to the grid slot at the next add index,
     * which is the current child count. Existing params are updated in place rather than replaced.
     * insertAtFirst puts the view at child index 0; otherwise -1 appends it. The layout's stored
     * long-click listener is attached to the view.
     */
    public void placeView(View view, int cellX, int cellY, int spanX, int spanY, boolean insertAtFirst) {
        final LayoutParams lp = (LayoutParams) view.getLayoutParams();
        int[] place = indexToCell(getNextAddIndex());
        if (cellX == -1 && cellY == -1) {
            cellX = place[0];
            cellY = place[1];
        }
        if (lp == null) {
            LayoutParams layoutparams = new LayoutParams(cellX, cellY, spanX, spanY);
            addView(view, insertAtFirst ? 0 : -1, layoutparams);
        } else {
            lp.cellX = cellX;
            lp.cellY = cellY;
            lp.spanX = spanX;
            lp.spanY = spanY;
            addView(view, insertAtFirst ? 0 : -1, lp);
        }
        view.setOnLongClickListener(longClickListener);
    }

    public void setOnLongClickListener(View.OnLongClickListener pOnLongClickListener) {
        longClickListener = pOnLongClickListener;
    }

    public int cellToIndex(int x, int y) {
        return cellGrid.indexOfCell(x, y);
    }

    public int[] indexToCell(int index) {
        return cellGrid.coordinatesAt(index);
    }

    public int getCellManagerCount() {
        return cellGrid.size();
    }

    /**
     * Walks the children in order and keeps the coordinates of the last grid slot whose key
     * differs from the key built from that child's own cell. If every child matches its slot, it
     * returns the slot at index count, which is the one after the last child.
     */
    public int[] getVisibleLocation() {
        int count = getChildCount();
        int[] visible = null;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            String key = cellGrid.cellKey(params.cellX, params.cellY);
            String keyAt = cellGrid.keyAt(i);

            visible = !key.equals(cellGrid.keyAt(i)) ? cellGrid.parseCoordinates(keyAt) : visible;
        }
        if (visible == null) {
            visible = cellGrid.parseCoordinates(cellGrid.keyAt(count));
        }
        return visible;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (child != null) {
            Rect r = new Rect();
            child.getDrawingRect(r);
            requestRectangleOnScreen(r);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Records this layout's position among its parent's children in the shared CellInfo, which
        // assumes the parent is a ViewGroup.
        tempCell.insertIndex = ((ViewGroup) getParent()).indexOfChild(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepts: it always returns false so children still get the events. It only
        // records what was pressed, for long-click handlers that read getTag.
        int action = event.getAction();
        CellInfo cellInfo = tempCell;
        if (action == MotionEvent.ACTION_DOWN) {
            final Rect frame = hitRect;
            int x = (int) event.getX() + getScrollX();
            int y = (int) event.getY() + getScrollY();
            int count = getChildCount();
            boolean found = false;
            // Scans from the last child down, so the child drawn on top wins where hit rectangles
            // overlap. Children that are hidden but still animating count as hits.
            for (int i = count - 1; i >= 0; i--) {
                View child = getChildAt(i);

                if ((child.getVisibility() == VISIBLE)
                        || (child.getAnimation() != null)) {
                    child.getHitRect(frame);
                    if (frame.contains(x, y)) {
                        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                        cellInfo.view = child;
                        cellInfo.cellX = lp.cellX;
                        cellInfo.cellY = lp.cellY;
                        cellInfo.spanX = lp.spanX;
                        cellInfo.spanY = lp.spanY;
                        cellInfo.valid = true;
                        found = true;
                        // A press on a child needs no vacant-cell search, so any pending search is
                        // cancelled.
                        dragPending = false;
                        break;
                    }
                }
            }
            // No child was hit, so the touch is mapped to a cell. The cell is valid only if it
            // lies within the grid and no child covers it. dragPending defers the vacant-area
            // search to getTag.
            if (!found) {
                int[] cellXY = cellPosition;
                pixelToCell(x, y, cellXY);

                boolean portrait = this.portrait;
                final int xCount = this.columns;
                final int yCount = this.rows;
                final boolean[][] occupied = this.occupiedCells;
                markOccupiedCells(xCount, yCount, occupied, null);

                cellInfo.view = null;
                cellInfo.cellX = cellXY[0];
                cellInfo.cellY = cellXY[1];
                cellInfo.spanX = 1;
                cellInfo.spanY = 1;
                cellInfo.valid = cellXY[0] >= 0 && cellXY[1] >= 0 && cellXY[0] < xCount && cellXY[1] < yCount &&
                        !occupied[cellXY[0]][cellXY[1]];
                dragPending = true;
            }
            setTag(cellInfo);
        } else if (action == MotionEvent.ACTION_UP) {
            // On release the tag is reset to an invalid, view-less cell so stale hits are not
            // reused.
            cellInfo.view = null;
            cellInfo.cellX = -1;
            cellInfo.cellY = -1;
            cellInfo.spanX = 0;
            cellInfo.spanY = 0;
            cellInfo.valid = false;
            dragPending = false;
            setTag(cellInfo);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                lastTouchX = x;
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_UP:
                touchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_MOVE:
                final int deltaY = lastTouchY - y;

                lastTouchX = x;
                lastTouchY = y;

                // Upward scrolling is clamped at zero. For example, with scrollY 30 and deltaY
                // -50, max(-30, -50) gives -30, which lands exactly on 0.
                if (deltaY < 0) {
                    if (getScrollY() > 0) {
                        scrollBy(0, Math.max(-getScrollY(), deltaY));
                    }
                } else if (deltaY > 0) {
                    // Downward scrolling is allowed only while the last child's bottom lies below
                    // the visible bottom edge. The step itself is not clamped to that remaining
                    // distance.
                    int bottomEdge = getScrollY() + getHeight();
                    if (getChildCount() != 0) {
                        int bottomAllView = getChildAt(getChildCount() - 1).getBottom() - bottomEdge;
                        if (bottomAllView > 0) {
                            scrollBy(0, deltaY);
                        }
                    }
                }
                break;

        }
        return true;
    }

    @Override
    public CellInfo getTag() {
        // Runs the vacant search at most once per empty-cell press, because dragPending is cleared
        // afterwards. Later calls return the same CellInfo with its lists already filled.
        CellInfo info = (CellInfo) super.getTag();

        if (dragPending && info.valid) {
            final int xCount = this.columns;
            final int yCount = this.rows;
            boolean[][] occupied = this.occupiedCells;
            markOccupiedCells(xCount, yCount, occupied, null);

            findVacantCells(info, info.cellX, info.cellY, xCount, yCount, occupied);
            dragPending = false;
        }
        return info;
    }

    /**
     * Resets the widest and tallest records to MIN_VALUE so the first recorded rectangle always
     * replaces them. Cells from any earlier search are sent back to the pool. If the start cell is
     * occupied, the lists stay empty.
     */
    private static void findVacantCells(CellInfo cellInfo, int currentX, int currentY, int xCount, int yCount, boolean[][] occupied) {
        cellInfo.widestSpanX = Integer.MIN_VALUE;
        cellInfo.widestSpanY = Integer.MIN_VALUE;
        cellInfo.tallestSpanY = Integer.MIN_VALUE;
        cellInfo.tallestSpanX = Integer.MIN_VALUE;
        cellInfo.clearVacantCells();
        if (occupied[currentX][currentY]) {
            return;
        }
        cellInfo.tmpRect.set(currentX, currentY, currentX, currentY);
        expandVacantRect(cellInfo.tmpRect, xCount, yCount, occupied, cellInfo);
    }

    // Records the rectangle, then recursively grows it in each direction while the adjacent column or row is free.
    private static void expandVacantRect(Rect expandRect, int xCount, int yCount, boolean[][] occupied, CellInfo cellInfo) {
        addVacantRect(expandRect, cellInfo);
        if (expandRect.left > 0 && isColumnFree(expandRect.left - 1, expandRect.top, expandRect.bottom, occupied)) {
            expandRect.left--;
            expandVacantRect(expandRect, xCount, yCount, occupied, cellInfo);
            expandRect.left++;
        }

        if (expandRect.right < xCount - 1 && isColumnFree(expandRect.right + 1, expandRect.top,
                expandRect.bottom, occupied)) {
            expandRect.right++;
            expandVacantRect(expandRect, xCount, yCount, occupied, cellInfo);
            expandRect.right--;
        }

        if (expandRect.top > 0 && isRowFree(expandRect.top - 1, expandRect.left, expandRect.right, occupied)) {
            expandRect.top--;
            expandVacantRect(expandRect, xCount, yCount, occupied, cellInfo);
            expandRect.top++;
        }

        if (expandRect.bottom < yCount - 1 && isRowFree(expandRect.bottom + 1, expandRect.left, expandRect.right,
                occupied)) {
            expandRect.bottom++;
            expandVacantRect(expandRect, xCount, yCount, occupied, cellInfo);
            expandRect.bottom--;
        }
    }

    /**
     * Rect edges are inclusive cell indexes, so a span is right minus left plus one. Only a
     * strictly larger span replaces the widest or tallest record, so on a tie the earlier
     * rectangle is kept.
     */
    private static void addVacantRect(Rect expandRect, CellInfo cellInfo) {
        final CellInfo.VacantCell cell = CellInfo.VacantCell.obtain();
        cell.left = expandRect.left;
        cell.top = expandRect.top;
        cell.spanX = expandRect.right - expandRect.left + 1;
        cell.spanY = expandRect.bottom - expandRect.top + 1;
        final int cellSpanX = cell.spanX;
        if (cellSpanX > cellInfo.widestSpanX) {
            cellInfo.widestSpanX = cellSpanX;
            cellInfo.widestSpanY = cell.spanY;
        }
        final int cellSpanY = cell.spanY;
        if (cellSpanY > cellInfo.tallestSpanY) {
            cellInfo.tallestSpanY = cellSpanY;
            cellInfo.tallestSpanX = cell.spanX;
        }
        cellInfo.vacantCells.add(cell);
    }

    /**
     * Checks one column across rows top to bottom inclusive. It returns false at the first
     * occupied cell.
     */
    private static boolean isColumnFree(int column, int top, int bottom, boolean[][] occupied) {
        for (int i = top; i <= bottom; i++) {
            if (occupied[column][i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks one row across columns left to right inclusive, reading occupied[column][row].
     */
    private static boolean isRowFree(int row, int left, int right, boolean[][] occupied) {
        for (int i = left; i <= right; i++) {
            if (occupied[i][row]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Divides the offset from the padding by the cell pitch, then clamps the result into the grid.
     * Example: leftPadding 20, cellWidth 100 and gap 10 with pixelX 245 give 225 / 110 = 2. Points
     * in the padding truncate toward zero or come out negative, and the clamp moves them to column
     * or row 0.
     */
    void pixelToCell(int pixelX, int pixelY, int[] result) {
        final boolean portrait = this.portrait;

        int vStartPadding = leftPadding;
        int hStartPadding = topPadding;

        result[0] = (pixelX - vStartPadding) / (cellWidth + horizontalGap);
        result[1] = (pixelY - hStartPadding) / (cellHeight + verticalGap);

        final int xAxis = this.columns;
        final int yAxis = this.rows;

        if (result[0] < 0) {
            result[0] = 0;
        }
        if (result[0] >= xAxis) {
            result[0] = xAxis - 1;
        }

        if (result[1] < 0) {
            result[1] = 0;
        }
        if (result[1] >= yAxis) {
            result[1] = yAxis - 1;
        }
    }

    public void setPortrait(boolean p) {
        portrait = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        QuickDialConfig config = QuickDialConfig.getInstance();

        // A normal page uses the config cell size as padding on all sides. A folder uses the
        // config offsets instead.
        if (!folder) {
            topPadding = config.getCellHeight();
            bottomPadding = config.getCellHeight();
            leftPadding = config.getCellWidth();
            rightPadding = config.getCellWidth();
        } else {
            topPadding = config.getOffsetY();
            bottomPadding = config.getOffsetY();
            leftPadding = config.getOffsetX();
            rightPadding = config.getOffsetX();
        }

        cellWidth = config.getPageHeight();
        cellHeight = config.getPageWidth();
        portrait = config.isLandscapeMode();
        verticalGap = getContext().getResources().getDimensionPixelSize(R.dimen.quick_dial_height_gap);

        // The width left after padding and cells is shared equally among columns minus one gaps,
        // with the integer remainder dropped. Example: width 1080, padding 60 per side, cellWidth
        // 200 and 4 columns leave 160, so the gap is 160 / 3 = 53. With one column the gap is 0,
        // which avoids dividing by zero.
        int xAxis = this.columns - 1;
        int yAxis = widthSpecSize - leftPadding - rightPadding - (cellWidth * this.columns);

        if (xAxis > 0) {
            horizontalGap = yAxis / xAxis;
        } else {
            horizontalGap = 0;
        }

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // computeLayout stores pixel bounds in the params, which onLayout uses later. The id
            // is assigned only once per addView, because needsId is then cleared.
            lp.computeLayout(cellWidth, cellHeight, horizontalGap, verticalGap, leftPadding, topPadding);
            if (lp.needsId) {
                // Id packs the layout id and the cell coordinates, one byte each.
                child.setId(((getId() & 0xFF) << 16) | ((lp.cellX & 0xFF) << 8) | (lp.cellY & 0xFF));
                lp.needsId = false;
            }

            // Children are measured exactly at their span size, and this layout always takes the
            // size it was offered, whatever the spec mode.
            child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childLeft = lp.pixelX;
                int childTop = lp.pixelY;
                child.layout(childLeft, childTop, childLeft + lp.width, childTop + lp.height);
            }
        }
        layoutPending = false;
    }

    @Override
    protected void setChildrenDrawingCacheEnabled(boolean enabled) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            view.setDrawingCacheEnabled(enabled);
            view.buildDrawingCache(true);
        }
    }

    @Override
    protected void setChildrenDrawnWithCacheEnabled(boolean enabled) {
        super.setChildrenDrawnWithCacheEnabled(enabled);
    }

    /**
     * Marks the dragged child as not dropped and redraws. The drag rectangle is cleared even when
     * child is null.
     */
    public void onDropAborted(View child) {
        LogUtils.info("dragCellLayout", "onDropAborted");
        if (child != null) {
            ((LayoutParams) child.getLayoutParams()).dropEnabled = false;
            invalidate();
        }
        dragRect.setEmpty();
    }

    public void setDropSuccess(View view) {
        ((LayoutParams) view.getLayoutParams()).dropEnabled = true;
        dragRect.setEmpty();
    }

    /**
     * Besides the cell and span, the params hold the pixel position computed during measure. The
     * dragging flag freezes that position so a moving view is not snapped back to its cell.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        @ViewDebug.ExportedProperty
        public int cellX;
        @ViewDebug.ExportedProperty
        public int cellY;
        @ViewDebug.ExportedProperty
        public int spanX;
        @ViewDebug.ExportedProperty
        public int spanY;

        public boolean dragging;
        /**
         * Set by addView and cleared once onMeasure has given the child its packed id.
         */
        boolean needsId;

        @ViewDebug.ExportedProperty
        public int pixelX;
        @ViewDebug.ExportedProperty
        public int pixelY;

        public boolean dropEnabled;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            spanX = 1;
            spanY = 1;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            spanX = 1;
            spanY = 1;
        }

        public LayoutParams(int cellX, int cellY, int spanX, int spanY) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.spanX = spanX;
            this.spanY = spanY;
        }

        /**
         * Size covers the span plus the gaps inside it, minus margins. Example: spanX 2, cellWidth
         * 200 and gap 53 give 2*200 + 53 = 453. Position is the cell index times the pitch plus
         * padding and margin; it is left unchanged while dragging.
         */
        public void computeLayout(int cellWidth, int cellHeight, int horizontalGap, int verticalGap, int leftPading, int topPading) {
            int myWidth = spanX * cellWidth + (spanX - 1) * horizontalGap - leftMargin - rightMargin;
            int myHeight = spanY * cellHeight + (spanY - 1) * verticalGap - topMargin - bottomMargin;
            width = myWidth;
            height = myHeight;

            if (!dragging) {
                this.pixelX = cellX * (cellWidth + horizontalGap) + leftPading + leftMargin;
                this.pixelY = cellY * (cellHeight + verticalGap) + topPading + topMargin;
            }
        }
        public void setCellPos(int[] position) {
            cellX = position[0];
            cellY = position[1];
        }
    }

    /**
     * Result of a press, given as the tag and as context-menu info. It holds the hit view or empty
     * cell, its span, and the vacant rectangles that getTag found around an empty cell.
     */
    public static final class CellInfo implements ContextMenu.ContextMenuInfo {
        int cellX;
        int cellY;

        int spanX;
        int spanY;

        public View view;
        boolean valid;

        /**
         * Span pair of the widest vacant rectangle, and below it the tallest. Both start at
         * MIN_VALUE until a search records one.
         */
        int widestSpanX;
        int widestSpanY;

        int tallestSpanY;
        int tallestSpanX;

        public int insertIndex;

        /**
         * Filled with pooled VacantCell objects. clearVacantCells must return them to the pool
         * before the list is cleared, or they are lost to it.
         */
        final ArrayList<VacantCell> vacantCells = new ArrayList<VacantCell>(100);
        final Rect tmpRect = new Rect();

        public void clearVacantCells() {
            final ArrayList<VacantCell> list = vacantCells;
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                list.get(i).recycle();
            }
            list.clear();
        }

        public View getView() {
            return view;
        }

        @Override
        public String toString() {
            return "Cell[view=" + (view == null ? "null" : view.getClass()) + ", x=" + cellX + ", y=" + cellY + "]";
        }

        /**
         * Pooled record of one vacant rectangle in cells. Instances form a singly linked free list
         * through nextVacant.
         */
        static final class VacantCell {
            int left;
            int top;

            int spanX;
            int spanY;

            private VacantCell nextVacant;

            /**
             * The pool is static and locked on one shared object, so all layouts share it. At most
             * 100 cells are kept; extra recycled cells are simply dropped.
             */
            private static final Object poolLock = new Object();
            private static VacantCell poolHead;
            private static int poolSize = 0;
            private static final int POOL_LIMIT = 100;

            /**
             * Pops the head of the free list, or allocates when the list is empty. Recycled cells
             * keep their old fields, and addVacantRect overwrites all four.
             */
            static VacantCell obtain() {
                synchronized (poolLock) {
                    if (poolHead == null) {
                        return new VacantCell();
                    } else {
                        VacantCell cell = poolHead;
                        poolHead = cell.nextVacant;
                        poolSize--;
                        return cell;
                    }
                }
            }

            /**
             * Pushes this cell onto the free list unless the pool is full.
             */
            void recycle() {
                synchronized (poolLock) {
                    if (poolSize < POOL_LIMIT) {
                        poolSize++;
                        nextVacant = poolHead;
                        poolHead = this;
                    }
                }
            }

            @Override
            public String toString() {
                return "VacantCell[x=" + left + ", y=" + top + ", spanX=" + spanX + ", spanY=" + spanY + "]";
            }
        }

    }

    public interface CellAnimatorCallback {
        public void onCellAnimatorEnd();
    }

    @Override
    public boolean isDraggable() {
        return folder;
    }

    public void setIsFolder(boolean isfolder) {
        folder = isfolder;
    }

    @Override
    public void setDragInfo(CellInfo dragInfo) {
        this.dragInfo = dragInfo;
    }

    @Override
    public CellInfo getDragInfo() {
        return dragInfo;
    }

    @Override
    public boolean isDropTarget() {
        return acceptDrop;
    }

    @Override
    public void onDragStart(DragContracts.DragSource dragSource, View v, int originX, int originY, int x, int y, Object dragInfo) {

    }

    @Override
    public void onDragMove(DragContracts.DragSource dragSource, View v, int originX, int originY, int x, int y, Object dragInfo) {
        LogUtils.info(LOG_TAG, "drop onDragEnter");
        if (dragSource != null && dragSource != this) {
            if (dragLayer != null && dragLayer.getIsFolderLayoutDisplay()) {
                dragLayer.setDragEnabled(true);
            }
        }
    }

    @Override
    public void onDragEnter(DragContracts.DragSource dragSource, View v, int originX, int originY, int x, int y, Object dragInfo) {

    }

    @Override
    public void onDragDrop(DragContracts.DragSource dragSource, View v, int originX, int originY, int x, int y, Object dragInfo) {

    }

    @Override
    public boolean onDragEnd(DragContracts.DragSource dragSource, View v, int originX, int originY, int x, int y, Object dragInfo) {
        if (dragSource == this) {
            return true;
        } else {
            if (dragLayer != null && dragLayer.getIsFolderLayoutDisplay()) {
                LogUtils.info(LOG_TAG, "drop accept drop is folderLayout show ");
                if (!dragLayer.isInDragMode()) {
                    dragLayer.setDragEnabled(true);
                }
                return true;
            }
        }
        return true;
    }

    public void setAcceptDrop(boolean b) {
        acceptDrop = b;
    }

    @Override
    public void setViewDragging(View view, boolean success) {
        LogUtils.info(LOG_TAG, "begin onDropCompleted:" + success);
        if (!success) {
            if (dragInfo != null) {
                LogUtils.info(LOG_TAG, "drop " + dragInfo.toString());
                final View cell = dragInfo.view;
                if (view == null || view instanceof DragItemView) {
                    if (indexOfChild(cell) >= 0) {
                        onDropAborted(dragInfo.view);
                    }
                }
            } else {
                LogUtils.info(LOG_TAG, "drop completed the dragInfo is null");
            }
            dragInfo = null;
        }
    }

    /**
     * Set by a press on an empty cell and consumed by the next getTag, or cancelled by a child hit
     * or a release.
     */
    private boolean dragPending;

    public int getUpdateState() {
        return updateState;
    }

    public void setUpdateState(int updateState) {
        // Every child is cast to DragItemView, so all children must be that type or a
        // ClassCastException ends the loop.
        this.updateState = updateState;
        for (int i = 0; i < getChildCount(); i++) {
            DragItemView view = (DragItemView) getChildAt(i);
            view.applyUpdateState(this.updateState);
        }
    }

    /**
     * Indexed [column][row]. It is rebuilt by markOccupiedCells before each read rather than kept
     * up to date as children change.
     */
    boolean[][] occupiedCells;

    /**
     * Flattens the map in row-major order, so index = row * columns + column. Example: with 4
     * columns, cell (1, 2) becomes index 9.
     */
    boolean[] getOccupiedCells() {
        final boolean portrait = this.portrait;
        final int xCount = this.columns;
        final int yCount = this.rows;
        final boolean[][] occupied = this.occupiedCells;
        markOccupiedCells(xCount, yCount, occupied, null);

        final boolean[] flat = new boolean[xCount * yCount];
        for (int i = 0; i < yCount; i++) {
            for (int j = 0; j < xCount; j++) {
                flat[i * xCount + j] = occupied[j][i];
            }
        }
        return flat;
    }

    /**
     * Clears the whole map, then marks each child's span, cut off at the grid's right and bottom
     * edges. The given view is left out, and null counts every child.
     */
    private void markOccupiedCells(int xCount, int yCount, boolean occupied[][], View view) {
        for (int x = 0; x < xCount; x++) {
            for (int y = 0; y < yCount; y++) {
                occupied[x][y] = false;
            }
        }
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!child.equals(view)) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                for (int x = lp.cellX; x < lp.cellX + lp.spanX && x < xCount; x++) {
                    for (int y = lp.cellY; y < lp.cellY + lp.spanY && y < yCount; y++) {
                        occupied[x][y] = true;
                    }
                }
            }

        }
    }

    /**
     * Compares the child count with the folder capacity from the config, not with this layout's
     * own rows and columns.
     */
    public boolean isFull() {
        final int rows = QuickDialConfig.getInstance().getFolderRows();
        final int columns = QuickDialConfig.getInstance().getFolderColumns();
        final int full = rows * columns;
        if (getChildCount() >= full) {
            return true;

        } else {
            return false;
        }

    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other params makes the framework convert them through generateLayoutParams,
        // which keeps the cast in addView valid.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Builds a single-cell params and fills in its pixel bounds from the last measured padding,
     * cell size and gaps.
     */
    public LayoutParams createPlacedParams(int[] location) {
        LayoutParams layoutParams = createCellParams(location);
        layoutParams.computeLayout(cellWidth, cellHeight, horizontalGap, verticalGap, leftPadding, topPadding);
        return layoutParams;

    }

    public LayoutParams getCellParams(View view) {
        return (LayoutParams) view.getLayoutParams();
    }

    /**
     * Always a one by one span at the given coordinates. Pixel bounds stay unset until
     * computeLayout runs.
     */
    public LayoutParams createCellParams(int[] location) {
        LayoutParams layoutParams = new LayoutParams(location[0], location[1], 1, 1);
        return layoutParams;
    }

    /**
     * With no children this asks for index -1, which returns null.
     */
    public View getLastView() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * New views are appended, so the next index is the current child count.
     */
    public int getNextAddIndex() {
        int addIndex = getChildCount();
        return addIndex;
    }

}
