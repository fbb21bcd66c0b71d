/*
 * Moves notes and folders from the guest (default) database into the signed-in account's database.
 * importGuestNotes first exports pending anonymous bookmarks, then copies two fixed root trees in
 * order, walking each breadth first through the guest database. It then posts an ImportEvent
 * carrying 1 for success or 0 for failure. folderStatuses is shared across both trees and records,
 * for each folder seen, whether it already existed in the account and its attachmentCount;
 * together these decide whether a newly inserted child gets the setOfFlag mark.
 */
package com.mx.garralia.note.importer;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GuestNoteImporter {

    private final String logTag = "ImportGuestNote";

    /**
     * Per-folder state, looked up by child items through their parentId.
     */
    class FolderStatus {
        public String noteId;
        public boolean existing; // whether or not exists in current account
        public int status; // important if the folder exists
    }

    private final Map<String, FolderStatus> folderStatuses = new HashMap<String, FolderStatus>();
    /**
     * Collects the ids of notes and folders this instance actually inserted into the account
     * database.
     */
    private final Set<String> importedIds = new HashSet<String>();

    public boolean importGuestNotes() {
        LogUtils.warn(logTag, "begin startImportGuestNote");
        if (!BookmarkImportHelper.isAnonymousImported()) {
            BookmarkUpgrader upgrader = new BookmarkUpgrader();
            upgrader.startExport(BrowserDatabase.getInstance().getDefaultDatabase());
        }

        // The second tree is tried only if the first succeeded, so a missing first root leaves the
        // second tree untouched.
        boolean result = importNoteTree("00000001-0000-0000-0000-000000000000");
        if (result) {
            result = importNoteTree("00000002-0000-0000-0000-000000000000");
        }
        ImportEvent importEvent;
        if (result) {
            importEvent = new ImportEvent(AccountManager.getInstance().getUserId(), "infobox", 1);
        } else {
            importEvent = new ImportEvent(AccountManager.getInstance().getUserId(), "infobox", 0);
        }

        BusProvider.getInstance().post(importEvent);
        LogUtils.warn(logTag, "end startImportGuestNote:" + result);
        return result;
    }

    private boolean importNoteTree(String noteId) {
        SQLiteDatabase guestDb = BrowserDatabase.getInstance().getDefaultDatabase();
        SQLiteDatabase userDb = BrowserDatabase.getInstance().getCurrentDatabase();

        String currentAccount = AccountManager.getInstance().getUserId();

        List<String> idList = new LinkedList<String>();
        idList.add(noteId);

        boolean result = true;

        FolderStatus folderStatus = new FolderStatus();
        folderStatus.noteId = noteId;
        folderStatus.existing = true;

        // The root must already exist in the account database; its attachmentCount becomes the
        // status that decides flagging for its direct new children.
        Note folder = NoteDatabaseUtils.queryNoteById(userDb, noteId);
        if (null == folder) {
            // the root folder is missing in the current account
            result = false;
        } else {
            folderStatus.status = folder.attachmentCount;
            folderStatuses.put(noteId, folderStatus);

            // A failure ends both loops at once, leaving the remaining items unimported.
            while (result && idList.size() > 0) {
                List<Note> list = NoteDbHelper.getChildNotes(guestDb, idList.remove(0));
                // Children are visited from last to first. Each folder is queued before
                // importFolder runs, so the children of an existing folder are still visited.
                for (int i = list.size() - 1; i >= 0 && result; --i) {
                    Note item = list.get(i);
                    if (item.filterType == 1) {
                        // item is a note
                        result = importNote(guestDb, userDb, item, currentAccount);
                    } else if (item.filterType == 0) {
                        // item is a folder
                        idList.add(item.noteId);
                        result = importFolder(guestDb, userDb, item);
                    }
                }
            }

            if (result) {
                result = finalizeImport(guestDb, userDb);
            }
        }

        return result;
    }


    /**
     * An existing folder is only recorded. A new folder needs its parent's entry, which the
     * breadth-first order supplies once the parent has been handled.
     */
    private boolean importFolder(SQLiteDatabase beforeDb, SQLiteDatabase currentDb, Note item) {
        if (NoteDatabaseUtils.isNoteExist(currentDb, item.noteId)) {
            // new folder already exists, update its status in folderStatuses
            FolderStatus folderStatus = new FolderStatus();
            folderStatus.noteId = item.noteId;
            folderStatus.existing = true;

            Note folder = NoteDatabaseUtils.queryNoteById(currentDb, item.noteId);
            folderStatus.status = folder.attachmentCount;
            folderStatuses.put(item.noteId, folderStatus);

        } else {
            // new folder not exists in database
            FolderStatus folderStatus = folderStatuses.get(item.parentId);
            if (null == folderStatus) {
                // exception, parent folder not found
                LogUtils.warn(logTag, "importFolder: folderStatus:" + item.toString());
                return false;
            }

            item.status = 1;
            item.title = NoteDatabaseUtils.uniqueTitle(currentDb, item.title, item.parentId, item.noteId);
            item.updateTime = System.currentTimeMillis();
            item.noteNum = 0;
            if (!NoteDbHelper.saveNote(currentDb, item, true)) {
                // not insert to database
                LogUtils.warn(logTag, "importFolder: insert:" + item.toString());
                return false;
            }
            // inserted to current database
            FolderStatus newFolderStatus = new FolderStatus();
            newFolderStatus.noteId = item.noteId;
            // existing=false means children of this new folder are never flagged. For example, a
            // new folder F under an existing root with status 0 gets the flag, but notes inserted
            // into F do not, because F did not exist before.
            newFolderStatus.existing = false;
            newFolderStatus.status = item.attachmentCount;
            folderStatuses.put(item.noteId, newFolderStatus);

            if (folderStatus.existing && folderStatus.status == 0) {
                // if the parent existing folder is empty, mark it of new folder
                NoteDbHelper.setOfFlag(currentDb, item.noteId, true);
            }

            importedIds.add(item.noteId);
        }
        return true;
    }

    private boolean importNote(SQLiteDatabase beforeDb, SQLiteDatabase currentDb, Note item,
                               String currentAccount) {
        // Notes already in the account are left as they are and count as success.
        if (NoteDatabaseUtils.isNoteExist(currentDb, item.noteId)) {
            // new note already exists.
            return true;

        }
        // new note does not exist
        FolderStatus folderStatus = folderStatuses.get(item.parentId);
        if (null == folderStatus) {
            // exception, parent folder not found
            LogUtils.warn(logTag, "importNote: folderStatus:" + item.toString());
            return false;
        }

        item.status = 1;
        item.updateTime = System.currentTimeMillis();

        // add anonymous note cache to account
        String anonymousContent = NoteCacheManager.getInstance()
                .getAnonymousContent(item.noteId);
        if (!TextUtils.isEmpty(anonymousContent)) {
            NoteCacheManager.getInstance().saveContentBody(currentAccount,
                    anonymousContent, item.noteId);
            NoteResourceStore.getInstance().copyImagesInContent(item.noteId, anonymousContent,
                    AccountManager.getInstance().getUserId());
        }
        if (!NoteDbHelper.saveNote(currentDb, item, true)) {
            // not insert to database
            LogUtils.warn(logTag, "importNote: insert:" + item.toString());
            return false;
        }

        // inserted and update folder status
        if (folderStatus.existing && folderStatus.status == 0) {
            // if the parent existing folder is empty, mark it of new folder
            NoteDbHelper.setOfFlag(currentDb, item.noteId, true);
        }

        importedIds.add(item.noteId);

        return true;
    }

    private boolean finalizeImport(SQLiteDatabase noteBeforeDb,
                                   SQLiteDatabase noteCurrentDb) {
        // For each link in the guest database, the same id is looked up in the account. When
        // removeLinkedNote returns false, the note is inserted as a link with false instead. The
        // method returns true in every case.
        List<Note> links = LinkDbHelper.getLinks(noteBeforeDb);

        for (int i = 0; i < links.size(); ++i) {
            Note item = links.get(i);
            Note currentNote = NoteDatabaseUtils.queryNoteById(noteCurrentDb, item.noteId);
            if (!LinkDbHelper.removeLinkedNote(noteCurrentDb, currentNote)) {
                LinkDbHelper.insertNote(noteCurrentDb, currentNote, false);
            }
        }
        return true;
    }
}
