/*
 * Picks the collector that saves a Note, based on its entry type, and stores and restores the
 * folder last used for collecting. A collector writes the last-folder id to shared preferences
 * whenever it accepts a parent folder. Reading it back checks the id against the current database
 * and the trash.
 */
package com.mx.garralia.note.collect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.collect.impl.CollectAbstract;
import com.mx.garralia.note.collect.impl.CollectImageImpl;
import com.mx.garralia.note.collect.impl.CollectReadModeImpl;
import com.mx.garralia.note.collect.impl.CollectWebShotImpl;
import com.mx.garralia.note.collect.impl.CollectWebsiteImpl;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

public class CollectHelper {

    //静默保存数据库操作类集中处理
    public static CollectAbstract createCollector(Note note) {
        // Entry types 2 and 3 share the read-mode collector. Any type other than 1, 2, 3, 5 or 6
        // yields null, so callers must check before calling execute.
        CollectAbstract collect = null;

        if (note.entryType == 1) {
            collect = new CollectWebsiteImpl(note);
        } else if (note.entryType == 2 || note.entryType == 3) {
            collect = new CollectReadModeImpl(note);
        } else if (note.entryType == 5) {
            collect = new CollectWebShotImpl(note);
        } else if (note.entryType == 6) {
            collect = new CollectImageImpl(note);
        }
        return collect;
    }

    public static void saveLastParentId(String id) {
        SharedPrefUtils.putString(ApplicationHolder.getApplicationContext(), "note_last_parent_id", id);
    }

    //异常的parentId 放到根目录
    public static String getLastParentId(Context context) {
        String parentId = SharedPrefUtils.getPreferences(context).getString("note_last_parent_id", null);
        if (TextUtils.isEmpty(parentId))
            return "";

        // This uses the current database, not one set on a collector, to validate the stored id.
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();
        Note openItem = NoteDatabaseUtils.queryNoteById(database, parentId);
        // A stored id whose note was deleted or moved to trash falls back to the root value
        // instead of pointing at a missing folder.
        if (openItem == null || TrashDbHelper.isInTrash(openItem.noteId))
            return "";

        return openItem.noteId;
    }


}
