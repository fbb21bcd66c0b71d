/*
 * Stores, reads and rearranges quick dial entries and folders in the mxquickdial table of the
 * database that BrowserDatabase currently returns. Folders are rows with is_folder set, and
 * children point to them through parent_id. Top-level rows have a parent_id that is NULL or -1.
 * Removal is a soft delete: the deleted column is set to 1, the row leaves its folder, and
 * user_modified is set to 2, the value every user edit here writes. A second group of methods
 * reads the older quickdial table, renumbering its positions or copying its rows into mxquickdial.
 * Most writers are static synchronized, so they share one class-wide lock, and the methods that
 * call each other rely on that lock being reentrant.
 */
package com.mx.garralia.quickdial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.async.ThreadUtils;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.database.CursorUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The class holds only static members; every method opens the database itself through
 * BrowserDatabase.getInstance().getCurrentDatabase().
 */
public class QuickDialDbUtils {
    private static final String LOG_TAG = "QuickDialDbUtils";

    /**
     * Stays null unless the class is first loaded on the main thread, because initHandler refuses
     * to create it anywhere else.
     */
    private static Handler handler = null;

    static {
        initHandler();
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's looper, which is why
     * creation is limited to the main thread.
     */
    private static void initHandler() {
        if (handler == null && ThreadUtils.isMainThread()) {
            handler = new Handler() {
                @Override
                public void handleMessage (Message msg) {
                    // Message code 0 carries an add result in arg1 and a Context in obj. The
                    // result codes match addQuickDialWithIcon: -2 means the URL already exists, -1
                    // means failure, and anything else is a new row id.
                    switch (msg.what) {
                        case 0: {
                            long ret = msg.arg1;
                            Context context = (Context)msg.obj;
                            if (context != null) {
                                // A result of -1 falls through both branches and shows nothing.
                                if (-2 == ret) {
                                    SnackbarManager.getInstance().showTextResource(R.string.quick_dial_url_had_exist);
                                } else if (-1 != ret) {
                                    SnackbarManager.getInstance().showTextResource(R.string.quick_dial_add_success);
                                    // On success, other screens are told through the event bus,
                                    // and a backup check is scheduled after the snackbar.
                                    BusProvider.getInstance().post(new QuickDialEvent(QuickDialEvent.EVENT_QUICKDIAL_ADD));
                                    QuickDialHelper.getInstance().scheduleBackupCheck();
                                }
                            }
                            break;
                        }
                    }
                    super.handleMessage(msg);
                }
            };
        }
    }

    /**
     * Returns the new row id, or -1 when the URL is already present and replacement is off, or
     * when the transaction throws IllegalStateException. With replaceWhenUrlExisted true, the
     * duplicate is still inserted, but it is already marked deleted.
     */
    public synchronized static long insertQuickDial (QuickDialInfo info, boolean replaceWhenUrlExisted) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // countUnshowingChildrenByUrl only checks whether a non-deleted row has this URL. Despite
        // its name, it does not look at the showing column.
        if (QuickDialDbUtils.countUnshowingChildrenByUrl(info.url)) {
            if (!replaceWhenUrlExisted) {
                return -1;
            } else {
                info.hidden = true;//URL已存在，直接标记为删除
            }
        }

        long id = -1;

        try {
            // The position shift and the insert share one transaction. If the insert path throws,
            // endTransaction runs without setTransactionSuccessful, and the shifted positions are
            // rolled back.
            db.beginTransaction();

            // Only top-level inserts (parent_id -1) shift siblings, and the shift only matches
            // rows whose parent_id IS NULL or -1. Example: inserting at position 3 moves rows at
            // 3, 4, 5 to 4, 5, 6.
            if (info.folderId == -1L) {
                //顶层项插入前，后移其后的位置
                String sql = "UPDATE mxquickdial SET position=(position+1) WHERE position>=" + info.position + " AND (parent_id IS NULL or parent_id = -1 )";
                db.execSQL(sql);
            }

            // Per SQLiteDatabase.insert, a failed insert also returns -1 rather than throwing, so
            // callers see -1 for both kinds of failure.
            id = db.insert("mxquickdial", null, toContentValues(info));

            db.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // Returning here still runs the finally block, so the transaction is always ended.
            return -1;
        } finally {
            db.endTransaction();
        }
        return id;
    }

