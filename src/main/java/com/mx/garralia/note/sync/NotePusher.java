/*
 * Pushes locally changed notes, their content and their embedded images to the server, retrying
 * failed requests. pushNewData first runs collectPushNotes, which sorts pending rows from the note
 * database into two lists: queuedNotes and syncedNotes. pushNoteList then sends each queued note
 * as metadata, or as folder content. Only if every queued note succeeds does pushNoteContentList
 * run over syncedNotes, uploading images through pushNoteAttachments and pushImage before the note
 * body through pushNoteContent. Each upload path records its last result and the server version on
 * the shared NoteSync task, and a version that skips ahead stops the run.
 */
package com.mx.garralia.note.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.database.ResourceDbHelper;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.importer.NoteImageDownloader;
import com.mx.garralia.note.utils.FolderContentManager;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * One instance serves one push run: the lists are filled once by collectPushNotes and never
 * cleared, so a second pushNewData call on the same instance would append duplicates.
 */
public class NotePusher {
    private final String logTag = "NotePushData";

    /**
     * Notes sent by pushNoteList, in the order collectPushNotes appends them.
     */
    private List<Note> queuedNotes = new LinkedList<Note>();

    /**
     * Notes whose body goes through the attachment and block-upload path in pushNoteContentList.
     */
    private List<Note> syncedNotes = new LinkedList<Note>();

    /**
     * The result of queryDeletedNotes(database, 1); after mergeNewNotes it is also the lookup
     * table pushParentMeta searches by linkId.
     */
    private List<Note> newNotes = new ArrayList<Note>();

    private NoteSync syncTask = null;

    private SQLiteDatabase database = null;

    private String accountKey = null;

    public NotePusher(NoteSync syncTask, SQLiteDatabase database,
            String accountId) {
        this.syncTask = syncTask;
        this.database = database;
        accountKey = accountId;
    }

    /**
     * Returns true whenever the task was not cancelled after collection, even if some pushes
     * failed; the per-request outcome is left on syncTask.setSyncResult instead.
     */
    public boolean pushNewData() {
        boolean bPushNewData = false;
        LogUtils.warn(logTag, "pushNewDataToServer");
        collectPushNotes();
        if (syncTask == null || !syncTask.isCancelled()) {
            // Both flags are cleared before pushing so that only this run's results (code -1 and
            // code 20 responses) can set them again.
            NoteUtils.setNoteTrafficExtra(false);
            NoteUtils.setTotalSpaceOverLimit(false);
            // syncedNotes are pushed only if every queued note succeeded, because pushNoteList
            // stops and returns false at the first failure.
            if (pushNoteList(queuedNotes)) {
                pushNoteContentList(syncedNotes);
            }
            bPushNewData = true;
        }
        return bPushNewData;
    }

    /**
     * Append order matters because pushNoteList sends notes in list order: status 1, then status 2
     * files, then pending status 2 and 1 rows (split by classifyNotes), then pending and plain
     * status 3 rows, then queryDeletedNotes(3), and finally the merged newNotes.
     */
    private boolean collectPushNotes() {
        LogUtils.warn(this.logTag, "getPushNoteList");
        List<Note> noteFiles = NoteDatabaseUtils.queryFilesByStatus(
                database, 1);
        queuedNotes.addAll(noteFiles);
        noteFiles = NoteDatabaseUtils.queryFilesByStatus(database,
                2);
        queuedNotes.addAll(noteFiles);
        noteFiles = NoteDatabaseUtils.queryPendingFiles(database,
                2);
        // Pending rows are split rather than queued directly, because some of them need their
        // content uploaded and not only their metadata.
        classifyNotes(noteFiles);
        noteFiles = NoteDatabaseUtils.queryPendingFiles(database,
                1);
        classifyNotes(noteFiles);
        noteFiles = NoteDatabaseUtils.queryPendingFiles(database,
                3);
        queuedNotes.addAll(noteFiles);
        noteFiles = NoteDatabaseUtils.queryFilesByStatus(database,
                3);
        queuedNotes.addAll(noteFiles);
        noteFiles = NoteDatabaseUtils.queryDeletedNotes(database,
                3);
        queuedNotes.addAll(noteFiles); 
        // This assignment replaces the initial empty list, so newNotes holds only the query's
        // rows.
        newNotes = NoteDatabaseUtils.queryDeletedNotes(database,
                1);
        mergeNewNotes();
        return true;
    }

