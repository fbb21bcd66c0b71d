/*
 * Persists note rows in the SQLite table "note" and reads them back. toContentValues and
 * cursorToNote map a Note to columns and back, and every insert, replace, query and cursor helper
 * goes through them. Ordering within a parent lives in the pos column: the min/max helpers find a
 * slot, shiftPos moves later siblings down, and nextPos combines the two. Tree-wide helpers walk
 * parent links in both directions: breadth-first queues over pid go downwards for counting,
 * collecting and renumbering, and a loop over parentId goes upwards until one of the three fixed
 * ids that initDefaultNotes inserts. Most methods that take a database fall back to
 * BrowserDatabase's current database when passed null.
 */
package com.mx.garralia.note.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.DatabaseConstants;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.importer.NoteImporter;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/*
 * 对笔记表操作的所有接口。
 */
public class NoteDatabaseUtils {
    /**
     * Tag used for the warning that shiftPos logs.
     */
    private static final String LOG_TAG = "NoteUtils";

    /**
     * 初始化默认文件
     */
    public static void initDefaultNotes(SQLiteDatabase db) {
        // A null argument falls back to the shared current database, as in most methods below.
        if(db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }

        // Each of the three fixed rows gets parent "-1", status 0 and level 1, and isRootId
        // recognises exactly these ids. A failed insert only makes insertNote return false, which
        // is ignored, so calling this again leaves existing rows in place when the insert is
        // rejected.
        Note root = Note.createFolder("00000001-0000-0000-0000-000000000000", "-1", "", 0);
        root.status = 0;
        root.level = 1;
        insertNote(db, root);

        Note linkRoot = Note.createFolder("00000003-0000-0000-0000-000000000000", "-1", "", 0);
        linkRoot.status = 0;
        linkRoot.level = 1;
        insertNote(db, linkRoot);

        Note trash = Note.createFolder("00000002-0000-0000-0000-000000000000", "-1", "", 0);
        trash.status = 0;
        trash.level = 1;
        insertNote(db, trash);
    }