    /**
     * Creates a folder row, then moves each listed child into it. Each child is appended to the
     * end of the folder by updateParent, in the order given. Example: with children ids 5 and 9
     * and no earlier children, 5 and 9 get positions one and two past the folder's current
     * maximum.
     */
    public static long insertFolder (String title, byte[] icon, int position, long... childrenId) {
        long folderId;
        int i = 0;
        QuickDialInfo folderInfo = QuickDialInfo.createQuickDial(title, "", "", icon, position);
        // flag 0 and locked true make the row a folder, since locked is stored in is_folder.
        folderInfo.flag = 0;
        folderInfo.locked = true;
        // The folder has an empty URL, so the duplicate-URL check in insertQuickDial is skipped
        // for it.
        folderId = insertQuickDial(folderInfo, false);
        for (; i < childrenId.length; ++i) {
            // If the insert returned -1, the text "-1" reaches updateParent, and each child is set
            // to top level instead.
            QuickDialDbUtils.updateParent(childrenId[i], String.valueOf(folderId));
        }

        return folderId;
    }

    public static long addQuickDial (String title, String link) {
        // The icon comes from the favicon store keyed by the link; it may be null, in which case
        // no icon bytes are stored.
        Bitmap icon = FaviconDb.FaviconStore.getFavicon(link);
        return addQuickDialWithIcon(title, link, null, icon);
    }

    /**
     * Returns -2 when a non-deleted row already has this link, and otherwise the result of
     * insertQuickDial. These are the codes the handler expects in arg1.
     */
    public static long addQuickDialWithIcon (String title, String link, String icon_url,
            Bitmap icon) {
        long id = -1;//默认添失败

        //先判断URL是否存在
        if (countUnshowingChildrenByUrl(link)) {
            return -2;
        }

        // The bitmap is stored as PNG bytes in the icon blob column.
        byte[] data = (icon == null) ? null : ImageUtils.toPngBytes(icon);
        // getMaxPosition(null) applies no parent filter, so the new entry goes one past the
        // highest position of any row. Example: a highest position of 11 puts the entry at 12, and
        // insertQuickDial then shifts top-level rows at 12 or above.
        QuickDialInfo info = QuickDialInfo.createQuickDial(title, link, icon_url, data, getMaxPosition(null) + 1);
        // Rows with source 1 are the ones read back by getSourceQuickDialsByLanguage and
        // getSourceQuickDialsByHost.
        if (link != null && link.equals("mx://game_center")) {
            //游戏中心创建的属于预置数据
            info.source = 1;
        }

        id = insertQuickDial(info, false);

        return id;
    }

    /**
     * 将指定URL的记录标记为删除，返回处理的记录数目
     */
    public static synchronized int countByUrl (String link) {
        // Matches rows by URL whether or not they are already deleted, so soft-deleting again
        // simply rewrites the same flags. String.valueOf turns a null link into the text "null".
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        int count = 0;

        String selection = "url=?";
        Cursor cursor = db.query("mxquickdial",
                DatabaseConstants.QUICK_DIAL_COLUMNS, selection, new String[] { String.valueOf(link) }, null, null,
                null);
        count += deleteFromCursor(cursor);

        cursor.close();

        return count;
    }

