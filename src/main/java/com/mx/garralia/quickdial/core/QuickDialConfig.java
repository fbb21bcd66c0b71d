/*
 * Holds one shared set of quick-dial layout numbers, reached through getInstance, that other code
 * reads and writes by getter and setter. The orientation, set through setOrientationMode, chooses
 * between the large and small cell sizes. Together with the device type from AppEnvironment, it
 * also decides which grid sizes updateLayoutMode and initLayout write. getPageCount and
 * getColumnsFor divide by those grid sizes. computeGridRects, flattenRects and the static
 * composeBitmap turn the page margin, inner spacing, rows and columns into pixel rectangles and
 * draw bitmaps into them.
 */
package com.mx.garralia.quickdial.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.settings.BrowserSettings;

public class QuickDialConfig {
    public static final int QD_KILL_BTN_HIDE = 100000;
    public static final int QD_KILL_BTN_SHOW = 100001;
    public static final int APP_SPAN_X = 1;
    public static final int APP_SPAN_Y = 1;

    public static final int[] appIconIds = new int[]{
            R.drawable.quick_dial_app_1, R.drawable.quick_dial_app_2, R.drawable.quick_dial_app_3,
            R.drawable.quick_dial_app_4, R.drawable.quick_dial_app_5, R.drawable.quick_dial_app_6,
            R.drawable.quick_dial_app_7, R.drawable.quick_dial_app_8, R.drawable.quick_dial_app_9};

    public final static int ANIMATION_LITTER_SHORT_TIME = 100;
    public final static int ANIMATION_SHORT_TIME = 400;
    public final static int ANIMATION_STANDRAD_TIME = 600;
    public final static int ANIMATION_LONG_TIME = 1000;
    public static final int QUICK_DIAL_TITLE_LENGTH = 6;
    public static final int SCREEN_APP_COUNT = 300;

    int dragAnimationDelay = ANIMATION_LONG_TIME;

    /**
     * Active grid size for pages; getPageCount divides by these, so they must stay above zero. The
     * default* fields are what a phone in portrait copies in.
     */
    private int currentColumns = 4;
    private int defaultPageColumns = 6;
    private int maxItemsLimit = 100;
    private int currentRows = 3;
    private int defaultPageRows = 6;
    private int minRowsHint = 2;

    private int folderColumns = 4;
    private int defaultFolderColumns = 6;
    private int folderRows = 3;
    private int defaultFolderRows = 2;

    int dragX = 0,  dragY = 0;
    int dragState = 0;

    /**
     * Large sizes are served in landscape and small ones otherwise, through getCellWidth and
     * getCellHeight.
     */
    private int largeCellWidth = 20;
    private int smallCellWidth = 30;
    private int largeCellHeight = 20;
    private int smallCellHeight = 30;
    private int pageWidth = 200;
    private int pageHeight = 140;
    private int itemWidth = 120;
    private int itemHeight = 120;
    private int offsetX = 0;
    private int offsetY = 0;
    // spacing between the cells of a composed icon
    private int pageIndex = 0;
    /**
     * Used as all four outer paddings by computeGridRects.
     */
    private int pageMargin = 8;
    private int pageRows = 3;
    private int pageColumns = 3;

    // folder cells: gravity and the gap between rows, from the MxQuickDialDragFolder attributes
    private int cellGravity = 0;
    private int cellGap = 8;

    /**
     * Only the value 1 counts as landscape; the starting -1 and any other value read as portrait.
     */
    private int orientationMode = -1;
    private int maxItemsPerPage = 20;

    /**
     * Created on the first getInstance call and returned by every later one; the constructor is
     * private, so no other instance is made.
     */
    private static QuickDialConfig instance = null;

    private QuickDialConfig() {
    }

    public static QuickDialConfig getInstance() {
        if (instance == null) {
            instance = new QuickDialConfig();
        }
        return instance;
    }

    public boolean isLandscapeMode() {
        return  orientationMode == 1;
    }