    /**
     * A status 1 note first has its cache metadata updated, then goes to syncedNotes only if
     * remindTime is positive. Other notes go there only when bit 0 of modifyCol is set and
     * refreshContentMeta returns true. Every other note is queued for a metadata-only push.
     */
    private void classifyNotes(List<Note> list) {
        for (Note note : list) {
            if (note.status == 1) {
                NoteCacheManager.getInstance().updateContentMeta(accountKey,
                        note);
                if (note.remindTime > 0L) {
                    syncedNotes.add(note);
                } else {
                    queuedNotes.add(note);
                }
            } else if ((note.modifyCol & 1) > 0) {
                if (NoteCacheManager.getInstance().refreshContentMeta(
                		accountKey, note, true)) {
                    syncedNotes.add(note);
                } else {
                    queuedNotes.add(note);
                }
            } else {
                queuedNotes.add(note);
            }
        }
    }

    /**
     * Drops every new note whose id matches a status 1 note already in syncedNotes, so that note
     * is not also queued; the rest are appended to the end of queuedNotes.
     */
    private void mergeNewNotes() {
        ListIterator<Note> iterator = newNotes.listIterator();
        while (iterator.hasNext()) {
            Note note = iterator.next();
            if (containsPushedNote(note.noteId)) {
                iterator.remove();
            }
        }
        queuedNotes.addAll(newNotes);
    }