    /**
     * 将指定ID的记录标记为删除，返回处理的记录数目
     */
    public static synchronized int countById (long id) {
        // Despite its name, this soft-deletes the row with this id and returns 1, or 0 if no row
        // matched. A SQLException is caught, and 0 or the partial count is returned.
        int count = 0;

        try {
            String selection = "_id=" + id;
            Cursor cursor = query(selection, null, null, null);
            count += deleteFromCursor(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Soft-deletes every row the cursor yields and returns how many rows were processed. For a
     * non-folder row, the folder it was in is then tidied through deleteById. A top-level row has
     * folderId -1; when no row has that id, removeFromFolder gets null and does nothing.
     */
    private static int deleteFromCursor (Cursor cursor) {
        int count = 0;
        QuickDialInfo deleteItem;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                deleteItem = QuickDialDbUtils.cursorToQuickDial(cursor);
                ContentValues cv = new ContentValues();
                cv.put("deleted", Integer.valueOf(1));
                cv.put("parent_id", Long.valueOf(-1L));
                cv.put("user_modified", 2);
                // rowId is read from the cursor, so each update touches exactly the row just
                // visited.
                updateById(cv, deleteItem.rowId);

                ++count;

                //非文件夹项删除后，整理其父文件夹
                if (!deleteItem.locked) {
                    deleteById(deleteItem.folderId);
                }
            }
        }

        return count;
    }

    /**
     * Counts deleted rows too: any row whose user_modified is not 0 makes this true.
     */
    public static boolean hasModifiedData () {
        boolean isHasModifyData = false;
        String selection = "user_modified != ? ";
        String argv[] = new String[] { "0" };
        Cursor cursor = query(selection, argv, null, null);
        if (cursor.getCount() > 0) {
            isHasModifyData = true;
        }

        LogUtils.info(LOG_TAG, "isHasModifyData:" + isHasModifyData);
        cursor.close();
        return isHasModifyData;
    }

    /**
     * The id is concatenated into the where clause. The return value is the number of rows
     * changed, so 0 means no row had that id.
     */
    public static synchronized int updateById (ContentValues values, long id) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String whereclause = "_id = " + id;

        return db.update("mxquickdial", values, whereclause, null);
    }

    /**
     * Looks the row up first, so a missing id or a non-folder row returns false without any
     * change.
     */
    public static synchronized boolean deleteById (long id) {
        return QuickDialDbUtils.removeFromFolder(QuickDialDbUtils.getQuickDialById(id));
    }

    /**
     * Collapses a folder after one of its children was removed. showingCount counts live children
     * with showing 0, and showCount counts live children with showing 1. Every path that passes
     * the folder check returns true, whether or not anything changed.
     */
    public static synchronized boolean removeFromFolder (QuickDialInfo info) {
        if (info == null || !info.locked) {
            return false;
        }

        int showingCount = QuickDialDbUtils.countUnshowingChildren(info.rowId);
        int showCount = QuickDialDbUtils.countShowingChildren(info.rowId);

        // Example: 2 and 0, or 1 and 3, keeps the folder as it is.
        if (showingCount > 1 || (showingCount == 1 && showCount >= 1)) {
            return true;
        }

        // Here there is exactly one child with showing 0 and none with showing 1. That child takes
        // the folder's place at top level, at the folder's position, and the folder itself is
        // soft-deleted.
        if (showingCount == 1) {
            // A limit of 0 means no limit. The lone matching child is therefore the first row.
            Cursor cursor = QuickDialDbUtils.queryChildrenLimit(info.rowId, 0);
            cursor.moveToFirst();
            int rowId = cursor.getInt(cursor
                    .getColumnIndex("_id"));
            ContentValues cv = new ContentValues();
            cv.put("position", info.position);
            cv.put("parent_id", -1L);
            cv.put("user_modified", 2);
            updateById(cv, rowId);

            cursor.close();
            countById(info.rowId);
            return true;
        }

        // Reached only when showingCount is 0. The showing-1 children move to top level at
        // consecutive positions starting at the folder's own. Example: folder at 4 puts them at 4,
        // 5, and so on. The folder is then soft-deleted.
        if (showCount == 1) {
            int index = 0;
            Cursor cursor = QuickDialDbUtils.queryShowingChildren(info.rowId);

            while (cursor.moveToNext()) {
                QuickDialInfo temp = QuickDialDbUtils.cursorToQuickDial(cursor);
                ContentValues cv = new ContentValues();
                cv.put("position", info.position + index);
                cv.put("parent_id", -1L);
                cv.put("user_modified", 2);
                updateById(cv, temp.rowId);
                ++index;
            }

            cursor.close();
            countById(info.rowId);
            return true;
        }

        // With several showing-1 children and no showing-0 ones, the folder stays, but its own
        // showing flag is set to 1.
        if (showCount > 1) {
            ContentValues cv = new ContentValues();
            cv.put("showing", 1);
            cv.put("user_modified", 2);
            updateById(cv, info.rowId);
            return true;
        }

        // A folder with no live children is soft-deleted.
        countById(info.rowId);
        return true;
    }

