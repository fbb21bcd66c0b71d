/*
 * Loads quick dial rows through QuickDialDbUtils, gives each row a background color from a fixed
 * palette keyed by its row id and a contiguous grid position, and builds rounded icons that it
 * keeps in a byte-sized LruCache keyed by the row id as a string. initBitmapCache must run before
 * the icon methods do anything, and releaseBitmapCache drops both the cache and the shared
 * instance. Items are split into page 0, the first spanLimit rows, and page 1, the rest, whose
 * positions start at spanLimit. The helper also inflates item views, starts drags on long click,
 * and saves reordered positions on a background executor, posting a folder refresh event when a
 * moved item sits in a folder. It also sizes grid cells in QuickDialConfig from the screen or
 * tablet content width.
 */
package com.mx.garralia.quickdial;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.quickdial.core.DragCellLayout;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.DragLayerLayout;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuickDialLayerHelper {

    private final static String LOG_TAG = "QuickDialLayerHelper";

    /**
     * Created on first getInstance call; releaseBitmapCache sets it back to null, so the next
     * getInstance returns a fresh helper with no cache until initBitmapCache runs again.
     */
    private static QuickDialLayerHelper instance = null;

    /**
     * Holds item icons under String.valueOf(rowId) and resource bitmaps under
     * String.valueOf(resourceId); while null, the icon getters return null.
     */
    private LruCache<String, Bitmap> bitmapCache = null;

    /**
     * While true, the next page-1 load logs the grid count event and then clears this;
     * setStatReported(true) enables it again.
     */
    private static boolean statReported = true;

    /**
     * Static, so it outlives the instance reset in releaseBitmapCache: false after
     * initBitmapCache, true after a release.
     */
    private static boolean cacheReleased = true;

    public static QuickDialLayerHelper getInstance() {
        if (instance == null)
            instance = new QuickDialLayerHelper();
        return instance;
    }
    //colorful background for favorite icon
    private int[] iconColors = new int[]{Color.parseColor("#7dd379"),
            Color.parseColor("#45b0e3"), Color.parseColor("#343434"), Color.parseColor("#ff4500"), Color.parseColor("#e51e1e"), Color.parseColor("#00a78d"), Color.parseColor("#0062dc"), Color.parseColor("#ff9000")};

    /**
     * The budget is one eighth of the maximum heap in bytes, e.g. a 256 MB heap gives a 32 MB
     * cache; a second call keeps the existing cache and its size but still clears cacheReleased.
     */
    public void initBitmapCache() {
        int memClass = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = memClass / 8;

        if (this.bitmapCache == null) {
            this.bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in bytes rather than
                    // number of items.
                    return bitmapSize(key, bitmap);
                }

                // Counts the pixel bytes of an entry: a 96x96 ARGB_8888 icon has 384 row bytes, so
                // it counts as 384 * 96 = 36864.
                protected int bitmapSize(String key, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
        cacheReleased = false;
    }

    /**
     * Does nothing if the cache was never created or was already released.
     */
    public void releaseBitmapCache() {
        if (this.bitmapCache != null) {
            this.bitmapCache.evictAll();
            this.bitmapCache = null;
            instance = null;
            cacheReleased = true;
        }
    }

    /**
     * current is the 1-based index of the row being read. With spanLimit 8 and 12 rows, page 0
     * takes rows 1–8 at positions 0–7 and ends with current 9; page 1 skips rows 1–8 and takes
     * rows 9–12 at positions 8–11, ending with current 13. Synchronized so that two loads on this
     * instance do not interleave.
     */
    public synchronized List<QuickDialInfo> loadQuickDialItems(int startFrom) {
        LogUtils.info(LOG_TAG, "getquickData");
        List<QuickDialInfo> resultList = new ArrayList<QuickDialInfo>();
        int spanLimit = QuickDialConfig.getInstance().getSpanLimit(0);
        Cursor cs = null;
        int current = 1;
        int force = 0;

        try {
            cs = QuickDialDbUtils.queryQuickDials(AppEnvironment
                    .getSystemLanguage());
            while (cs.moveToNext()) {
                QuickDialInfo item = QuickDialDbUtils.cursorToQuickDial(cs);
                // Later rows are still read from the cursor but ignored, and current stays at
                // spanLimit + 1.
                if (startFrom == 0 && current > spanLimit) {
                    continue;
                }
                if (startFrom == 1 && current <= spanLimit) {
                    current++;
                    continue;
                }

                // all load into bitmap when first load
                int colorIndex = (int) item.rowId % iconColors.length;
                item.type = iconColors[colorIndex];
                // Positions are renumbered from 0, or from spanLimit for page 1, whatever was
                // stored before; updatePositions writes them back after the loop.
                if (startFrom == 0) {
                    item.position = force++;
                } else if (startFrom == 1) {
                    item.position = (force++) + spanLimit;
                }
                resultList.add(item);
                // Locked rows are folders; createItemView shows them as folders, so no icon is
                // built here.
                if (!item.locked)
                    getBitmapForItem(item);

                current++;
            }

        } catch (Exception e) {
            // On an error the rows read so far are still returned and their positions still saved.
            e.printStackTrace();
        } finally {
            if (cs != null && !cs.isClosed()) {
                cs.close();
            }
        }
        // current is passed as is, so with 12 rows a page-1 load reports 13.
        reportGridCount(startFrom, current);
        QuickDialDbUtils.updatePositions((ArrayList<QuickDialInfo>) resultList, false);
        return resultList;
    }

    private void reportGridCount(int startFrom, int current) {
        // Only page-1 loads report, and only once per arming of statReported.
        if (statReported && startFrom == 1) {
            Map<String, String> params = new HashMap<>();
            params.put("quick_dial_count_of_grid", current + "");
            FlurryAnalytics.logEventWithParams("quick_dial_count_of_grid", params);
            statReported = false;
        }
    }

    public void setStatReported(boolean reported){
        statReported = reported;
    }

    /**
     * Reads at most limit children of the folder, numbers them from 0 and builds each child's
     * icon, locked ones included; getBitmapForItem returns null for a locked child without icon
     * data.
     */
    public List<QuickDialInfo> loadFolderItems(long folderId, int limit) {
        List<QuickDialInfo> resultList = new ArrayList<QuickDialInfo>();
        int force = 0;
        Cursor cs = null;
        try {
            cs = QuickDialDbUtils.queryChildrenLimit(folderId, limit);
            while (cs.moveToNext()) {
                QuickDialInfo item = QuickDialDbUtils.cursorToQuickDial(cs);
                int colorIndex = (int) item.rowId % iconColors.length;
                item.type = iconColors[colorIndex];
                item.position = force++;
                resultList.add(item);
                getBitmapForItem(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cs != null && !cs.isClosed()) {
                cs.close();
            }
        }
        QuickDialDbUtils.updatePositions((ArrayList<QuickDialInfo>) resultList, false);
        return resultList;
    }

    /**
     * Empties the cache but keeps it, unlike releaseBitmapCache.
     */
    public void evictBitmaps() {
        if (this.bitmapCache != null) {
            this.bitmapCache.evictAll();
        }
    }

    /**
     * getBitmapByKey already falls back to loading the row from the database, so the given bitmap
     * is stored only when that fallback also yields nothing; the key must be a decimal row id
     * because getBitmapByKey parses it with Long.valueOf.
     */
    public void cacheBitmap(String key, Bitmap bitmap) {
        if (getBitmapByKey(key) == null && bitmap != null) {
            bitmapCache.put(key, bitmap);
        }
    }

    /**
     * Overwrites any existing entry; ignores a null bitmap or a missing cache.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        if (this.bitmapCache != null && bitmap != null) {
            this.bitmapCache.put(key, bitmap);
        }
    }

    /**
     * On a miss or a recycled bitmap the row is fetched by id and its icon rebuilt and cached by
     * loadItemBitmap; a missing row gives null.
     */
    public Bitmap getBitmapByKey(String key) {
        if (this.bitmapCache == null) {
            return null;
        }

        Bitmap ret = (Bitmap) this.bitmapCache.get(key);
        if (ret == null || ret.isRecycled()) {
            QuickDialInfo item = QuickDialDbUtils.getQuickDial(Long.valueOf(key)
                    .longValue());
            if (item != null) {
                int colorIndex = (int) item.rowId % iconColors.length;
                item.type = iconColors[colorIndex];
            }
            ret = loadItemBitmap(item);
        }
        return ret;
    }

    /**
     * Returns null without a cache, for a null item or for an item with no url; otherwise a cache
     * miss builds and caches the icon.
     */
    public Bitmap getBitmapForItem(QuickDialInfo item) {
        if (this.bitmapCache == null || item == null)
            return null;

        Bitmap ret = null;
        LogUtils.info(LOG_TAG, "getBitmapFromMemCache ---> " + item.title);
        if (item.url == null) {
            return null;
        }

        ret = (Bitmap) this.bitmapCache.get(String.valueOf(item.rowId));
        if (ret == null && item != null) {
            ret = loadItemBitmap(item);
        }

        return ret;
    }

    /**
     * There are three cases: stored icon bytes are decoded to the item height and rounded; an
     * unlocked item without bytes gets a bundled default icon; a locked item without bytes gets
     * null. Any non-null result is cached under the row id.
     */
    private Bitmap loadItemBitmap(QuickDialInfo item) {
        if (item == null) {
            return null;
        }

        Bitmap ret = null;
        if (item.iconData != null) {
            int viewSize = QuickDialConfig.getInstance().getItemHeight();
            Bitmap bitmap = ImageUtils.decodeSampledBytes(item.iconData, viewSize, viewSize);
            ret = composeIcon(bitmap, null);
            // Dropping the bytes frees them, but it also means createItemView's folder branch no
            // longer sees icon data for an item that passed through here.
            item.iconData = null;
        } else if (item.locked == false) {
            Drawable drawable = null;
            if (0 == 0) {
                boolean isQuickSearch = false;
                // indexOf == 0 is a prefix test: only urls that start with the search scheme get
                // the search icon.
                if (!TextUtils.isEmpty(item.url)
                        && item.url.indexOf("mx://search?word=") == 0) {
                    isQuickSearch = true;
                }
                if (isQuickSearch) {
                    drawable = ApplicationHolder.getApplicationContext()
                            .getResources()
                            .getDrawable(R.drawable.qd_search_icon);
                } else if (item.source == 2) {
                    drawable = ApplicationHolder.getApplicationContext()
                            .getResources()
                            .getDrawable(R.drawable.qd_custom_default_icon);
                } else {
                    drawable = ApplicationHolder.getApplicationContext()
                            .getResources()
                            .getDrawable(R.drawable.qd_default_icon);
                }
            }

            ret = composeIcon(null, drawable);
        }

        if (ret != null) {
            bitmapCache.put(String.valueOf(item.rowId), ret);
        }
        return ret;
    }

    /**
     * Decodes the resource once and then serves it from the cache; returns null while there is no
     * cache.
     */
    public Bitmap getResourceBitmap(int resourceId) {
        if (this.bitmapCache == null) {
            return null;
        }
        Bitmap ret = (Bitmap) this.bitmapCache.get(String
                .valueOf(resourceId));
        if (ret == null) {
            ret = BitmapFactory.decodeResource(ApplicationHolder
                            .getApplicationContext().getResources(),
                    resourceId);
            bitmapCache.put(String.valueOf(resourceId), ret);
        }
        return ret;
    }

    /**
     * Produces a rounded square icon, item height on each side, from either the decoded bitmap or
     * the fallback drawable; the other argument is null in both callers here.
     */
    public Bitmap composeIcon(Bitmap original, Drawable defaultPic) {
        int viewSize = QuickDialConfig.getInstance().getItemHeight();
        return ImageUtils.roundedFromBitmapOrDrawable(original, defaultPic,
                QuickDialConfig.getInstance().getMaxItemsPerPage(), viewSize, viewSize);
    }

    /**
     * Passing parent with attachToRoot false gives the view layout params without adding it. The
     * drag layer becomes its drag host, delete listener and click listener. The item is stored as
     * the tag, which handleLongClick later reads back from the cell.
     */
    public View createItemView(QuickDialDragLayer dialLayerLayout,
                               int resource, ViewGroup parent, QuickDialInfo item) {
        MxQuickItemView ret = (MxQuickItemView) LayoutInflater
                .from(dialLayerLayout.getContext()).inflate(resource, parent,
                        false);

        ret.setIDragLayer(dialLayerLayout);
        ret.setDeleteRefreshBackgroundListener(
                dialLayerLayout);
        ret.setOnClickListener(dialLayerLayout);
        ret.setText(item.title);
        ret.setTag(item);
        ret.setDeleted(item.deletable);

        // Folders are never deletable; one whose url equals the fixed apps address is also flagged
        // as the applications folder.
        if (item.locked) {
            ret.setFolder(true);
            ret.setDeleted(false);
            ret.postUpdateFolderUi();
            if (item.iconData != null)
                ret.setIcon(item.iconData);

            boolean isApacket = false;
            if(item.url != null && item.url.equalsIgnoreCase("http://www.quick_dial_apps.com")) {
                isApacket = true;
            }

            if(isApacket){
                ret.setIsApplications(true);
            }
        }
        // The add tile is recognised only by its title matching the localized common_add string;
        // it gets the skin's add icon and cannot be deleted.
        if (item.title != null &&
                item.title.equals(dialLayerLayout.getResources().getString(
                        R.string.common_add))) {
            ret.setDeleted(false);
            ret.setIsAdd(true);
            ret.setIcon(SkinLoader.getInstance().getDrawable(
                    (R.drawable.quickdial_add_icon)));
        } else if (!item.locked) {
            ret.setIcon(getInstance().getBitmapByKey(
                    String.valueOf(item.rowId)));
        }
        return ret;
    }

    /**
     * Returns 0 when the view is not directly inside a DragCellLayout.
     */
    public int getDragUpdateState(DragItemView dragItemView) {
        int updateSource = 0;
        ViewParent parent = dragItemView.getParent();
        if (parent instanceof DragCellLayout) {
            updateSource = ((DragCellLayout) parent).getUpdateState();
        }
        return updateSource;
    }

    /**
     * Map keys must be QuickDialInfo objects. Positions change in memory at once on the calling
     * thread, while the database write runs later on AsyncExecutor.
     */
    public void updateItemPositions(final Context context, final Map<Object, Integer> itemPositions, final int startFrom,
                                    final boolean isIgnoreLimit) {
        for (Map.Entry<Object, Integer> entry : itemPositions.entrySet()) {
            ((QuickDialInfo) entry.getKey()).position = computePosition(entry.getValue(), startFrom, isIgnoreLimit);
        }
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Set<Object> itemSet = itemPositions.keySet();
                Iterator<Object> itemIter = itemSet.iterator();
                ArrayList<QuickDialInfo> fixItems = new ArrayList<QuickDialInfo>();
                boolean hasFolder = false;
                while (itemIter.hasNext()) {
                    Object key = itemIter.next();
                    QuickDialInfo item = (QuickDialInfo) key;
                    // The add tile is left out of the saved positions; any moved item with a
                    // folderId other than -1 triggers a single folder refresh event after the
                    // write.
                    if (!context.getResources().getString(R.string.common_add).equals(item.title)) {
                        if (item.folderId != -1) {
                            hasFolder = true;
                        }
                        fixItems.add(item);
                    }
                }
                QuickDialDbUtils.updatePositions(fixItems, true);
                if (hasFolder) {
                    BusProvider.getInstance().post(
                            new QuickDialEvent(QuickDialEvent.EVENT_FOLDER_UPDATE_UI));
                }
            }
        });
    }

    /**
     * With spanLimit 8, index 2 on page 1 becomes position 10; page 0, or isIgnoreLimit, keeps 2.
     */
    public int computePosition(int position, int startFrom,
                               boolean isIgnoreLimit) {
        int computePos;
        if (startFrom == 1 && !isIgnoreLimit) {
            int spanLimit = QuickDialConfig.getInstance().getSpanLimit(
                    0);
            computePos = spanLimit + position;
        } else {
            computePos = position;
        }

        return computePos;
    }

    /**
     * Single-item form of updateItemPositions: sets the position now, writes that one row in the
     * background and posts the folder event if the item is in a folder.
     */
    public void updateItemPosition(Object key, int position, final int startFrom,
                                   final boolean isIgnoreLimit) {
        final QuickDialInfo item = (QuickDialInfo) key;
        item.position = computePosition(position, startFrom,
                isIgnoreLimit);
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                QuickDialDbUtils.updatePosition(item.rowId,
                        item.position);
                if (item.folderId != -1) {
                    BusProvider.getInstance().post(
                            new QuickDialEvent(QuickDialEvent.EVENT_FOLDER_UPDATE_UI));
                }
            }
        });
    }

    /**
     * The walk up the parents assumes draggerView is inside a DragCellLayout; the cell layout's
     * tag holds the CellInfo of the pressed cell. An empty cell returns true without starting a
     * drag, and an ignored view returns false.
     */
    public boolean handleLongClick(View draggerView, DragLayerLayout quickDialLayerLayout, ScrollView scrollView) {
        boolean startDragging = false;
        View parent = draggerView;
        while (!(parent instanceof DragCellLayout)) {
            parent = (View) parent.getParent();
        }
        DragCellLayout cellLayout = (DragCellLayout) parent;
        DragCellLayout.CellInfo cellInfo = (DragCellLayout.CellInfo) parent
                .getTag();

        if (cellInfo.getView() == null) {
            startDragging = true;
        } else if (quickDialLayerLayout.isIgnoredView(cellInfo.view)) {
            startDragging = false;
        } else {
            cellLayout = (DragCellLayout) parent;
            // The layer's own cell layout scrolls with the given scrollView; any other cell layout
            // must sit directly in a ScrollView, which becomes the current one.
            if (cellLayout == quickDialLayerLayout
                    .getDragCellLayer()) {
                int[] loc = new int[2];
                cellLayout.getLocationInWindow(loc);
                quickDialLayerLayout.setCurrentCellScrollView(
                        scrollView, false);
            } else {
                quickDialLayerLayout
                        .setCurrentCellScrollView((ScrollView) cellLayout.getParent(),
                                true);
            }

            // The layout is put in the kill-button state and made to accept drops before the drag
            // starts with the item stored in the cell's tag.
            cellLayout.setUpdateState(QuickDialConfig.QD_KILL_BTN_SHOW);
            cellLayout.setAcceptDrop(true);

            View cell = cellInfo.view;
            cellLayout.setDragInfo(cellInfo);
            cellLayout.setDropSuccess(cell);
            QuickDialInfo info = (QuickDialInfo) cell.getTag();
            Map<String, String> params = new HashMap<>();
            params.put("url", info.url);
            params.put("title", info.title);
            FlurryAnalytics.logEventWithParams("qd_long_click", params);

            startDragging = quickDialLayerLayout.startDrag(cell, cellLayout,
                    cell.getTag(), 0);
        }
        return startDragging;
    }

    /**
     * Returns false at the first deletable child and true otherwise, including for an empty
     * layout; every child must be an MxQuickItemView.
     */
    public boolean allItemsDeleted(DragCellLayout cellLayout) {
        boolean deleted = false;
        for (int i = 0; i <= cellLayout.getChildCount() - 1; i++) {
            MxQuickItemView item = (MxQuickItemView) cellLayout
                    .getChildAt(i);
            if (item.isDeletable()) {
                return deleted;
            }
        }
        deleted = true;
        return deleted;
    }

    /**
     * Fits cells into the tablet content width after reserving two cellWidth margins. For example
     * width 1200, cellWidth 20 and pageHeight 150 give 1160 / 150 = 7 columns, which is then
     * capped at getColumnsFor(false).
     */
    public void adjustGridLayout(Context context) {
        QuickDialConfig config = QuickDialConfig.getInstance();
        int availableWidth = DialogWindowUtils.getTabletContentWidth(context);
        int cellWidth = config.getCellWidth();
        int moveGridWidth = config.getPageHeight();
        int newWidth = availableWidth - cellWidth * 2;

        int totalGridWidth = newWidth / moveGridWidth;
        int columns = config.getFolderColumns();
        // If fewer than the folder columns fit, cells shrink instead: width 500, cellWidth 20 and
        // 4 columns give (500 − 100) / 4 = 100 per cell. The page width keeps its old excess over
        // the page height.
        if (totalGridWidth < columns) {
            int newGridRenderWidth = availableWidth - cellWidth
                    * (columns + 1);
            int base = config.getPageWidth()
                    - config.getPageHeight();
            int currentGridCellHeight = newGridRenderWidth
                    / columns;
            config.setPageWidth(base + currentGridCellHeight);
            config.setPageHeight(currentGridCellHeight);
        } else {
            int maxColumns = config.getColumnsFor(false);
            if (totalGridWidth > maxColumns) {
                columns = maxColumns;
            } else {
                columns = totalGridWidth;
            }
        }
        // Items are the cell height minus the item margin and one pixel, square in both
        // dimensions.
        config.setItemHeight(config.getPageHeight()
                - ApplicationHolder.getDimensionPixel(R.dimen.qd_item_margin) - 1);
        config.setItemWidth(config.getPageHeight()
                - ApplicationHolder.getDimensionPixel(R.dimen.qd_item_margin) - 1);
        config.setCurrentColumns(columns);
    }

    /**
     * The cell height is 18% of the shorter screen side, e.g. 1080x1920 gives (int) 194.4 = 194;
     * page width keeps its old excess over page height.
     */
    public void setItemSizeByScreen(Context context) {
        QuickDialConfig mQuickDialConfig = QuickDialConfig.getInstance();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int smallSide;
        if (metrics.widthPixels < metrics.heightPixels)
            smallSide = metrics.widthPixels;
        else
            smallSide = metrics.heightPixels;
        int base = (mQuickDialConfig.getPageWidth() -
                mQuickDialConfig.getPageHeight());
        int cell = mQuickDialConfig.getCellWidth();
        int currentGridCellHeight = (int) ((double) smallSide * 0.18d);
        mQuickDialConfig.setPageHeight(currentGridCellHeight);
        mQuickDialConfig.setItemHeight(currentGridCellHeight
                - ApplicationHolder.getDimensionPixel(R.dimen.qd_item_margin) - 1);
        mQuickDialConfig.setItemWidth(currentGridCellHeight
                - ApplicationHolder.getDimensionPixel(R.dimen.qd_item_margin) - 1);
        mQuickDialConfig.setPageWidth(
                currentGridCellHeight + base);
    }

    /**
     * Page 0 stops at the first row past spanLimit, so it returns min(rows, spanLimit); otherwise
     * every row is read and the result is rows − spanLimit, floored at 0. With spanLimit 8, 12
     * rows give 8 and 4, and 5 rows give 5 and 0.
     */
    private int countItems(int startFrom) {
        int result = 0;
        int current = 1;
        int spanLimit = QuickDialConfig.getInstance().getSpanLimit(0);
        Cursor cs = null;
        try {
            cs = QuickDialDbUtils.queryQuickDials(AppEnvironment
                    .getSystemLanguage());
            while (cs.moveToNext()) {
                QuickDialInfo item = QuickDialDbUtils.cursorToQuickDial(cs);
                if (startFrom == 0 && current > spanLimit) {
                    break;
                }
                current++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cs != null && !cs.isClosed()) {
                cs.close();
            }
        }
        if (startFrom == 0) {
            result = current - 1;
        } else {
            int offset = current - 1 - spanLimit;
            if (offset >= 0)
                result = offset;
        }
        return result;
    }

    /* Counts the items of the given page and adds the extra slots
     * that canPlaceAt allows there.
     */
    public int getNextPosition(int startFrom) {
        int currentCount = countItems(startFrom);
        // On a phone with spanLimit 8 and 5 first-page items this gives 6 and then 7. With 8 items
        // canPlaceAt rejects 9, so it returns 9. On a tablet page 0 always adds 2.
        if (startFrom == 0) {
            currentCount += 1;
            if (canPlaceAt(0, currentCount)) {
                currentCount += 1;
            }
        } else if (startFrom == 1) {
            // Page 1 adds one slot unless canPlaceAt refuses, e.g. 4 items give 5.
            if (canPlaceAt(1, currentCount)) {
                currentCount += 1;
            }
        }
        return currentCount;
    }

    /**
     * True before the first initBitmapCache and after each releaseBitmapCache.
     */
    public static boolean getCacheReleased(){
        return cacheReleased;
    }

    /**
     * Tablets are never limited. On phones, page 0 refuses once current reaches spanLimit. Page 1
     * refuses only when it is empty and the first page still has room for another item, e.g. 5 of
     * 8 used. Any other startFrom is allowed.
     */
    public boolean canPlaceAt(int startFrom, int current) {
        boolean result = true;
        if (!AppEnvironment.getInstance().isTablet()) {
            if (startFrom == 1) {
                // folder item limit
                if (current <= 0 && countItems(0) + 1 <= QuickDialConfig.getInstance().getSpanLimit(0)) {
                    result = false;
                }
            } else if (startFrom == 0) {
                // first page limit
                if (current >= QuickDialConfig.getInstance().getSpanLimit(startFrom)) {
                    result = false;
                }
            }
        }
        return result;
    }
}