    /**
     * Matches only syncedNotes entries that still have status 1; entries with another status are
     * ignored.
     */
    private boolean containsPushedNote(String noteId) {
        for (Note note : syncedNotes) {
            if (note.status == 1 && note.noteId.equals(noteId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search by noteId; returns null when no entry matches, which pushParentMeta treats as
     * nothing to push.
     */
    private Note findNewNote(String noteId) {
        for (Note note: newNotes) {
            if (note.noteId.equals(noteId))
                return note;
        }
        return null;
    }

    /**
     * Stops at the first failed note or on cancellation. A cancel returns true unless an earlier
     * note had failed, because result is only cleared by a failure.
     */
    private boolean pushNoteList(List<Note> list) {
        boolean result = true;
        if (list == null || list.size() != 0) { 
            for (Note note : list) {
                if (syncTask != null && syncTask.isCancelled())
                    break;
                boolean success;
                // A filterType 0 note whose folder content syncFolderContent accepts is sent
                // through the full content upload; every other note sends only metadata.
                if (note.filterType == 0 && FolderContentManager.getInstance()
                        .syncFolderContent(database, accountKey, note)) {
                    success = pushNoteContent(note);
                } else {
                    success = pushMeta(note);
                }
                if (!success) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sends status 1, 2 or 3 through createMeta, modifyMeta or deleteMeta and loops until success
     * or four counted attempts. Counted retries sleep attempts × 10 s, which adds 10, 20 and 30 s
     * before the fourth try. Branches that use continue jump straight to the while test and skip
     * that sleep.
     */
    private boolean pushMeta(Note note) {
        LogUtils.warn(logTag, "pushMeta:" + note.toString());
        int attempts = 0; 
        boolean success;
        boolean retry;
        NoteResult syncResult = null;
        do {
            success = false;
            retry = false;
            if (note.status == 1) {
                syncResult = NoteSyncHelper.createMeta(note, syncTask);
            } else if (note.status == 2) {
                syncResult = NoteSyncHelper.modifyMeta(note, syncTask);
            } else if (note.status == 3) {
                syncResult = NoteSyncHelper.deleteMeta(note, syncTask);
            }
            // A null response means no answer, so it is counted and retried at once; a status
            // outside 1–3 also leaves syncResult null and ends up here.
            if (syncResult == null) {
                attempts++;
                retry = true;
                continue;
            } else if (syncResult.isSuccess()
                    || (note.status == 3 && syncResult
                            .getResult() == 15)) {
                // A delete that gets code 15 is treated like success, so the local row is still
                // removed by markNoteStatus.
                success = true;
                markNoteStatus(syncResult.getState(), note);
                // The server version may advance by at most one per request: with a local version
                // of 10, a state of 11 is accepted and stored, but a state of 13 marks the result
                // interrupted. isCancelled then reports it as cancelled, and the loop stops
                // without updating the local version.
                if (syncResult.getState() > 0) {
                    if (syncResult.getState() > syncTask.getLocalVersion() + 1) {
                        syncResult.setInterrupted(true);
                        break;
                    }
                    syncTask.setLocalVersion(syncResult.getState());
                }
            } else if (syncResult.getResult() == 8) {
                // On code 8 a status 1 note is retried as a status 2 modify, taking orderIndex
                // from the returned state, and no attempt is counted. For other statuses, retry
                // stays false and the loop ends without success.
                if (note.status == 1) {
                    note.status = 2;
                    note.orderIndex = syncResult.getState();
                    retry = true;
                    continue;
                }
            } else if (syncResult.getResult() == 20) {
                // Code 20 raises the space-limit flag and is retried as a counted attempt.
                NoteUtils.setTotalSpaceOverLimit(true);
                attempts++;
                retry = true;
                continue;
            } else if (syncResult.getResult() == 4) {
                // On code 4 the server copy is fetched and merged with copyNoteFields before a
                // counted retry. If that fetch fails, the push is reported as successful without
                // any status being written locally.
                SyncNoteResult noteResult = NoteSyncHelper.fetchMeta(syncTask,
                        note);
                if (noteResult != null && noteResult.isSuccess()) {
                   Note syncedNote = noteResult.getNote();
                   copyNoteFields(syncedNote, note);
                   attempts++;
                   retry = true;
                   continue;
                } else {
                    success = true;
                } 
            } else if (syncResult.isCancelled()) {
                // Reached for results flagged as interrupted; code 4 is handled by the branch
                // above before this check runs.
                break;
            } else {
                if (syncResult.isFailed()) {
                    attempts++;
                    retry = true;
                }
            }
            // The sleep is skipped once attempts passes 3, because the while test will end the
            // loop anyway.
            if (retry && attempts <= 3)
                try {
                    Thread.sleep(attempts * 10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
        } while (attempts <= 3 && retry);
        // Whatever response arrived last, including null, becomes the task's result for the
        // caller.
        syncTask.setSyncResult(syncResult);
        return success;
    }

    /**
     * Notes with conflictType 5 are skipped. The body is pushed only after pushNoteAttachments
     * succeeds. The return value is the outcome of the last pushNoteContent call, or false if the
     * task is cancelled.
     */
    public boolean pushNoteContentList(List<Note> list) {
        boolean success = true;
        LogUtils.warn(logTag, "pushNoteContentList");
        if (list == null || list.size() != 0) {
            for (Note note : list) {
            	if (note.conflictType == 5)
            		continue;
                if (syncTask != null && syncTask.isCancelled()) {
                    success = false;
                    break;
                }
                if (pushNoteAttachments(note)) {
                    success = pushNoteContent(note);
                }
            }
        }
        return success;
    }

    /**
     * Upload sequence per attempt: read the body bytes, requestPreUpload, uploadBlocks (skipped
     * for code 7), then endUpload. A successful end writes the sync info and server version
     * locally. Afterwards pushParentMeta decides the final return whenever the last recorded
     * result reports success.
     */
    public boolean pushNoteContent(Note note) {
        boolean success = false;
        LogUtils.warn(logTag, "pushNoteContent:" + note.toString());
        int uploadAttempts = 0;
        boolean retry;
        NoteResult syncResult = null;
        do {
            retry = false;
            success = false;
            byte[] bytes;
            // The body is read again on every attempt, from the folder store for filterType 0 and
            // from the note cache otherwise.
            if (note.filterType == 0) {
                bytes = FolderContentManager.getInstance().readContentBytes(
                        accountKey, note.noteId);
            } else {
                bytes = NoteCacheManager.getInstance().getContentBytes(
                		accountKey, note.noteId);
            }
            SyncBlock preUpload = NoteSyncHelper.requestPreUpload(note,
                    syncTask);
            LogUtils.warn(logTag, "preUpload:" + preUpload);
            // Retries through continue go straight to the loop test, so they happen without the
            // sleep at the bottom of the loop.
            if (preUpload == null) {
                uploadAttempts++;
                retry = true;
                continue;
            }
            syncResult = preUpload;
            // A code 8 response turns a status 1 note into a status 2 note and retries without
            // counting an attempt, the same way pushMeta handles it.
            if (preUpload.getResult() == 8) {
                if (note.status == 1) {
                    note.status = 2;
                    note.orderIndex = preUpload.getState();
                    retry = true;
                    continue;
                }
            } else if (preUpload.getResult() == -1) {
               // Code -1 and code 20 stop the upload at once and only raise a flag that the UI can
               // read; they are not retried.
               NoteUtils.setNoteTrafficExtra(true);
               break;
            } else if (preUpload.getResult() == 20) {
                NoteUtils.setTotalSpaceOverLimit(true);
                break;
            } else if (preUpload.getResult() == 4) {
                // The same fetch-and-merge recovery as in pushMeta, but if the fetch fails the
                // upload ends and returns false.
                SyncNoteResult noteResult = NoteSyncHelper.fetchMeta(syncTask,
                        note);
                if (noteResult != null && noteResult.isSuccess()) {
                    Note syncedNote = noteResult.getNote();
                    copyNoteFields(syncedNote, note);
                    uploadAttempts++;
                    retry = true;
                    continue;
                } else {
                	syncResult = preUpload;
                    break;
                }
            } else if (!preUpload.isSuccess()) {
                uploadAttempts ++;
                retry = true;
                continue;
            }
            // result 7: content already on the server, skip the block upload
            if (preUpload.getResult() != 7) {
                // Block-upload failures keep the failed (or null) response as syncResult, so it is
                // reported if attempts run out.
                SyncBlock nextUpload = NoteSyncHelper.uploadBlocks(preUpload, syncTask,
                        bytes);
                LogUtils.warn(logTag, "uploadResult:" + nextUpload);
                if (nextUpload == null || nextUpload.isFailed()) {
                    uploadAttempts ++;
                    syncResult = nextUpload;
                    retry = true;
                    continue;
                }
            }

            // endUpload gets the pre-upload response, which carries the upload session to close.
            preUpload = NoteSyncHelper.endUpload(preUpload, syncTask);
            LogUtils
                    .warn(logTag, "endResult:" + preUpload);
            if (preUpload == null) {
                uploadAttempts ++;
                retry = true;
                continue;
            }
            
            syncResult = preUpload;
            // The version-gap check works as in pushMeta, except that success stays false here
            // when the gap causes the break.
            if (preUpload.isSuccess()) {
                markNoteStatus(preUpload.getState(), note);
                if (preUpload.getState() > syncTask.getLocalVersion() + 1) {
                    preUpload.setInterrupted(true);
                    break;
                }
                syncTask.setLocalVersion(preUpload.getState());
                success = true;
                break;
            } else if (preUpload.getResult() == 8) {
                if (note.status == 1) {
                    note.status = 2;
                    note.orderIndex = preUpload.getState();
                    uploadAttempts++;
                    retry = true;
                    continue;
                }
            } else if (preUpload.isCancelled()) {
                break;
            } else {
                if (preUpload.isFailed()) {
                    uploadAttempts++;
                    retry = true;
                }
            }
            
            if (retry && uploadAttempts <= 3) { 
                try {
                    Thread.sleep(uploadAttempts * 10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } while (uploadAttempts <= 3 && retry);
        syncTask.setSyncResult(syncResult);
        // Whenever the last result reports success, the parent meta push decides the return, so
        // the parent is sent only after its child's body is stored.
        if (syncResult != null && syncResult.isSuccess()) {
            success = pushParentMeta(note);
        }
        return success;
    }

    /**
     * Returns true when the note has no linkId or the linked note is not in newNotes.
     */
    private boolean pushParentMeta(Note note) {
        boolean result = true;
        if (!TextUtils.isEmpty(note.linkId)) {
            Note newNote = findNewNote(note.linkId);
            if (newNote != null) {
                result = pushMeta(newNote);
            }
        }
        return result;
    }

	/**
	 * Returns true at once for a body with no image URLs, clearing note.tags. If
	 * NoteImageDownloader reports the note as available, it returns false without uploading
	 * anything. Otherwise each local image without a server URL is uploaded. Remote images that
	 * have not been downloaded make the method return false and queue the note for download.
	 */
	public boolean pushNoteAttachments(Note note) {
        boolean success = false;
        LogUtils.info(logTag, "begin pushNoteAttachment:" + note.toString());
        if (syncTask == null || !syncTask.isCancelled()) {
            String content = NoteCacheManager.getInstance().getContentText(
            		accountKey, note.noteId);
            List<String> imageList = NoteResourceStore.getInstance()
                    .extractImageUrls(content);
            if (imageList.size() == 0) {
                note.tags = "";
                success = true;
            } else if (!NoteImageDownloader.getInstance().isNoteAvailable(note.noteId)) {
	            // hasRemoteImage records any http image not yet downloaded; allUploaded becomes
	            // false for those and for any failed upload.
	            boolean allUploaded = true;
	            boolean hasRemoteImage = false;
	            for (int i = 0; i < imageList.size(); i++) {
	                if (syncTask != null && syncTask.isCancelled()) {
	                    break;
	                }
	                String sUrl = imageList.get(i);
	                LogUtils.warn(logTag, "pushNoteAttachment:" + sUrl);
	                String resourceId = NoteResourceStore
	                        .getInstance().getResourceId(sUrl);
	                // remote url
	                if (sUrl.indexOf("http") == 0
	                        && TextUtils.isEmpty(resourceId)) {
	                    // A remote URL whose resource row exists with downloadState 2 needs no
	                    // action; a missing row or any other state leaves the note incomplete.
	                    ResourceDbHelper.ResourceEntry entry = ResourceDbHelper
	                            .findBySourceUrl(sUrl);
	                    if (entry == null) {
	                        hasRemoteImage = true;
	                        allUploaded = false;
	                    } else if(entry.downloadState != 2) {
	                        hasRemoteImage = true;
	                        allUploaded = false;
	                    } else {
	                    	continue;
	                    }
	                } 
	                
	                // Only local images with a resource id and no stored server URL are uploaded.
	                // http URLs never reach pushImage, even when they also have a resource id.
	                if (!TextUtils.isEmpty(resourceId)
	                        && sUrl.indexOf("http") != 0
	                        && TextUtils.isEmpty(ResourceDbHelper
	                                .getServerUrl(resourceId))) {
	                    ResourceDbHelper.ResourceEntry entry = ResourceDbHelper
	                            .findByLocalUrl(sUrl);
	                    // A missing row is created first, so pushImage always gets an entry looked
	                    // up by the local URL.
	                    if (entry == null) {
	                        ResourceDbHelper
	                                .addResource(sUrl, resourceId);
	                        entry = ResourceDbHelper
	                                .findByLocalUrl(sUrl);
	                    }
	                    
	                    // On success the server URL that pushImage stored on the entry is also
	                    // written to the row's "mu" column.
	                    if (pushImage(entry, note.noteId)) {
	                        ContentValues values = new ContentValues();
	                        values.put("mu",
	                                entry.serverUrl);
	                        ResourceDbHelper.updateResource(entry.rowId,
	                                values);
	                    } else {
	                        allUploaded = false;
	                    }
	                }
	            }
	            
	            // The content is reloaded and saved after resolveLocalImages so the uploaded body
	            // reflects the uploaded images. This happens even if some uploads failed.
	            content = NoteCacheManager.getInstance().getContentText(
	            		accountKey, note.noteId);
	            String finalContent = NoteCacheManager.getInstance()
	                    .resolveLocalImages(content);
	            NoteCacheManager.getInstance().saveContentBody(
	            		accountKey, finalContent, note.noteId);
	            // A pending remote image takes priority: the note is queued for download, and its
	            // tags and metadata are left unchanged.
	            if (hasRemoteImage) {
	            	note.setUserId(accountKey);
	            	NoteImageDownloader.getInstance().enqueueNote(note);
	            } else if (allUploaded) {
                    LogUtils.warn(logTag, "Note push pushNoteAttachment success");

                    // The first thumbnail of the final body becomes the note's tags and is saved
                    // through updateContentMeta.
                    note.tags = NoteResourceStore
                            .getInstance().getFirstThumbnail(finalContent);
                    NoteCacheManager.getInstance().updateContentMeta(
                    		accountKey, note);
                }
	            // Breaking out of the loop on cancellation leaves allUploaded as it was, so a
	            // cancel part-way through can still return true.
	            success = allUploaded;
            }
        }
        return success;
    }

    /**
     * Uploads one image through preUpload, uploadBlocks and finishUpload, with the same 10/20/30 s
     * back-off as the note paths. On success the returned file id is saved as the entry's
     * serverUrl. If the task is already cancelled it returns false without touching syncTask.
     */
    public boolean pushImage(ResourceDbHelper.ResourceEntry entry, String noteId) {
        boolean success = false;
        if (syncTask == null || !syncTask.isCancelled()) {
            LogUtils.warn(logTag, "pushImage:" + entry.toString());
            int uploadAttempts = 0; 
            boolean retry;
            UploadResult syncResult = null;
            do {
                retry = false;
                UploadResult preUpload = ResourceSyncHelper
                        .requestPreUpload(entry, syncTask, noteId);
                LogUtils.warn(logTag,
                        "preUpload:" + preUpload);
                // A null pre-upload response ends the upload without a retry.
                if (preUpload == null) {
                    syncResult = preUpload;
                    break;
                }
                syncResult = preUpload;
                // Code -1 and code 20 set the traffic flag or the space flag and stop, as in
                // pushNoteContent.
                if (preUpload.getResult() == -1) {
                    NoteUtils.setNoteTrafficExtra(true);
                    break;
                } else if (preUpload.getResult() == 20) {
                    NoteUtils.setTotalSpaceOverLimit(true);
                    break;
                }

                if (!preUpload.isSuccess()) {
                    uploadAttempts++;
                    retry = true;
                    continue;
                } else if (preUpload.getResult() != 7) {
                    // The bytes come from the stored image file for the resource id of the entry's
                    // local path, and are sent base64 encoded. Code 7 counts as success in
                    // UploadResult and skips this block upload.
                    String localUrl = entry.localPath;
                    String resourceId = NoteResourceStore
                            .getInstance().getResourceId(
                                    localUrl);
                    String imagePath = NoteResourceStore
                            .getInstance().getImagePath(resourceId);
                    File attachment = new File(imagePath);
                    if (attachment.exists()) {
                        UploadResult nextResult = ResourceSyncHelper.uploadBlocks(
                                preUpload, syncTask, CryptoUtils.base64Encode(FileUtils
                                        .readBytes(attachment)));
                        LogUtils.warn(logTag,
                                "uploadResult:" + nextResult);
                        if (nextResult == null || nextResult.isFailed()) {
                            uploadAttempts++;
                            syncResult = nextResult;
                            retry = true;
                            continue;
                        }
                    } else {
                        // A missing image file ends the upload as failed, with no retry.
                        syncResult = preUpload;
                        break;
                    }
                }
                
                // finishUpload gets the pre-upload response, which carries the upload session to
                // close.
                preUpload = ResourceSyncHelper.finishUpload(preUpload, syncTask);
                LogUtils
                        .warn(logTag, "endResult:" + preUpload);
                // UploadResult.isFailed is true for any non-zero code, so only a finish result of
                // code 0 gets past this check.
                if (preUpload == null || preUpload.isFailed()) {
                    uploadAttempts++;
                    syncResult = preUpload;
                    retry = true;
                    continue;
                }
                syncResult = preUpload;
                // The file id is saved with saveResource here; pushNoteAttachments then also
                // writes it to the "mu" column.
                if (preUpload.isSuccess()) {
                    entry.serverUrl = preUpload.getFileId();
                    ResourceDbHelper.saveResource(entry);
                    success = true;
                    break;
                } else if (preUpload.isCancelled()) {
                    break;
                } else {
                    if (preUpload.isFailed()) {
                        uploadAttempts++;
                        retry = true;
                    }
                }
                if (retry && uploadAttempts <= 3) {
                    try {
                        Thread.sleep(uploadAttempts * 10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

            } while (uploadAttempts <= 3 && retry);
            syncTask.setSyncResult(syncResult);
        }
        return success;

    }

    /**
     * Status 1 and 2 rows get the new server version written through updateSyncInfo; status 3 rows
     * are deleted locally. Returns false only when that update fails.
     */
    private boolean markNoteStatus(int version, Note file) {
        boolean result = true;
        if (file.status == 1 || file.status == 2) {
            if (!NoteDbHelper.updateSyncInfo(database, file, version)) {
                result = false;
            }
        } else if (file.status == 3) {
            NoteDatabaseUtils.deleteNote(database,
                    file, accountKey);
        }
        return result;
    }

    /**
     * orderIndex is always taken from the server copy; the title is copied only when the server's
     * updateTime is strictly newer.
     */
    private void copyNoteFields(Note source, Note destination) {
        if (source.updateTime > destination.updateTime) {
        	destination.title = source.title;
        	destination.orderIndex = source.orderIndex;
        } else {
        	destination.orderIndex = source.orderIndex;
        }
    }
}