    public void setOrientationMode(int mode) {
        orientationMode = mode;
    }

    /**
     * A phone in landscape gets a fixed 4x3 grid for both pages and folders. A phone in portrait
     * takes the default fields (6x6 pages, 6x2 folders), and any other device gets 7x6 pages and
     * 6x3 folders. Call it after setOrientationMode, since it reads the orientation at call time.
     */
    public void updateLayoutMode() {
        if(AppEnvironment.getInstance().isPhone()) {
            if (isLandscapeMode()) {
                currentColumns = 4;
                currentRows = 3;
                folderColumns = 4;
                folderRows = 3;

            } else {
                currentColumns = defaultPageColumns;
                currentRows = defaultPageRows;
                folderColumns = defaultFolderColumns;
                folderRows = defaultFolderRows;
            }
        } else {
            currentColumns = 7;
            currentRows = 6;

            folderColumns = 6;
            folderRows = 3;
       }
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Ceiling division of count by the chosen size: curMode true uses currentRows, false uses
     * currentColumns. With count 13 and 6 columns, 13 % 6 is 1, so 13 / 6 + 1 gives 3; count 12
     * gives exactly 2 and count 0 gives 0. A size of zero makes the modulo throw
     * ArithmeticException.
     */
    public int getPageCount(int count, boolean curMode) {
        int colCount = curMode ? currentRows : currentColumns;
        if(count % colCount == 0)
            return count / colCount;
        else
            return count / colCount + 1;
    }

    public int getFolderColumns() {
        return folderColumns;
    }

    public void setFolderColumns(int folderColumns) {
        this.folderColumns = folderColumns;
    }

    public void setFolderRows(int rows){this.folderRows = rows;}

    public void setCellGravity(int cellGravity) {
        this.cellGravity = cellGravity;
    }

    public void setCellGap(int cellGap) {
        this.cellGap = cellGap;
    }

    public int getCellGap() {
        return cellGap;
    }

    public int getFolderRows(){return folderRows;}

    public int getCurrentColumns() {
        return currentColumns;
    }

    public void setCurrentColumns(int currentColumns) {
        this.currentColumns = currentColumns;
    }

    /**
     * Makes the same rows-or-columns choice as getPageCount, so both agree for a given curMode.
     */
    public int getColumnsFor(boolean curMode) {
        return !curMode ? currentColumns : currentRows;
    }

    public void setLargeCellWidth(int largeCellWidth) {
        this.largeCellWidth = largeCellWidth;
    }

    public void setSmallCellWidth(int smallCellWidth) {
        this.smallCellWidth = smallCellWidth;
    }

    public void setLargeCellHeight(int largeCellHeight) {
        this.largeCellHeight = largeCellHeight;
    }

    public void setSmallCellHeight(int smallCellHeight) {
        this.smallCellHeight = smallCellHeight;
    }

    public int getCellHeight() {
        return isLandscapeMode() ? largeCellHeight : smallCellHeight;
    }

    public int getCellWidth() {
        return isLandscapeMode() ? largeCellWidth : smallCellWidth;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageMargin() {
        return pageMargin;
    }

    public void setPageMargin(int pageMargin) {
        this.pageMargin = pageMargin;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public int getPageColumns() {
        return pageColumns;
    }

    public void setPageColumns(int pageColumns) {
        this.pageColumns = pageColumns;
    }

    /**
     * Product of the composed-icon rows and columns, 9 with the defaults; it is separate from the
     * currentRows/currentColumns grid.
     */
    public int getPageCapacity() {
        return pageRows * pageColumns;
    }

    /**
     * On a device that AppEnvironment does not report as a tablet, with hideNews false, position 0
     * is limited to 11 and position 1 to 88. Every other position, and every tablet or hideNews
     * case, gets 100.
     */
    public int getSpanLimit(int position) {
        boolean tablet = AppEnvironment.getInstance().isTablet();
        if( !tablet &&
            (!BrowserSettings.getInstance().hideNews ||
            AppEnvironment.getInstance().isTablet())) {
            if (position == 0)
                return 11;
            else if (position == 1)
                return 88;
        }
        return 100;
    }

    public int getMaxItemsPerPage() {
        return maxItemsPerPage;
    };

    public void setMaxItemsPerPage(int maxItemsPerPage){
        this.maxItemsPerPage = maxItemsPerPage;
    }

    /**
     * Writes the same phone grid sizes as updateLayoutMode but leaves the current values untouched
     * on other devices, and returns true in every case.
     */
    public boolean initLayout(Context context) {
        if(AppEnvironment.getInstance().isPhone()) {
            if (isLandscapeMode()) {
                currentColumns = 4;
                currentRows = 3;
                folderColumns = 4;
                folderRows = 3;

            } else {
                currentColumns = defaultPageColumns;
                currentRows = defaultPageRows;
                folderColumns = defaultFolderColumns;
                folderRows = defaultFolderRows;
            }

        }

        return true;
    }


    /**
     * Scales bg to fill width by height on a new ARGB_8888 bitmap, then scales each non-null entry
     * of bitmaps into the cell rectangle with the same index, so cells needs at least as many
     * entries as bitmaps. If allocation runs out of memory, the error is printed and bg itself is
     * returned.
     */
    public static Bitmap composeBitmap(Bitmap[] bitmaps, Bitmap bg, int width, int height, Rect[] cells) {
        Bitmap result = bg;
        try {
            Bitmap composedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(composedBitmap);
            canvas.drawBitmap(bg, null, new Rect(0, 0, width, height), null);
            for(int i = 0; i < bitmaps.length; i++) {
                if(null != bitmaps[i])
                    canvas.drawBitmap(bitmaps[i], null, cells[i], null);
            }
            result = composedBitmap;
        } catch(OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the singleton rather than this instance, and splits the space left after both margins
     * and the gaps evenly, dropping any remainder at the right and bottom edges. With the defaults
     * (margin 8, spacing 0, 3x3) and 200x140, w0 = 200 - 16 = 184, so cells are 61 wide at left 8,
     * 69 and 130. Likewise h0 = 140 - 16 = 124, so cells are 41 high at top 8, 49 and 90.
     */
    public Rect[][] computeGridRects(int width, int height) {
        QuickDialConfig config = QuickDialConfig.getInstance();
        int innerPadding = config.getPageIndex();
        int padding_left = config.getPageMargin();
        int padding_right = config.getPageMargin();
        int padding_top = config.getPageMargin();
        int padding_bottom = config.getPageMargin();
        int rows = config.getPageRows();
        int cols = config.getPageColumns();

        int w0 = width - (padding_right + ((cols - 1) * innerPadding + padding_left));
        int itemWidth = w0 / cols;

        int h0 = height - ((rows - 1) * innerPadding + padding_top + padding_bottom);
        int itemHeight = h0 / rows;


        Rect[][] dstRects = new Rect[rows][cols];
        int top = padding_top;
        for (int i=0; i<dstRects.length; i++) {
            int bottom = top + itemHeight;
            int left = padding_left;
            for (int j=0; j<dstRects[i].length; j++) {
                int right = left + itemWidth;
                dstRects[i][j] = new Rect(left, top, right, bottom);
                left = right + innerPadding;
            }
            top = bottom + innerPadding;
        }
        return dstRects;
    }

    /**
     * Copies the grid row by row, so in a 3x3 grid row 1, column 0 lands at index 3. count must be
     * at least the total number of cells or the copy throws ArrayIndexOutOfBoundsException; slots
     * beyond the cells stay null.
     */
    public Rect[] flattenRects(Rect[][] rects, int count) {
        Rect[] rectsArr = new Rect[count];

        int index = 0;
        for (int i=0; i<rects.length; i++) {
            for (int j=0; j<rects[i].length; j++) {
                rectsArr[index++] = rects[i][j];
            }
        }
        return rectsArr;
    }
}
