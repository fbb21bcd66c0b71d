/*
 * Keeps a per-user stack of folder ids in shared preferences so the notes screen can reopen the
 * last nested folder, and checks whether the saved top folder still exists outside the trash.
 * saveFolderDepthStack flattens the stack into a comma-joined string under a key made of a fixed
 * prefix plus the user id. loadFolderDepthStack and the private loadFolderStack parse that string
 * back into a stack, and clearLastFolderDepth blanks it. hasInvalidLastFolder and
 * canRestoreLastFolder read the stack for the current account and query the current database. When
 * the top is invalid, canRestoreLastFolder also sets a boolean flag whose key is built from the
 * current database object.
 */
package com.mx.garralia.note.utils;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.Stack;

public class FolderDepthStore {
    private static final String GAP_TOKEN = ",";

    /**
     * The stack is drained by serializeStack, so the caller's stack is empty after this call.
     */
    public static void saveFolderDepthStack(Stack<String> stack, String userId) {
        String content = serializeStack(stack);
        String history_key = "note_last_multi_layer_folder_depth" + userId;

        SharedPrefUtils.putString(ApplicationHolder.getApplicationContext(), history_key, content);
    }

    /**
     * A missing or blank entry gives null. Otherwise the first id written becomes the top of the
     * returned stack.
     */
    public static Stack<String> loadFolderDepthStack(String userId) {
        String history_key = "note_last_multi_layer_folder_depth" + userId;
        SharedPreferences sp = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext());
        String content = sp.getString(history_key, "");
        if (!TextUtils.isEmpty(content)) {
            return parseStack(content);
        }
        return null;
    }

    public static boolean hasInvalidLastFolder() {
        String userId = AccountManager.getInstance().getUserId();
        Stack<String> lastFolderDepth = loadFolderStack("note_last_multi_layer_folder_depth",
                userId);
        return isStackTopInvalid(lastFolderDepth);
    }

    /**
     * A null or empty stack counts as valid (false), so having no saved history never triggers the
     * invalid path.
     */
    private static boolean isStackTopInvalid(Stack<String> stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String topId = stack.peek();
        //The history folder page may not exist or is in the recycle bin
        return !NoteDatabaseUtils.isNoteExist(db, topId) || TrashDbHelper.isInTrash(topId);
    }

    /**
     * Returns true only when a saved stack exists and its top note is in the database and not in
     * the trash. The existence check repeats the one inside isStackTopInvalid, so an invalid top
     * can never yield true.
     */
    public static boolean canRestoreLastFolder() {
        String userId = AccountManager.getInstance().getUserId();
        Stack<String> lastFolderDepth = loadFolderStack("note_last_multi_layer_folder_depth",
                userId);
        boolean topInValid = isStackTopInvalid(lastFolderDepth);
        if (topInValid) {
            //The saved top folder no longer exists or is in the trash, so the record is required again
            setFirstEnterRecordRequired(true);
        }
        return (lastFolderDepth != null && !lastFolderDepth.isEmpty())
                && NoteDatabaseUtils.isNoteExist(BrowserDatabase.getInstance().getCurrentDatabase(),
                lastFolderDepth.peek()) && !topInValid;
    }

    public static void clearLastFolderDepth(String userId) {
        String history_key = "note_last_multi_layer_folder_depth" + userId;
        SharedPrefUtils.putString(ApplicationHolder.getApplicationContext(), history_key, "");
    }

    public static boolean isFirstEnterRecordRequired() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // The key appends the current database object's string form, so the flag is kept
        // separately for each such value. It reads as true until something is written.
        String history_key = "note_first_enter_fragment_require_depth_record" + db;
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(history_key, true);
    }

    public static void setFirstEnterRecordRequired(boolean require) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        String history_key = "note_first_enter_fragment_require_depth_record" + db;
        SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(), history_key, require);

    }

    /**
     * Same key scheme as loadFolderDepthStack, but the prefix is passed in. A blank entry yields
     * null through parseStack.
     */
    private static Stack<String> loadFolderStack(String aKey, String aUserId) {
        String key = aKey + aUserId;
        SharedPreferences sp = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext());
        String content = sp.getString(key, "");
        return parseStack(content);
    }

    /**
     * Pops from top to bottom and puts a comma after each id. For example, bottom "a" and top "b"
     * give "b,a,". A null or empty stack gives "".
     */
    static String serializeStack(Stack<String> stack) {
        String content = "";
        if (stack != null && stack.size() > 0) {
            StringBuilder sb = new StringBuilder();
            String id;
            while (!stack.empty()) {
                id = stack.pop();
                sb.append(id).append(GAP_TOKEN);
            }
            content = sb.toString();
        }
        return content;
    }

    /**
     * String.split drops trailing empty strings, so "b,a," splits into ["b","a"]. Pushing from
     * last to first restores "b" as the top, reversing serializeStack. A lone "," splits into zero
     * elements, so the length check returns null.
     */
    static Stack<String> parseStack(String content) {
        Stack<String> lastFolderDepth = null;
        if (!TextUtils.isEmpty(content)) {
            String[] ids = content.split(GAP_TOKEN);
            if (ids.length > 0) {
                lastFolderDepth = new Stack<>();
                int length = ids.length;
                for (int i = length - 1; i >= 0; i--) {
                    lastFolderDepth.push(ids[i]);
                }
            }
        }
        return lastFolderDepth;
    }
}