    public static boolean replaceNote(SQLiteDatabase db, Note note) {
        if(db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }

        boolean success = false;
        try {
            // The row id returned by replace is not checked, so success is false only when an
            // SQLiteException is caught here.
            db.replace("note", null, toContentValues(note));
            success = true;
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Synchronized on the class, so concurrent inserts through this method run one at a time. db
     * is used without a null fallback and must be non-null; a null note returns false without
     * touching the database.
     */
    public static synchronized boolean insertNote(SQLiteDatabase db, Note note) {
        boolean success = false;
        if (note != null) {
            try {
                // Success requires a positive row id from insert, which reports a failed insert
                // with -1.
                if (db.insert("note", null, toContentValues(note)) > 0) {
                    success = true;
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * 转化为数据库存储对象
     * @param note 笔记
     * @return 数据库存储对象
     */
    public static ContentValues toContentValues(Note note) {
        // Field and column names differ: summary is stored in url and content in summary.
        // cursorToNote reads them back the same way, so the two mappings must change together.
        ContentValues values = new ContentValues();
        values.put("id", note.noteId);
        values.put("pid", note.parentId);
        values.put("lid", note.linkId);

        values.put("ot", note.attachmentCount);
        values.put("ft", note.filterType);
        values.put("et", note.entryType);
        values.put("title", note.title);
        values.put("url", note.summary);
        values.put("summary", note.content);
        values.put("tu", note.tags);
        values.put("fs", note.remindTime);
        values.put("ns", note.syncTime);
        values.put("fh", note.digest);
        // Times above 10^13 are divided by 1000, for example 20000000000000 becomes 20000000000.
        // The division is written back into the passed Note as well as into the values.
        if(note.createTime > 10000000000000L){
            note.createTime = note.createTime / 1000;
        }
        values.put("ct", note.createTime);
        if(note.updateTime > 10000000000000L){
            note.updateTime = note.updateTime / 1000;
        }
        values.put("ut", note.updateTime);
        values.put("lvt", note.localTime);
        values.put("cp", note.completeFlag);
        values.put("up", note.mergeFlag);

        values.put("pos", note.position);

        values.put("usn", note.orderIndex);

        values.put("status", note.status);
        values.put("mc", note.modifyCol);
        values.put("ctt", note.conflictType);
        values.put("ctsd", note.conflictSrcId);
        values.put("download", note.downloadFlag);
        values.put("num", note.noteNum);
        values.put("vt", note.visible);

        values.put("sm", note.extra);
        // Booleans are stored as 1 or 0; cursorToNote turns any value above 0 back into true.
        values.put("an", note.checked ? 1 : 0);

        values.put("df", note.level);
        values.put("of", note.encrypted ? 1 : 0);
        values.put("share", note.noteShare);

        return values;
    }

    /**
     * Copies a subset of the columns that toContentValues writes, leaving out id so the result can
     * serve as an update set. Times are copied without the division by 1000.
     */
    public static void fillContentValues(Note note, ContentValues values) {
        if(note != null) {
            if(values == null) {
                values = new ContentValues();
            }
            values.put("pid", note.parentId);
            values.put("lid", note.linkId);

            values.put("ot", note.attachmentCount);
            values.put("ft", note.filterType);
            values.put("et", note.entryType);
            values.put("title", note.title);
            values.put("url", note.summary);
            values.put("summary", note.content);
            values.put("tu", note.tags);
            values.put("fs", note.remindTime);
            values.put("ns", note.syncTime);
            values.put("fh", note.digest);

            values.put("ct", note.createTime);
            values.put("ut", note.updateTime);
            values.put("cp", note.completeFlag);
            values.put("up", note.mergeFlag);

            values.put("usn", note.orderIndex);

            values.put("status", note.status);
            values.put("share", note.noteShare);
        }
    }

    /**
     * 按ID更新笔记。
     *
     * @param id 笔记的ID。
     * @param values 要更新的列。
     * @return 有记录被更新返回真。
     */
    public static boolean updateNote(SQLiteDatabase db, String id, ContentValues values) {
        if(db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }

        String[] idArgs = new String[] { id };
        // update returns the number of matched rows, so true means at least one row with this id
        // existed.
        boolean isNoteExist = (db.update("note", values, "id = ? ", idArgs) > 0);
        if (isNoteExist) {
            return true;
        }
        return false;
    }

    /**
     * 检查指定的ID对应的笔记是否存在。
     *
     * @param db 数据库
     * @param id 主键ID。
     * @return 真：存在，假：不存在。
     */
    public static boolean isNoteExist(SQLiteDatabase db, String id) {
        boolean isNoteExist = false;

        // An empty or null id returns false without querying.
        if(!TextUtils.isEmpty(id)) {
            String[] whereArgs = new String[] { id };
            String whereClause = "id = ? ";

            if(db == null) {
                db = BrowserDatabase.getInstance().getCurrentDatabase();
            }

            Cursor cursor = db.query("note", DatabaseConstants.NOTE_COLUMNS,
                    whereClause, whereArgs, null, null, null);
            // Only the row count is used; the queried columns are read and discarded.
            int count = cursor.getCount();
            cursor.close();

            isNoteExist = count > 0;
        }

        return isNoteExist;
    }

    /**
     * 根据id得到文件
     * @param db 数据库
     * @param id 主键ID。
     * @return 笔记实例，不存在返回null。
     */
    public static Note queryNoteById(SQLiteDatabase db, String id) {
        Note note = null;
        // An empty or null id returns null without querying.
        if(!TextUtils.isEmpty(id)) {
            String whereClause = "id = ? ";
            String[] whereArgs = new String[] { id };
            note = queryFirstNote(db, whereClause, whereArgs);
        }
        return note;
    }

    /**
     * Returns the first row in the cursor's default order, or null when nothing matches. The
     * cursor is closed before returning.
     */
    private static Note queryFirstNote(SQLiteDatabase db, String selection, String[] selectionArgs) {
        if (db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }

        String[] columns = DatabaseConstants.NOTE_COLUMNS;
        Cursor cursor = db.query("note", columns,
                selection, selectionArgs, null, null, null);

        Note note = null;
        if (cursor.moveToNext()) {
            note = cursorToNote(cursor);
        }
        cursor.close();
        return note;
    }

    public static List<Note> queryNotesWithLimit(SQLiteDatabase db, String selection, String[] selectionArgs, String groupBy, String orderBy, int pos, int count) {
        String limit = null;
        // Builds an SQL LIMIT of the form offset,count. For example pos 20 and count 10 give
        // "20,10", which skips 20 rows and returns the next 10. A negative pos or a count of 0 or
        // less means no limit.
        if (pos >= 0 && count > 0) {
            limit = pos + "," + count;
        }
        // db has no null fallback here, so queryNotes and the helpers built on it need a non-null
        // database.
        Cursor cursor = db.query("note", DatabaseConstants.NOTE_COLUMNS,
                selection, selectionArgs, groupBy, null, orderBy, limit);
        List<Note> notes = new LinkedList<Note>();
        while (cursor.moveToNext()) {
            Note note = cursorToNote(cursor);
            notes.add(note);
        }
        cursor.close();
        return notes;
    }

    /**
     * 查询多个文件及文件夹。
     */
    public static List<Note> queryNotes(SQLiteDatabase db, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        // Passing -1 for both pos and count disables the LIMIT clause.
        return queryNotesWithLimit(db, selection, selectionArgs, groupBy, orderBy, -1, -1);
    }

    /**
     * Converts at most count rows from the cursor's current position, then closes the cursor,
     * which the caller gives up. A null cursor returns null, and a count of 0 or less returns an
     * empty list.
     */
    public static List<Note> cursorToNotesLimited(Cursor cursor, int count) {
        List<Note> result = null;
        if (cursor != null) {
            result = new LinkedList<Note>();
            // moveToNext is evaluated before the count test, so the cursor advances one row past
            // the last converted row.
            while (cursor.moveToNext() && count > 0) {
                Note note = cursorToNote(cursor);
                result.add(note);
                count--;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Converts every remaining row and closes the cursor; a null cursor gives null rather than an
     * empty list.
     */
    public static List<Note> cursorToNotes(Cursor cursor) {
        List<Note> result = null;
        if (cursor != null) {
            result = new LinkedList<Note>();
            while (cursor.moveToNext()) {
                Note note = cursorToNote(cursor);
                result.add(note);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 查询多个文件及文件夹，返回游标。
     */
    public static Cursor queryCursor(SQLiteDatabase db, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        // The caller owns the returned cursor and must close it.
        if (db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }
        Cursor cursor = db.query("note", DatabaseConstants.NOTE_COLUMNS,
                selection, selectionArgs, groupBy, null, orderBy);
        return cursor;
    }

    /**
     * Reads the cursor's current row without moving it. The cursor must contain every column named
     * here, so it should come from a query that uses DatabaseConstants.NOTE_COLUMNS.
     */
    public static Note cursorToNote(Cursor cursor) {

        Note note = new Note();
        note.noteId = cursor.getString(cursor.getColumnIndex("id"));
        note.parentId = cursor.getString(cursor.getColumnIndex("pid"));
        note.linkId = cursor.getString(cursor.getColumnIndex("lid"));
        note.attachmentCount = cursor.getInt(cursor.getColumnIndex("ot"));
        note.filterType = cursor.getInt(cursor.getColumnIndex("ft"));
        note.digest = cursor.getString(cursor.getColumnIndex("fh"));
        note.remindTime = cursor.getInt(cursor.getColumnIndex("fs"));
        note.syncTime = cursor.getInt(cursor.getColumnIndex("ns"));
        note.entryType = cursor.getInt(cursor.getColumnIndex("et"));
        note.title = cursor.getString(cursor.getColumnIndex("title"));
        note.summary = cursor.getString(cursor.getColumnIndex("url"));
        note.content = cursor.getString(cursor.getColumnIndex("summary"));
        note.tags = cursor.getString(cursor.getColumnIndex("tu"));
        note.createTime = cursor.getLong(cursor.getColumnIndex("ct"));
        // Applies the same division by 1000 as toContentValues to stored times above 10^13.
        if(note.createTime > 10000000000000L){
            note.createTime = note.createTime / 1000;
        }
        note.updateTime = cursor.getLong(cursor.getColumnIndex("ut"));
        if(note.updateTime > 10000000000000L){
            note.updateTime = note.updateTime / 1000;
        }
        note.localTime = cursor.getLong(cursor.getColumnIndex("lvt"));
        note.completeFlag = cursor.getInt(cursor.getColumnIndex("cp"));
        note.mergeFlag = cursor.getInt(cursor.getColumnIndex("up"));
        note.orderIndex = cursor.getInt(cursor.getColumnIndex("usn"));
        note.position = cursor.getInt(cursor.getColumnIndex("pos"));

        note.status = cursor.getInt(cursor.getColumnIndex("status"));
        note.modifyCol = cursor.getInt(cursor.getColumnIndex("mc"));
        note.conflictType = cursor.getInt(cursor.getColumnIndex("ctt"));
        note.conflictSrcId = cursor.getString(cursor.getColumnIndex("ctsd"));
        note.downloadFlag = cursor.getInt(cursor.getColumnIndex("download"));
        note.noteNum = cursor.getInt(cursor.getColumnIndex("num"));
        note.visible = cursor.getInt(cursor.getColumnIndex("vt"));

        note.extra = cursor.getInt(cursor.getColumnIndex("sm"));
        note.checked = cursor.getInt(cursor.getColumnIndex("an")) > 0;
        note.level = cursor.getInt(cursor.getColumnIndex("df"));

        note.encrypted =  cursor.getInt(cursor.getColumnIndex("of")) > 0;
        note.noteShare = cursor.getInt(cursor.getColumnIndex("share"));

        return note;
    }

    /* 读取指定子节点的最大的pos值。 */
    public static int getMaxPos(SQLiteDatabase db, String id) {
        // Selects max(pos) over the children of id. The loop keeps the last row's value, and -1
        // remains only if the cursor returns no row at all.
        int pos = -1;
        String selectColumn = String.format("max(%s)", "pos");
        String whereClause = "pid = ?";
        String[] selectionArgs = new String[] { id };

        if(db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }

        Cursor cursor = db.query("note",
                new String[] { selectColumn },
                whereClause, selectionArgs, null, null, null);

        while (cursor.moveToNext()) {
            // The aggregate column is looked up by its expression text, "max(pos)".
            pos =  cursor.getInt(cursor.getColumnIndex(selectColumn));
        }
        cursor.close();
        return pos;
    }

    /**
     * 读取父节点下ft为0的子项的最大pos值，没有时返回最小pos减1。
     * @param db 数据库
     * @param parentId 父节点的ID
     * @return pos值
     */
    public static int getMaxFilePos(SQLiteDatabase db, String parentId) {
        String[] projection= new String[]{"pos"};
        String whereClause = "pid = ? and ft = ?";
        String[] selectionArgs = new String[] { parentId, "0" };

        // Sorting pos descending puts the largest ft 0 position in the first row.
        Cursor cursor = db.query("note",
                projection,
                whereClause, selectionArgs, null, null, "pos DESC ");

        int pos = 0;
        if (cursor.moveToNext()) {
            pos =  cursor.getInt(0);
        } else {
            // With no ft 0 children, the result sits one below the smallest pos of any child. For
            // example, children at pos 3 and 4 give 2.
            pos = getMinPos(db, parentId) - 1;
        }
        cursor.close();
        return pos;
    }

    /**
     * Adds 1 to pos for every child of id whose pos is at least pos, which leaves that slot free.
     * For example, siblings at 0, 1 and 2 shifted at 1 become 0, 2 and 3. Always returns true.
     */
    public static boolean shiftPos(SQLiteDatabase db, String id, int pos) {

        String sql = String.format(Locale.ENGLISH, "update %s set pos = pos + 1 where pid = ? and pos >= ?",
                "note");

        LogUtils.warn(LOG_TAG, "dealAddPos");

        db.execSQL(sql, new Object[] { id, pos });

        return true;
    }

    /**
     * 设置下一个pos值为同级下的最小值/最大值加1，同时将从该pos起始至最后一个pos加1
     * shiftMode:0 头部移动，1 尾部移动
     */
    public static int nextPos(SQLiteDatabase db, String parentId, int shiftMode) {
        int position;
        // Mode 0 takes the smallest ft 0 position and pushes it and everything after it down one.
        // Any other mode takes the slot just after the largest ft 0 position. For example, ft 0
        // rows at 0 to 2 and other rows at 3 and 4 give 3, and the others move to 4 and 5. The
        // caller still has to write the returned pos into the new row.
        if (shiftMode == 0) {
            position = getMinFilePos(db, parentId);
            shiftPos(db, parentId, position);
        } else {
            position = getMaxFilePos(db, parentId) + 1;
            shiftPos(db, parentId, position);
        }
        return position;
    }

    /* 读取指定子节点的最小的pos值。 */
    public static int getMinPos(SQLiteDatabase db, String id) {
        // Unlike getMaxPos, the default here is 0 when the cursor returns no row.
        int pos = 0;
        String selectColumn = String.format("min(%s)", "pos");
        String whereClause = "pid = ?";
        String[] selectionArgs = new String[] { id };

        if(db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }

        Cursor cursor = db.query("note",
                new String[] { selectColumn },
                whereClause, selectionArgs, null, null, null);

        if (cursor.moveToNext()) {
            pos =  cursor.getInt(cursor.getColumnIndex(selectColumn));
        }
        cursor.close();
        return pos;
    }

    public static int getMinFilePos(SQLiteDatabase db, String id) {
        String[] projection= new String[]{"pos"};
        String whereClause = "pid = ? and ft = ?";
        String[] selectionArgs = new String[] { id, "0" };

        Cursor cursor = db.query("note",
                projection,
                whereClause, selectionArgs, null, null, "pos ASC ");

        int pos = 0;
        if (cursor.moveToNext()) {
            pos =  cursor.getInt(0);
        } else {
            // With no ft 0 children, returns one below the smallest pos of any child, mirroring
            // getMaxFilePos.
            pos = getMinPos(db, id) - 1;
        }
        cursor.close();
        return pos;
    }

    /**
     * 返回尚未同步的文件数。
     *
     * @return 未同步的文件数。
     */
    public static int countPendingNotes(SQLiteDatabase db) {
        int count;
        // count(*) always yields exactly one row, so moveToFirst and the read from the countId
        // column need no empty check.
        Cursor cursor = db.rawQuery(String.format(Locale.ENGLISH,
                        "select count(*) as %s from %s where %s != %s",
                        "countId", "note", "status", "0"),
                null);

        cursor.moveToFirst();
        count = cursor.getInt(cursor.getColumnIndex("countId"));
        cursor.close();
        return count;
    }

    /**
     * 删除笔记，文件类型的笔记同时删除本地文件和导入的文件。
     */
    public static boolean deleteNote(SQLiteDatabase db, Note note, String userId) {
        // note is dereferenced at once, so it must be non-null.
        boolean isDeleteTodo = false;

        String[] selectionArgs = new String[] { note.noteId };
        String whereClause = "id = ? ";

        if(db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }

        int t = db.delete("note", whereClause, selectionArgs);
        if (t > 0) {
            isDeleteTodo = true;
        }

        // File cleanup runs only after a row was actually deleted, and only for ft 1 rows whose et
        // is not 9. NoteCacheManager and NoteImporter are given both the note id and userId.
        if (isDeleteTodo && note.filterType == 1 && note.entryType != 9){
            //--delete note file
            NoteCacheManager.getInstance().deleteNoteFile(userId, note.noteId);

            //--delete imported file
            NoteImporter noteImporter = new NoteImporter();
            noteImporter.moveImportedNotes(note.noteId, userId);
        }
        return isDeleteTodo;
    }

    /**
     * When now is 1 the result is always 1; otherwise future is returned. For example, (1, 2)
     * gives 1 and (0, 2) gives 2.
     */
    public static int combineStatus(int now, int future) {
        if (now == 1) {
            if (future == 2) {
                return 1;
            } else {
                return now;
            }
        }
        return future;
    }

    public static boolean markModified(SQLiteDatabase db, String id, boolean includeFolder) {
        // Starts as true, so a missing note, or one skipped because includeFolder is false and ot
        // is 0, also reports success.
        boolean success = true;
        Note note = queryNoteById(db, id);
        if (note != null && ((includeFolder || note.attachmentCount != 0))) {
            String[] selectionArgs = new String[] { id };
            String whereClause = "id = ? ";

            ContentValues values = new ContentValues();
            // ut is written in raw milliseconds here, without the division applied in
            // toContentValues.
            values.put("ut", System.currentTimeMillis());
            values.put("up", 1);
            values.put("ot", 1);
            values.put("status", combineStatus(note.status, 2));

            // Sets bit 0 of mc and keeps any bits already set.
            note.modifyCol |= 1;
            values.put("mc",  note.modifyCol);

            if(db == null) {
                db = BrowserDatabase.getInstance().getCurrentDatabase();
            }
            int count = db.update("note", values, whereClause, selectionArgs);
            success = (count > 0);
        }

        return success;
    }

    public static boolean isRootId(String id) {
        // Compares against the three fixed ids inserted by initDefaultNotes; an empty or null id
        // is never a root.
        if(!TextUtils.isEmpty(id)) {
            if(id.equals("00000001-0000-0000-0000-000000000000")){
                return true;
            }

            if(id.equals("00000002-0000-0000-0000-000000000000")){
                return true;
            }

            if(id.equals("00000003-0000-0000-0000-000000000000")){
                return true;
            }
        }
        return false;
    }
    
    /**
     * 读取ft为0且为指定状态的多个条目。
     *
     * @param status
     *            状态。
     *
     * @return 列表。
     */
    public static List<Note> queryFilesByStatus(SQLiteDatabase db, int status) {
        String selection = "ft = ? and status = ? ";
        String[] selectionArgs = new String[] { "0", status+"" };
        String orderBy = "ut ASC";
        // Status 1 rows are ordered by ct and all other statuses by ut, both oldest first.
        if (status == 1) {
            orderBy = "ct ASC";
        }

        return queryNotes(db, selection, selectionArgs, null, orderBy);
    }

    public static List<Note> queryPendingFiles(SQLiteDatabase db, int status) {
        // Selects ft 1 rows with the given status and excludes et 9 and ctt 4. Ordering follows
        // the same rule as queryFilesByStatus.
        String selection = "ft = ? and status = ? and et != ? and ctt!= ?";
        String[] selectionArgs = new String[] { "1", status+"",
                "9", "4" };

        String orderBy = "ut ASC";
        if (status == 1) {
            orderBy = "ct ASC";
        }
        return queryNotes(db, selection, selectionArgs, null, orderBy);
    }

    public static List<Note> queryDeletedNotes(SQLiteDatabase db, int status) {
        // Matches et 9 rows with the given status, regardless of ft.
        String selection = "status = ? and et = ?";
        String[] selectionArgs = new String[] { status+"",
                "9" };

        String orderBy = "ut ASC";

        return NoteDatabaseUtils.queryNotes(db, selection, selectionArgs, null, orderBy);
    }

    /**
     * 找到文件夹下第一个ft为0的子项
     */
    public static Note queryFirstFileOf(SQLiteDatabase db, String id) {
        // Scans the rows from NoteDbHelper.queryChildren in that cursor's order and returns the
        // first with ft 0. note is reset after each miss, so null is returned when none matches.
        Cursor cursor = NoteDbHelper.queryChildren(db, id);
        Note note = null;
        while (cursor.moveToNext()) {
            note = cursorToNote(cursor);
            if (note.filterType == 0) {
                break;
            }
            note = null;
        }
        cursor.close();
        return note;
    }

    /**
     * 递归统计子文件夹数(不包括已删除的)。
     *
     * @param id
     *            文件夹的id。
     * @return 子文件夹数。
     */
    static public int countSubFolders(SQLiteDatabase db, String id) {
        int count = 0;

        // Breadth-first walk over ft 0 children that do not have status 3, counting every one at
        // every depth, but not id itself. For example, A holding B and C, with B holding D, gives
        // 3.
        List<String> folderIds = new LinkedList<String>();
        folderIds.add(id);
        while (!folderIds.isEmpty()) {
            String folderId = (folderIds.remove(0));
            Cursor c = queryCursor(db, "pid = ? and status != ? and ft = ?",
                    new String[] { folderId, "3", "0"}, null, null);
            while (c.moveToNext()) {
                String tmp = c.getString(c.getColumnIndex("id"));
                folderIds.add(tmp);
                count++;
            }
            c.close();
        }
        return count;
    }

    /**
     * 更新上级文件夹的笔记数
     */
    public static boolean updateAncestorCounts(SQLiteDatabase db, String id, boolean isAdd, int amount) {
        Note folder;
        // Walks upwards from id itself and stops at a fixed root id or a missing row, so the
        // roots' num is never changed. For example, adding 2 at F with parent G under a root adds
        // 2 to F and to G. Always returns true.
        while(!NoteDatabaseUtils.isRootId(id)) {
            folder = queryNoteById(db, id);
            if(folder == null) {
                break;
            }

            if(isAdd) {
                folder.noteNum += amount;
            } else {
                folder.noteNum -= amount;
            }

            setNum(db, folder.noteId, folder.noteNum);

            id = folder.parentId;
        }

        return true;
    }

    public static boolean setNum(SQLiteDatabase db, String id, int count) {
        String[] selectionArgs = new String[] { id };
        String whereClause = "id = ? ";
        ContentValues values = new ContentValues();
        values.put("num", count);
        int c;

        if(db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }

        c = db.update("note", values, whereClause, selectionArgs);
        // Returns true even when no row matched, because update reports 0 rather than a negative
        // number.
        return c >= 0;
    }

    /**
     * 递归获取文件夹下的文件数（不包括文件夹）
     */
    static public int countFilesRecursive(SQLiteDatabase db, String id) {
        int count = 0;
        List<String> folderIds = new LinkedList<String>();
        folderIds.add(id);
        while (!folderIds.isEmpty()) {
            String folderId = (folderIds.remove(0));
            // Rows with status 3 are skipped along with everything below them. ft 0 children are
            // queued for the walk, ft 1 children are counted, and other ft values are ignored.
            Cursor c = queryCursor(db, "pid = ? and status != ?",
                    new String[] { folderId, "3" }, null, null);

            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndex("ft"));
                if (type == 0) {
                    String tmp = c.getString(c.getColumnIndex("id"));
                    folderIds.add(tmp);
                } else if(type == 1) {
                    count++;
                }
            }
            c.close();
        }
        return count;
    }

    /**
     * 逐级更新上级目录的笔记总数
     */
    static public int propagateCounts(SQLiteDatabase db, String id) {
        // First pass: a breadth-first walk records each ft 0 folder's direct count of ft 1
        // children. Because the map keeps insertion order, the keys are in breadth-first order,
        // and parentId remembers each folder's parent.
        Map<String, Integer> folderIds = new LinkedHashMap<String, Integer>();
        Map<String, String> parentId = new HashMap<String, String>();
        List<String> queue = new LinkedList<String>();
        queue.add(id);
        while (!queue.isEmpty()) {
            String folderId = (queue.remove(0));
            Cursor c = queryCursor(db, "pid = ? and status != ?",
                    new String[] { folderId, "3" }, null, null);
            int count = 0;
            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndex("ft"));
                if (type == 0) {
                    String n = c.getString(c.getColumnIndex("id"));
                    queue.add(n);
                    parentId.put(n, folderId);
                } else if(type == 1) {
                    count++;
                }
            }

            folderIds.put(folderId, count);
            c.close();
        }

        // Second pass: iterating from the end means every descendant has already been handled and
        // added in before its ancestor's total is written. For example, R holding file x and
        // folder S holding y and z writes 2 for S, raises R to 3, then writes 3 for R.
        List keyList = new ArrayList(folderIds.keySet());
        ListIterator listIterator = keyList.listIterator(folderIds.size());

        while (listIterator.hasPrevious()) {
            String folderId = (String) listIterator.previous();
            int count = folderIds.get(folderId);
            setNum(db, folderId, count);
            String tmp = parentId.get(folderId);

            // id itself has no recorded parent, so its total is written but not passed further up.
            // Always returns 0.
            if(tmp == null) {
                continue;
            }

            int preCount = folderIds.get(tmp);
            folderIds.put(tmp, preCount + count);
        }

        return 0;
    }

    public static List<Note> queryDescendants(SQLiteDatabase db, String id, boolean includeDelete) {
        List<Note> descendantIds = new LinkedList<Note>();
        List<String> queue = new LinkedList<String>();
        queue.add(id);
        String[] selectionArgs;
        String whereClause;
        if (includeDelete) {
            // selectionArgs is reused for every query, and slot 0 is overwritten with the next
            // queued parent id. Only ft 0 descendants are collected, and when includeDelete is
            // false status 3 rows and their subtrees are left out.
            selectionArgs = new String[] { id, "0" };
            whereClause = "pid = ? and ft =  ?";
        } else {
            selectionArgs = new String[] { id, "0", "3" };
            whereClause = "pid = ? and ft =  ? and status != ? ";
        }

        while (!queue.isEmpty()) {
            selectionArgs[0] = queue.remove(0);

            Cursor c = queryCursor(db, whereClause, selectionArgs, null, null);

            while (c.moveToNext()) {
                Note note = cursorToNote(c);
                String pid = note.noteId;
                queue.add(pid);
                // The duplicate check goes through List.contains, so it depends on Note's equals;
                // the id is queued whether or not the note was added.
                if (!descendantIds.contains(note)) {
                    descendantIds.add(note);
                }
            }
            c.close();
        }

        return descendantIds;
    }
    /**
     * 指定的id是否在parentId下的title不重复
     *
     * @return 是,返回false
     */
    public static boolean hasDuplicateTitle(SQLiteDatabase db, String title, String parentId, String id) {
        // Returns true when an ft 0 row under parentId has this title and its id differs from id,
        // which must be non-null.
        String duplicatedTitleId = findIdByTitle(db, title, parentId);
        if (!TextUtils.isEmpty(duplicatedTitleId) && !id.equals(duplicatedTitleId)) {
            return true;
        }
        return false;
    }

    /**
     * Finds ft 0 rows under parentId with exactly this title. When several match, the id from the
     * last row is returned; the result is empty when none match.
     */
    public static String findIdByTitle(SQLiteDatabase db, String title, String parentId) {
        String[] selectionArgs = new String[] { title, "0", parentId };
        String whereClause = "title = ? and ft = ? and pid =?";
        Cursor cursor = queryCursor(db, whereClause, selectionArgs, null, null);
        String duplicatedTitleId = "";
        while (cursor.moveToNext()) {
            duplicatedTitleId = cursor.getString(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return duplicatedTitleId;
    }

    /**
     * 指定的id是否在parentId下找到一个不存在的新title，通过增加后缀的方式
     */
    public static String uniqueTitle(SQLiteDatabase db, String title, String parentId, String id) {
        String duplicatedTitleId = findIdByTitle(db, title, parentId);
        // Nothing changes when the title is free or is held by id itself. Otherwise suffixes "(n)"
        // are tried from 1 upwards: if "Work" and "Work(1)" are taken, "Work(2)" is returned. The
        // database is not modified.
        if (!TextUtils.isEmpty(duplicatedTitleId) && !duplicatedTitleId.equals(id)) {
            int next = 0;
            String newTitle;
            do {
                next++;
                newTitle = String.format("%s(%d)", title, next);
            } while (!TextUtils.isEmpty(findIdByTitle(db, newTitle, parentId)));
            return newTitle;
        }
        return title;
    }

    /**
     * 指定的id是否在parentId下存在重复的title，如果存在就重命名
     */
    public static void renameDuplicate(SQLiteDatabase db, String title, String parentId, String id) {
        String duplicatedTitleId = findIdByTitle(db, title, parentId);
        // Finds a free suffixed title in the same way as uniqueTitle. That title then goes to the
        // other row holding the title, so the title stays available for id.
        if (!TextUtils.isEmpty(duplicatedTitleId)  && !duplicatedTitleId.equals(id)) {
            int next = 0;
            String newTitle;
            do {
                next++;
                newTitle = String.format("%s(%d)", title, next);
            } while (!TextUtils.isEmpty(findIdByTitle(db, newTitle, parentId)));
            Note duplicatedTitleNote = queryNoteById(db, duplicatedTitleId);

            if (duplicatedTitleNote != null) {
                duplicatedTitleNote.title = newTitle;
                ContentValues values = new ContentValues();
                values.put("title", newTitle);
                values.put("up", 1);
                // The renamed row gets up set to 1 and a status merged through combineStatus, the
                // same as markModified does.
                values.put("status", combineStatus(duplicatedTitleNote.status, 2));
                updateNote(db, duplicatedTitleNote.noteId, values);
            }
        }
    }

    public static boolean hasEnoughRecentFiles() {
        boolean isEnough = false;
        List<String> selectionArgv = new ArrayList<>();
        selectionArgv.add("3");
        selectionArgv.add("0");
        String[]  selectionArgs = selectionArgv.toArray(new String[selectionArgv.size()]);

        String whereClause = "status != ?  and ft = ? ";

        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

        // Scans ft 0 rows whose status is not 3, newest ut first, and stops once four qualifying
        // rows have been seen.
        Cursor c = db.query("note", DatabaseConstants.NOTE_COLUMNS, whereClause, selectionArgs,
                null, null, "ut DESC");

        int recentCount = 0;

        while (c.moveToNext() && recentCount < 4) {
            // 排除回收站中的条目和固定的根目录
            String id = c.getString(c.getColumnIndex("id"));
            String parent = c.getString(c.getColumnIndex("pid"));
            // Rows that TrashDbHelper reports as in the trash, either by their own id or by their
            // parent, and the fixed root rows are not counted.
            if (TrashDbHelper.isInTrash(id) || TrashDbHelper.isInTrash(parent) || isRootId(id)) {
                continue;
            }
            recentCount++;
        }
        c.close();
        if (recentCount == 4) {
            isEnough = true;
        }

        return isEnough;
    }

    public static void markAllAsNotified(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("an", 1);
        // Sets an to 1 on every row of the table, with no filter.
        db.update("note", values, null, null);
    }

    public static void deleteAllNotes(SQLiteDatabase db) {
        if(db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }

        // Removes every row, including the three fixed rows from initDefaultNotes.
        db.execSQL("delete from note");
    }

    public static List<Note> queryChildrenByType(SQLiteDatabase db, String id, int filterType) {
        String selection = "pid = ? and ft = ?";
        // Returns only direct children of id with the given ft, in the default query order.
        String[] selectionArgs = new String[] { id, "" + filterType };
        return queryNotes(db, selection, selectionArgs, null, null);
    }

    // 清除of标记
    public static boolean clearOfFlags(SQLiteDatabase db) {
        if (db == null) {
            db = BrowserDatabase.getInstance().getCurrentDatabase();
        }
        int rowsUpdated = 0;
        ContentValues values = new ContentValues();
        // Sets of to 0 on every row; returns true only if at least one row exists.
        values.put("of", 0);
        rowsUpdated = db.update("note", values, null, null);
        return (rowsUpdated > 0);
    }

    public static List<Note> queryOfFlagged(SQLiteDatabase db) {
        List<Note> notes;
        // Selects rows with of set to 1 and excludes statuses 1 and 3.
        String whereClause = "of = ? and status != ? and status != ? ";
        String[] selectionArgs = new String[]{
                "1", "1", "3"
        };

        notes = queryNotes(db, whereClause, selectionArgs, null, null);
        return notes;
    }

    /**
     * Reset note's position according to its order in database.
     */
    @Deprecated
    public static void resetPositions(SQLiteDatabase db){
        String id = "00000001-0000-0000-0000-000000000000";

        // Renumbers pos breadth-first from the first fixed root, and does nothing when that row is
        // missing.
        Note note = NoteDatabaseUtils.queryNoteById(db, id);
        if (note == null) {
            return;
        }

        ContentValues values;
        Cursor cursor;
        List<String> folders = new ArrayList<>();
        folders.add(id);
        while (folders.size() > 0) {
            // get all children notes and folders under this path.
            cursor = NoteDbHelper.queryChildrenSortedByType(db, folders.remove(0));

            if (cursor == null) {
                continue;
            }

            // Each parent's children get pos 0, 1, 2 and so on, in the order returned by
            // NoteDbHelper.queryChildrenSortedByType, and ft 0 children are queued to be
            // renumbered in turn.
            int i = 0;
            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndex("id"));
                // record the folder's id.
                if (cursor.getInt(cursor.getColumnIndex("ft")) == 0) {
                    folders.add(id);
                }

                // update note's position according its orders in database.
                values = new ContentValues();
                values.put("pos", i);
                updateNote(db, id, values);
                i++;
            }

            cursor.close();
        }
    }

    public static boolean hasFileWithUrl(String url) {
        int cnt = 0;
        List<String> args = new ArrayList<>();
        args.add("1");
        // String concatenation turns a null url into the text "null" rather than a null argument.
        args.add("" + url);

        String[] selectionArgs = args.toArray(new String[args.size()]);
        String selection = "et = ? and url = ?";

        List<Note> notesList = queryNotes(BrowserDatabase.getInstance().getCurrentDatabase(),
                selection, selectionArgs, null, null);

        // Only et 1 rows whose url column equals url are checked; the first one whose parent
        // TrashDbHelper does not report as in the trash makes the result true.
        for (Note note : notesList ) {
            if (note != null && !TrashDbHelper.isInTrash(note.parentId)) {
                cnt ++;
                break;
            }
        }

        return cnt > 0;
    }
}