    /**
     * Overwrites the editable columns of the row with id rowId from info. It does not write icon,
     * language, flag, ct or the other columns that toContentValues writes. position changes only
     * when updatePosition is true. A disk I/O error is caught and the update is silently skipped.
     */
    public synchronized static void updateQuickDial (QuickDialInfo info, long rowId,
            boolean updatePosition) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        ContentValues values = new ContentValues();

        values.put("quickdial_id", info.quickDialId);
        values.put("title", UrlUtils.escapeQuotes(info.title));
        values.put("url", UrlUtils.escapeQuotes(info.url));
        values.put("icon_url", info.iconUrl);
        values.put("source", info.source);
        values.put("deletable", info.deletable);
        values.put("deleted", info.hidden);
        values.put("screen", info.screen);
        values.put("parent_id", info.folderId);
        values.put("is_folder", info.locked);
        values.put("user_modified", info.userModified);
        if (updatePosition) {
            values.put("position", info.position);
        }

        String whereClause = "_id = " + rowId;
        try {
            db.update("mxquickdial", values, whereClause, null);
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each item's position by rowId inside one transaction. Any exception leaves
     * setTransactionSuccessful unreached, so none of the batch is kept. useridentify also marks
     * each row with user_modified 2.
     */
    public synchronized static void updatePositions (ArrayList<QuickDialInfo> info,
            boolean useridentify) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        db.beginTransaction();

        try {
            for (QuickDialInfo quickDial : info) {
                ContentValues v = new ContentValues();
                v.put("position", quickDial.position);
                if (useridentify) {
                    v.put("user_modified", 2);
                }
                db.update("mxquickdial", v, "_id="
                        + quickDial.rowId, null);
                LogUtils.info(LOG_TAG,
                        "QuickDialDbUtils updateQuickDialPositions drop info.rowId:" + quickDial.rowId
                        + " pos:" + quickDial.position + " title:" + quickDial.title);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true only when a row with this id existed and was updated.
     */
    public synchronized static boolean updatePosition (long id, int position) {
        ContentValues value = new ContentValues();

        value.put("position", position);
        value.put("user_modified", 2);
        return updateById(value, id) > 0;
    }

    /**
     * Moves every top-level row at or after index by shiftAmount. A negative amount closes a gap:
     * index 5 and -1 turn positions 5 and 6 into 4 and 5. Returns false only if the SQL throws.
     */
    public synchronized static boolean shiftPositions (int index, int shiftAmount) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        db.beginTransaction();

        try {
            String sql = "UPDATE mxquickdial SET position=(position+ " + shiftAmount
                    + " ) WHERE position>=" + index + " AND (parent_id IS NULL or parent_id = -1 )";
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Returns true whenever no exception occurred, even if no row has that id.
     */
    public static synchronized boolean updateIcon (long rowId, byte[] icon) {
        LogUtils.info(LOG_TAG, "updateQuickDialItemIcon rowId:" + rowId);
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("icon", icon);
            db.update("mxquickdial", values, "_id="
                    + rowId, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * A non-empty folder id other than "-1" moves the row into that folder at one past the
     * folder's highest position, for example after 0, 1 and 4 it goes to 5. Otherwise parent_id
     * becomes -1, and position is left untouched.
     */
    public static synchronized int updateParent (long id, String folderRowId) {
        ContentValues cv = new ContentValues();

        if (!TextUtils.isEmpty(folderRowId) && !"-1".equals(folderRowId)) {
            cv.put("parent_id", folderRowId);
            cv.put("position", getMaxPosition(folderRowId) + 1);
        } else {
            cv.put("parent_id", -1L);
        }

        cv.put("user_modified", 2);
        return updateById(cv, id);
    }

    /**
     * Returns true when a row with this id was changed.
     */
    public static boolean updateTitle (long id, String title) {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("user_modified", 2);
        return updateById(cv, id) > 0;
    }

    /**
     * Rows that are live and have showing 0, ordered by position. There is no parent filter, so
     * folder children are included.
     */
    public synchronized static Cursor getVisibleQuickDials () {
        String selection = "deleted = 0 and showing = 0 ";
        LogUtils.info(LOG_TAG, "getQuickDial:" + selection);
        return query(selection, null, null, "position ASC");
    }

    /**
     * Non-folder rows without icon bytes, deleted ones included. Returns null if the query throws.
     */
    public synchronized static Cursor queryWithoutIcon () {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

        Cursor cursor = null;

        try {
            String where = "icon is null and is_folder = 0";
            cursor = db.query("mxquickdial",
                    DatabaseConstants.QUICK_DIAL_COLUMNS, where, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * If more than one row matched, the last one read would win. Returns null when none match or
     * the query throws.
     */
    public synchronized static QuickDialInfo getQuickDial (long rowId) {
        Cursor cursor = null;
        QuickDialInfo favorite = null;

        try {
            String selection = "_id=" + rowId;
            cursor = query(selection, null, null, null);
            while (cursor.moveToNext()) {
                favorite = QuickDialDbUtils.cursorToQuickDial(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            favorite = null;
        }

        return favorite;
    }

    /**
     * Does not filter on deleted, so soft-deleted rows are returned too.
     */
    private static Cursor queryByUrl (String url) {
        return query("url = ?", new String[] { url }, null, null);
    }

    /**
     * Collects URLs from getVisibleQuickDials. Any error ends the loop and returns whatever was
     * gathered, possibly an empty list.
     */
    public static List<String> getAllUrls () {
        List<String> urls = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = getVisibleQuickDials();
            while (cursor.moveToNext()) {
                QuickDialInfo info = QuickDialDbUtils.cursorToQuickDial(cursor);
                urls.add(info.url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return urls;
    }

    /**
     * Returns the first row with this URL, deleted or not, and null for an empty URL.
     */
    public static QuickDialInfo getQuickDialByUrl (String url) {
        QuickDialInfo quickDialInfo = null;
        if (!TextUtils.isEmpty(url)) {
            Cursor cursor = queryByUrl(url);
            if (cursor.moveToNext()) {
                quickDialInfo = QuickDialDbUtils.cursorToQuickDial(cursor);
            }
            cursor.close();
        }
        return quickDialInfo;
    }

    /**
     * The id is passed as a bound argument, and the result is null when no row matches.
     */
    public static QuickDialInfo getQuickDialById (long rowId) {
        QuickDialInfo folder = null;
        Cursor cursor = query("_id = ?",
                new String[] { rowId + "" }, null, null);
        if (cursor.moveToNext()) {
            folder = QuickDialDbUtils.cursorToQuickDial(cursor);
        }
        cursor.close();
        return folder;
    }

    public static Cursor queryQuickDials (String language) {
        return queryQuickDialsByLanguage(language, false);
    }

    /**
     * Top-level live rows ordered by position. isAll false additionally requires showing 0. A
     * non-empty language keeps rows with that language plus rows with a NULL or empty language.
     * Example: "en" matches rows tagged en, NULL or ''.
     */
    public static Cursor queryQuickDialsByLanguage (String language, boolean isAll) {
        String selection = "deleted = 0 ";
        String[] selectionArgs = null;
        if (!isAll) {
            selection += " and showing = 0 ";
        }
        //有语言限制
        if (!TextUtils.isEmpty(language)) {
            selection = selection + " and (language IS NULL OR language = ? or language = '' )";
            selectionArgs = new String[] { language };
        }

        //不显示子项
        selection = selection + " and ( parent_id IS NULL or parent_id = -1 or parent_id = '' )";

        // The parent filter accepts NULL, -1 and empty text, which are the values
        // cursorToQuickDial maps to folderId -1.
        LogUtils.info(LOG_TAG, "getQuickDial:" + selection);

        return query(selection, selectionArgs, null, "position ASC");
    }

    /**
     * Live children of the folder with this id, ordered by position. A num of zero or less means
     * no limit. isContainShowing false keeps only children whose showing is 0.
     */
    public static final Cursor queryChildren (long id, int num, boolean isContainShowing) {
        String limit;
        String selection;

        if (num > 0) {
            limit = String.valueOf(num);
        } else {
            limit = null;
        }

        selection = "deleted = 0 and parent_id=" + id;

        if (!isContainShowing) {
            selection += " and showing =  0";
        }

        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        return db.query("mxquickdial", DatabaseConstants.QUICK_DIAL_COLUMNS, selection, null, null, null,
                "position ASC ", limit);
    }

    /**
     * Live children of the folder whose showing flag is 1, ordered by position.
     */
    public static final Cursor queryShowingChildren (long id) {
        String selection = "deleted = ? and parent_id = ? and showing =  ?";

        return query(selection, new String[] { "0", id + "", "1 " }, null, "position ASC ");
    }

    public static final Cursor queryChildrenLimit (long id, int num) {
        return queryChildren(id, num, false);
    }

    /**
     * Shared query helper over all quick dial columns, with no HAVING clause. The caller closes
     * the returned cursor.
     */
    public static Cursor query (String selection, String[] selectionArgs, String groupBy,
            String orderBy) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        return db.query("mxquickdial", DatabaseConstants.QUICK_DIAL_COLUMNS,
                selection, selectionArgs, groupBy, null, orderBy);
    }

    /**
     * Maps quickdial_id to the first row read for each id. With a non-null language, only source 1
     * rows in that language are read. With null, the selection is null and every row is read. Any
     * error returns the partial map.
     */
    public static synchronized HashMap<Integer, QuickDialInfo> getSourceQuickDialsByLanguage (
            String language) {
        HashMap<Integer, QuickDialInfo> dialMap = new HashMap<Integer, QuickDialInfo>();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

        Cursor cursor = null;
        String selection = null;
        String[] selectionArgs = null;

        if (language != null) {
            selection = "source = 1 AND language = ?";
            selectionArgs = new String[] { language };
        }

        try {
            cursor = db.query("mxquickdial",
                    DatabaseConstants.QUICK_DIAL_COLUMNS, selection, selectionArgs, null, null, null);
            QuickDialInfo info = null;

            while (cursor.moveToNext()) {
                info = QuickDialDbUtils.cursorToQuickDial(cursor);
                // Only the first row for a given quickdial_id is kept; later rows with the same id
                // are ignored.
                if (!dialMap.containsKey(info.quickDialId)) {
                    dialMap.put(info.quickDialId, info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dialMap;
    }

    /**
     * Same as the language variant, but it uses the system language and keys by the URL's host.
     * Rows whose URL has no host are skipped, and the first row per host wins.
     */
    public static synchronized HashMap<String, QuickDialInfo> getSourceQuickDialsByHost () {
        HashMap<String, QuickDialInfo> dialMap = new HashMap<String, QuickDialInfo>();
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

        Cursor cursor = null;
        String selection = null;

        // The language is concatenated into the SQL text instead of being bound as an argument.
        selection = "source = 1 AND language = '"
                + AppEnvironment.getSystemLanguage() + "'";

        try {
            cursor = db.query("mxquickdial",
                    DatabaseConstants.QUICK_DIAL_COLUMNS, selection, null, null, null, null);
            QuickDialInfo info = null;

            while (cursor.moveToNext()) {
                info = QuickDialDbUtils.cursorToQuickDial(cursor);
                String host = Uri.parse(info.url).getHost();
                if (!TextUtils.isEmpty(host)) {
                    if (!dialMap.containsKey(host)) {
                        dialMap.put(host, info);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dialMap;
    }

    /**
     * Builds a QuickDialInfo from the cursor's current row. Note the renamed columns: deleted maps
     * to hidden, is_folder to locked, and showing to mode.
     */
    public static QuickDialInfo cursorToQuickDial (Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        QuickDialInfo info = new QuickDialInfo();

        info.rowId = CursorUtils.getLong(cursor, "_id");
        info.deletable = CursorUtils.getBoolean(cursor, "deletable");
        info.hidden = CursorUtils.getBoolean(cursor, "deleted");
        info.position = CursorUtils.getInt(cursor, "position");
        info.screen = CursorUtils.getString(cursor, "screen");
        info.source = CursorUtils.getInt(cursor, "source");
        info.url = CursorUtils.getString(cursor, "url");
        info.title = CursorUtils.getString(cursor, "title");
        info.quickDialId = CursorUtils.getInt(cursor, "quickdial_id");
        // parent_id is read as text, so NULL and empty both become -1. Any other value must parse
        // as a long, or Long.valueOf throws.
        String parentId = CursorUtils.getString(cursor, "parent_id");
        if (TextUtils.isEmpty(parentId)) {
            info.folderId = -1L;
        } else {
            info.folderId = Long.valueOf(parentId);
        }
        info.locked = CursorUtils.getBoolean(cursor, "is_folder");
        info.iconData = CursorUtils.getBlob(cursor, "icon");
        info.iconUrl = CursorUtils.getString(cursor, "icon_url");
        info.userModified = CursorUtils.getInt(cursor, "user_modified");
        info.language = CursorUtils.getString(cursor, "language");
        info.flag = CursorUtils.getInt(cursor, "flag");
        info.createTime = CursorUtils.getLong(cursor, "ct");
        info.platformType = CursorUtils.getInt(cursor, "pltc");
        info.mode = CursorUtils.getInt(cursor, "showing");
        info.supportFrom = CursorUtils.getInt(cursor, "s_f");
        info.supportSdk = CursorUtils.getInt(cursor, "s_d");

        return info;
    }

    /**
     * Maps every field except the row id to columns for insert. Title, URL and icon URL are
     * trimmed and then passed through UrlUtils.escapeQuotes; nulls stay null.
     */
    private static ContentValues toContentValues (QuickDialInfo info) {
        ContentValues values = new ContentValues();
        values.put("quickdial_id", info.quickDialId);
        values.put("title", UrlUtils.escapeQuotes(info.title != null ? info.title.trim() : null));
        values.put("url", UrlUtils.escapeQuotes(info.url != null ? info.url.trim() : null));
        values.put("icon_url", UrlUtils.escapeQuotes(info.iconUrl != null ? info.iconUrl.trim() : null));
        values.put("icon", info.iconData);
        values.put("source", info.source);
        values.put("position", info.position);
        values.put("deletable", info.deletable);
        values.put("deleted", info.hidden);
        values.put("screen", info.screen);
        values.put("language", info.language);
        values.put("flag", info.flag);
        values.put("is_folder", info.locked);
        values.put("parent_id", info.folderId);
        values.put("ct", info.createTime);
        values.put("pltc", info.platformType);
        values.put("showing", info.mode);
        values.put("user_modified", info.userModified);
        values.put("s_f", info.supportFrom);
        values.put("s_d", info.supportSdk);

        return values;
    }

    /**
     * Highest position among a folder's rows when parentId names a folder. With null, empty or
     * "-1", the selection is empty and the maximum spans every row in the table.
     */
    public static int getMaxPosition (String parentId) {
        int position = 0;

        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String selection = "";
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(parentId) && !"-1".equals(parentId)) {
            selection = "parent_id = ?";
            selectionArgs = new String[] { parentId };
        }
        Cursor cursor = db.query("mxquickdial",
                new String[] { "Max(position)" }, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            position = cursor.getInt(cursor.getColumnIndex("Max(position)"));
        }
        cursor.close();
        return position;
    }

    /**
     * 查询符合条件的记录数，只读方法
     */
    public static int countRows (String selection, String[] selectionArgs) {
        // Runs a Count(_id) with the given selection and arguments, and reads the single result
        // column by name.
        int count = 0;
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        Cursor cursor = db.query("mxquickdial",
                new String[] { "Count(_id)" }, selection, selectionArgs, null, null, null);

        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("Count(_id)"));
        }

        cursor.close();
        return count;
    }

    /**
     * Counts live children of the folder whose showing is 0. removeFromFolder calls this
     * showingCount.
     */
    public static int countUnshowingChildren (long parentId) {
        return countRows("showing = ? and deleted = ? and parent_id = ? ", new String[] {
                0 + "", 0 + "", "" + parentId
        });
    }

    /**
     * Counts live children whose showing is 1. removeFromFolder calls this showCount.
     */
    public static int countShowingChildren (long parentId) {
        return countRows("showing = ? and deleted = ? and parent_id = ? ", new String[] {
                1 + "", 0 + "", "" + parentId
        });
    }

    /**
     * True when at least one non-deleted row has exactly this URL. An empty or null URL returns
     * false, as does a query that throws.
     */
    public static boolean countUnshowingChildrenByUrl (String url) {
        if (!TextUtils.isEmpty(url)) {
            SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
            Cursor cursor = null;

            boolean isExisted = false;

            try {
                String selection = "url =? AND deleted = 0";
                cursor = db.query("mxquickdial",
                        DatabaseConstants.QUICK_DIAL_COLUMNS, selection, new String[] { url }, null,
                        null, null);
                isExisted = cursor.getCount() > 0;
                LogUtils.info(LOG_TAG,
                        "url: " + url + " count: " + cursor.getCount());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return isExisted;
        }

        return false;
    }

    /**
     * Applies each ContentValues to the row of the older quickdial table whose _id is the map key,
     * using the caller's database rather than the current one. There is no transaction here.
     */
    public synchronized static void updateAll (SQLiteDatabase db, HashMap<Integer, ContentValues> updateMap) {
        String whereClause;

        Iterator<Integer> iter = updateMap.keySet().iterator();
        int savedBookmarkId = 0;
        ContentValues saveValue;

        while (iter.hasNext()) {
            savedBookmarkId = iter.next();
            saveValue = updateMap.get(savedBookmarkId);
            whereClause = "_id = " + savedBookmarkId;
            db.update("quickdial", saveValue, whereClause, null);
        }
    }

    /**
     * Renumbers the older quickdial table's positions from 0 in _id order. Example: ids 3, 7 and 9
     * get positions 0, 1 and 2.
     */
    public synchronized static void resetPositions (final SQLiteDatabase db) {
        LogUtils.warn(LOG_TAG, "resetQuickDialPositon is working");
        HashMap<Integer, ContentValues> updateMap = new HashMap<Integer, ContentValues>();
        // Reads through the caller's database, and all updates are collected before any is
        // written.
        Cursor cursor = db.query("quickdial",
                DatabaseConstants.QUICK_DIAL_OLD_COLUMNS,
                null, null, null, null,
                "_id ASC");

        if (cursor.getCount() != 0) {
            int idIndexId = cursor.getColumnIndexOrThrow("_id");
            cursor.moveToFirst();
            int id = 0;
            ContentValues values;

            int position = 0;

            while (!cursor.isAfterLast()) {
                id = cursor.getInt(idIndexId);
                values = new ContentValues();
                values.put("position", position);
                updateMap.put(id, values);
                ++position;
                cursor.moveToNext();
            }
        }

        cursor.close();

        updateAll(db, updateMap);
    }

    public synchronized static void refreshIconUrls (final SQLiteDatabase db) {
        // The copy runs on a TaskManager task, so this method returns before any row is inserted.
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run () {
                // Reads the older table through the given database, but insertQuickDial writes to
                // the current database, so the two can differ.
                Cursor cursor = db.query("quickdial",
                        DatabaseConstants.QUICK_DIAL_OLD_COLUMNS,
                        null, null, null, null, null);

                while (cursor.moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    int source = cursor.getInt(cursor.getColumnIndex("source"));
                    String iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
                    int position = cursor.getInt(cursor.getColumnIndex("position"));

                    if (source == 1) {
                        String[] split = iconUrl.split("\\/");
                        // For source 1 rows, only the last path segment of the old icon URL is
                        // kept and placed under a fixed base address.
                        iconUrl = "http://cdn.browser.example/webapp/quickdail/" + split[split.length - 1];
                    }

                    // The position is carried over, but no icon bytes are copied, so these rows
                    // come back from queryWithoutIcon.
                    QuickDialInfo info =
                            QuickDialInfo.createQuickDial(title, url, iconUrl, null, position);
                    info.source = source;
                    info.flag = 0;
                    // Replacement is off, so a row whose URL already exists live in mxquickdial is
                    // skipped with -1.
                    QuickDialDbUtils.insertQuickDial(info, false);
                }

                cursor.close();
            }
        });
    }

}
