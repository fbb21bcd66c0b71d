/*
 * Manages per-user note files under the app files directory: content bodies, "temp_" copies, a
 * serialized current-note file, and a shared anonymous directory. All path helpers go through
 * getNoteDir, which creates the user's directory on demand. The metadata methods hash content
 * files with MD5 and write the byte length, the upper-case digest and a size that includes image S
 * tags into Note fields. syncTempFiles reconciles leftover temp files with the saved current note:
 * it deletes temp files that do not match the note, and syncNote inserts or merges the matching
 * one into the database through applyTempContent. NoteResourceStore supplies image URL parsing and
 * thumbnails.
 */
package com.mx.garralia.note.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.ResourceDbHelper;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.sync.NotePullData;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteCacheManager {
    private static final String LOG_TAG = "NoteContentManager";
    private static NoteCacheManager instance = null;
    private final String noteSuffix = "_note";
    private final String tempPrefix = "temp_";
    private final String currentNoteSuffix = "current_note";

    private NoteCacheManager() {

    }

    public static NoteCacheManager getInstance() {
        if (instance == null) {
            instance = new NoteCacheManager();
        }
        return instance;
    }

    /**
     * Builds "<files dir>/<userId>_note" and creates it if it is absent, so every path helper that
     * calls this has that side effect.
     */
    public String getNoteDir(String aUserId) {
        String dir = AppEnvironment.getInstance().getFilesDirPath() + File.separator
                + aUserId + noteSuffix;
        if (!FileUtils.exists(dir)) {
            FileUtils.makeDirs(dir);
        }
        return dir;
    }

    public String getNoteFilePath(String aUserId, String aNoteId) {
        return getNoteDir(aUserId) + File.separator + aNoteId;
    }

    /**
     * For example, note "n1" maps to "temp_n1". syncTempFiles recovers the id by removing this
     * prefix and selects temp files by it.
     */
    public String getTempFilePath(String aUserId, String aNoteId) {
        return getNoteDir(aUserId) + File.separator + tempPrefix + aNoteId;
    }

    public String getCurrentNoteFilePath(String aUserId) {
        return getNoteDir(aUserId) + File.separator + currentNoteSuffix;
    }

    /**
     * Reads from the shared "anonymous_note" directory rather than a per-user one. A null read
     * gives "", and the bytes are decoded with the platform default charset.
     */
    public String getAnonymousContent(String aNoteId) {
        String dir = AppEnvironment.getInstance().getFilesDirPath() + File.separator
                + "anonymous_note";
        if (!FileUtils.exists(dir)) {
            FileUtils.makeDirs(dir);
        }
        String path = dir + File.separator + aNoteId;
        LogUtils.info(LOG_TAG, "getContentBody:" + path);
        byte[] bytes = FileUtils.readBytes(path);
        return bytes != null ? new String(bytes) : "";
    }

    public boolean saveAnonymousContent(String aNoteId, String aContent) {
        // An empty note id returns true without writing anything.
        if (TextUtils.isEmpty(aNoteId)) {
            return true;
        }
        if (aContent == null) {
            aContent = "";
        }
        boolean result = false;
        String dir = AppEnvironment.getInstance().getFilesDirPath() + File.separator
                + "anonymous_note";
        if (!FileUtils.exists(dir)) {
            FileUtils.makeDirs(dir);
        }
        String path = dir + File.separator + aNoteId;
        LogUtils.warn(LOG_TAG, "saveAnonymousContent:" + path);
        result = FileUtils.writeBytes(aContent.getBytes(), path);
        return result;
    }

    public String getTempContent(String aUserId, String aNoteId) {
        String path = getTempFilePath(aUserId, aNoteId);
        LogUtils.info(LOG_TAG, "getTempContentBody:" + path);
        byte[] bytes = FileUtils.readBytes(path);
        return bytes != null ? new String(bytes) : "";
    }

    public String getContentText(String aUserId, String aNoteId) {
        byte[] bytes = getContentBytes(aUserId, aNoteId);
        return bytes != null ? new String(bytes) : "";
    }

    public byte[] getContentBytes(String aUserId, String aNoteId) {
        String path = getNoteFilePath(aUserId, aNoteId);
        LogUtils.info(LOG_TAG, "getContentBody:" + path);
        return FileUtils.readBytes(path);
    }

    /**
     * Zero when the note file does not exist. Otherwise it returns the character count of the
     * decoded text plus the image sizes added by getResourceSize.
     */
    public long getContentLength(String aUserId, String aNoteId) {
        String path = getNoteFilePath(aUserId, aNoteId);
        File file = new File(path);
        if (!file.exists()) {
            return 0;
        }
        String content = getContentText(aUserId, aNoteId);
        return getResourceSize(content);
    }

    /**
     * Counts characters, not bytes, then adds the S tag of each image URL that contains MXRES
     * after its first character. For example, 50 characters plus one image carrying "-S_2048-"
     * give 2098. An image with no S tag adds -1, since extractIntTagValue returns -1 when the tag
     * is absent.
     */
    public long getResourceSize(String aContent) {
        long length = 0;
        if (TextUtils.isEmpty(aContent)) {
            return length;
        }
        length = aContent.length();
        List<String> images = NoteResourceStore.getInstance().extractImageUrls(aContent);
        for (String url : images) {
            if (TextUtils.isEmpty(url)) {
                continue;
            } else {
                if (url.indexOf("MXRES") > 0) {
                    long size = NoteResourceStore.getInstance().extractIntTagValue(url, "S");
                    length += size;
                } else {
                    continue;
                }
            }
        }

        return length;
    }

    /**
     * Reads the object written by saveCurrentNote with Java deserialization. A missing file raises
     * FileNotFoundException, which is caught here, so the result is null. syncTempFiles uses null
     * to discard every temp file.
     */
    public Note getCurrentNote(String aUserId) {
        Note currentNote = null;
        try (FileInputStream fis = new FileInputStream(getCurrentNoteFilePath(aUserId));
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            currentNote = (Note) ois.readObject();
            LogUtils.info(LOG_TAG, "getCurrentNote:" + currentNote.toString());
            ois.close();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return currentNote;
    }

    public boolean saveContentBody(String aUserId, String aContent, String aNoteId) {
        if (aContent == null) {
            aContent = "";
        }
        String path = getNoteFilePath(aUserId, aNoteId);
        LogUtils.info(LOG_TAG, "saveContentBody:" + path + " content:" + aContent);
        boolean result = FileUtils.writeBytes(aContent.getBytes(), path);
        return result;
    }

    public boolean saveTempContentBody(String aUserId, String aContent, String aNoteId) {
        if (aContent == null) {
            aContent = "";
        }
        String path = getTempFilePath(aUserId, aNoteId);
        boolean result = FileUtils.writeBytes(aContent.getBytes(), path);
        return result;
    }

    /**
     * ObjectOutputStream needs Note to be Serializable. If writing fails, the IOException is
     * caught and false is returned.
     */
    public boolean saveCurrentNote(String aUserId, Note aNote) {
        LogUtils.info(LOG_TAG, "saveCurrentNote:" + aNote.toString());
        boolean result = false;
        try (FileOutputStream fos = new FileOutputStream(getCurrentNoteFilePath(aUserId));
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(aNote);
            oos.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean deleteNoteFile(String aUserId, String aNoteId) {
        String path = getNoteFilePath(aUserId, aNoteId);
        LogUtils.info(LOG_TAG, "deleteNoteFile:" + path);
        boolean result = FileUtils.delete(path);
        return result;
    }

    public boolean deleteTempNoteFile(String aUserId, String aNoteId) {
        String path = getTempFilePath(aUserId, aNoteId);
        LogUtils.info(LOG_TAG, "deleteTempNoteFile:" + path);
        boolean result = FileUtils.delete(path);
        return result;
    }

    public boolean deleteCurrentNote(String aUserId) {
        String path = getCurrentNoteFilePath(aUserId);
        boolean result = FileUtils.delete(path);
        return result;
    }

    public boolean noteFileExists(String aUserId, String aNoteId) {
        String path = getNoteFilePath(aUserId, aNoteId);
        LogUtils.info(LOG_TAG, "getContentBody:" + path);
        return FileUtils.exists(path);
    }

    // A note without a digest counts as valid; otherwise its content file has to exist
    public boolean isLocalContentValid(SQLiteDatabase aDb, String aUserId, String aNoteId) {
        Note note = NoteDatabaseUtils.queryNoteById(aDb, aNoteId);
        if (note == null || NoteUtils.isEmptyHash(note.digest)) {
            return true;
        } else {
            return noteFileExists(aUserId, aNoteId);
        }
    }

    /**
     * remindTime holds the file's byte length, syncTime holds getContentLength and digest holds
     * the upper-case MD5. An empty file clears these only when status is not 1 and a digest is
     * set, and it never reports a change. A non-empty file counts as changed when status is not 2
     * or the digests differ. Fields are written only when aRefresh is true, and a missing file
     * returns false.
     */
    public boolean refreshContentMeta(String aUserId, Note aNote, boolean aRefresh) {
        boolean changed = false;
        String path = getNoteFilePath(aUserId, aNote.noteId);
        File file = new File(path);
        if (file.exists()) {
            long length = file.length();
            if (length == 0) {
                if (aNote.status != 1 && !aNote.digest.equals("")) {
                    if (aRefresh) {
                        aNote.digest = "";
                        aNote.remindTime = 0;
                        aNote.syncTime = 0;
                    }
                }
            } else {
                String digest = CryptoUtils.md5File(new File(path)).toUpperCase();
                if (digest == null || aNote.status != 2 || !aNote.digest.equals(digest)) {
                    if (aRefresh) {
                        aNote.remindTime = length;
                        aNote.digest = digest;
                        aNote.syncTime = getContentLength(aUserId, aNote.noteId);
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Gives 1 when the source note has a local file and its digest differs from the target's, and
     * 0 otherwise.
     */
    public int diffContentState(String aUserId, Note aSourceNote, Note aTargetNote) {
        int contentState = 0;
        if (noteFileExists(aUserId, aSourceNote.noteId) && !aSourceNote.digest.equals(aTargetNote.digest)) {
            contentState = 1;
        }
        return contentState;
    }

    /**
     * Uses the same field mapping as refreshContentMeta but without change detection. A
     * zero-length file clears the digest, and a missing file leaves the note untouched.
     */
    public void updateContentMeta(String aUserId, Note aNote) {
        String path = getNoteFilePath(aUserId, aNote.noteId);
        File file = new File(path);
        if (file.exists()) {
            aNote.remindTime = file.length();
            aNote.syncTime = getContentLength(aUserId, aNote.noteId);
            if (aNote.remindTime != 0) {
                aNote.digest = CryptoUtils.md5File(new File(path)).toUpperCase();
            } else {
                aNote.digest = "";
            }
        }
    }

    /**
     * True when exactly one digest counts as an empty hash, or when the first is non-empty and
     * differs from the second. For example, "A" against "A" is false and "A" against "B" is true.
     */
    public boolean isContentDifferent(String aDigest1, String aDigest2) {
        return (NoteUtils.isEmptyHash(aDigest1) && !NoteUtils.isEmptyHash(aDigest2))
                || (!NoteUtils.isEmptyHash(aDigest1) && NoteUtils.isEmptyHash(aDigest2))
                || (!TextUtils.isEmpty(aDigest1) && !aDigest1.equals(aDigest2));
    }

    /**
     * With no temp file it returns false and touches nothing. Otherwise the temp body replaces the
     * note file, or an empty temp body deletes the note file and blanks summary and "tu". The
     * change flag also turns true when bit 1 of modifyCol is set.
     */
    private boolean applyTempContent(SQLiteDatabase aDb, String aUserId,
                                     Note aContentNote, String aNoteId, ContentValues aValues, String aDigest1) {

        boolean changed = false;
        File tmpFile = new File(getTempFilePath(aUserId, aNoteId));
        if (!tmpFile.exists()) {
            return changed;
        }
        String tmpDigest = CryptoUtils.md5File(tmpFile).toUpperCase();
        String newContentBody = getTempContent(aUserId, aNoteId);
        changed = isContentDifferent(aDigest1, tmpDigest);
        if (!changed) {
            changed = (aContentNote.modifyCol & 1) > 0;
        }
        // The summary and thumbnail are recomputed only when the content changed, but the body is
        // written to the note file either way.
        if (!TextUtils.isEmpty(newContentBody)) {
            saveContentBody(aUserId, newContentBody, aContentNote.noteId);
            if (changed) {
                String summary = extractSummary(newContentBody);
                aValues.put("summary", summary);
                aValues.put("tu", NoteResourceStore.getInstance().getFirstThumbnail(newContentBody));
            }
        } else {
            deleteNoteFile(aUserId, aContentNote.noteId);
            aValues.put("summary", "");
            aValues.put("tu", "");
        }
        // For entry type 1, the note's summary is stored as the url, and an empty summary resets
        // "et" to 0.
        if (aContentNote.entryType == 1) {
            if (TextUtils.isEmpty(aContentNote.summary)) {
                aValues.put("et", 0);
                aValues.put("url", "");
            } else {
                aValues.put("url", aContentNote.summary);
            }
        }
        aValues.put("ctt", aContentNote.conflictType);
        // The changed path clears "download" and goes through NoteDbHelper. The unchanged path
        // stamps "ut", sets "up" to 1 and combines status with 2. The method returns whichever
        // update's result.
        if (changed) {
            aValues.put("download", 0);
            changed = NoteDbHelper.updateNote(aDb, aContentNote, aValues);
        } else {
            aValues.put("ut", System.currentTimeMillis());
            aValues.put("up", 1);
            aValues.put("status", NoteDatabaseUtils.combineStatus(aContentNote.status, 2));
            changed = NoteDatabaseUtils.updateNote(aDb, aContentNote.noteId, aValues);
        }
        return changed;
    }

    /**
     * Always returns true except when a new note's parent is missing and no default folder exists.
     */
    private boolean syncNote(SQLiteDatabase aDb, String aUserId, Note aContentNote) {
        Note sameNote = NoteDatabaseUtils.queryNoteById(aDb, aContentNote.noteId);
        // A new note whose parent folder is missing is re-parented to the default folder.
        if (sameNote == null) {//add new notes directly
            if (!NoteDatabaseUtils.isNoteExist(aDb, aContentNote.parentId)) {
                Note defFolder = NoteUtils.getNoteOrDefaultFolder(aDb, null, true);
                if (defFolder != null) {
                    aContentNote.parentId = defFolder.noteId;
                } else {
                    return false;
                }
            }
            aContentNote.updateTime = System.currentTimeMillis();
            aContentNote.mergeFlag = 1;
            // Status 0 or 2 is normalized to 2 with conflict type 2. Any other status is kept,
            // with conflict type 0.
            if ((aContentNote.status == 0) || (aContentNote.status == 2)) {
                aContentNote.status = 2;
                aContentNote.conflictType = 2;
            } else {
                aContentNote.conflictType = 0;
            }
            //insert a new note
            NoteDbHelper.saveNote(aDb, aContentNote, true);
            ContentValues values = new ContentValues();
            // A null previous digest is passed because no stored row exists. The move afterwards
            // puts the temp file itself at the path applyTempContent has just written.
            applyTempContent(aDb, aUserId, aContentNote, aContentNote.noteId, values, null);
            FileUtils.moveFile(getTempFilePath(aUserId, aContentNote.noteId), getNoteFilePath(aUserId, aContentNote.noteId));
        } else {//merge db and temp content
            aContentNote.conflictType = 0;
            // The original id is kept because the conflict branch below can retarget
            // aContentNote.noteId. The temp file stays under the old id.
            String tmpNoteId = aContentNote.noteId;
            String tmpFilePath = getTempFilePath(aUserId, tmpNoteId);
            ContentValues values = new ContentValues();
            // Conflict handling runs only when both orderIndex and mergeFlag differ from the
            // stored note.
            if ((sameNote.orderIndex != aContentNote.orderIndex) && (sameNote.mergeFlag != aContentNote.mergeFlag)) {
                if (sameNote.conflictType != 3) {
                    File tmpFile = new File(tmpFilePath);
                    if (tmpFile.exists()) {
                        String tmpFileMd5 = CryptoUtils.md5File(tmpFile).toUpperCase();
                        // When the stored digest differs from the temp file's MD5, NotePullData
                        // makes a conflict copy, and the parent's children are re-sorted.
                        // sortChildren is used when attachmentCount is 0, and sortFolderUser
                        // otherwise.
                        if (!sameNote.digest.equals(tmpFileMd5)) {
                            aContentNote.updateTime = System.currentTimeMillis();
                            NoteSync noteSync = new NoteSync(aDb, AccountManager.getInstance().getUserById(aUserId));
                            NotePullData pullData = new NotePullData(noteSync, aDb, aUserId);
                            ContentValues conflictVal = new ContentValues();
                            pullData.makeConflictCopy(conflictVal, aContentNote, sameNote);
                            NoteDatabaseUtils.updateNote(aDb, sameNote.noteId, conflictVal);
                            String parentId = aContentNote.parentId;
                            Note parentNote = NoteDatabaseUtils.queryNoteById(aDb, parentId);
                            if (parentNote != null) {
                                if (parentNote.attachmentCount == 0) {
                                    pullData.sortChildren(parentId);
                                } else {
                                    pullData.sortFolderUser(parentId, 0);
                                }
                            }
                        }
                    }
                } else {//if merge with a conflict node, then merge to the src node
                    // For conflict type 3, the source id is conflictSrcId with "***" removed. If
                    // that note exists, the merge retargets to it and takes its id and parent.
                    String oldId = sameNote.conflictSrcId.replace("***", "");
                    Note srcNote = NoteDatabaseUtils.queryNoteById(aDb, oldId);
                    if (srcNote != null) {
                        sameNote = srcNote;
                        aContentNote.noteId = sameNote.noteId;
                        aContentNote.parentId = sameNote.parentId;
                    }
                }
            }

            if (!aContentNote.title.equals(sameNote.title)) {
                values.put("title", aContentNote.title);
            }
            boolean changed = applyTempContent(aDb, aUserId, aContentNote, tmpNoteId, values, sameNote.digest);
            if (changed) {
                // The folder move is made only after a successful change, from the stored parent
                // to the incoming one.
                if (!aContentNote.parentId.equals(sameNote.parentId)) {
                    NoteDbHelper.moveNoteToFolder(aDb, aContentNote.noteId, sameNote.parentId, aContentNote.parentId, 1);
                }
            }
            // The temp file is removed whether or not anything changed.
            FileUtils.delete(tmpFilePath);
        }
        return true;
    }

    /**
     * Every temp file whose id does not match the saved current note is deleted, and the matching
     * one is synced. The result reflects only the last sync, so with no temp files it stays true
     * and the current-note file is deleted.
     */
    public boolean syncTempFiles(SQLiteDatabase aDb, String aUserId) {
        File tmpDir = new File(getNoteDir(aUserId));
        File[] tmpFiles = tmpDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.indexOf(tempPrefix) == 0;
            }
        });
        Note currentNote = getCurrentNote(aUserId);
        boolean result = true;
        for (File tmpFile : tmpFiles) {
            if (currentNote == null) {
                tmpFile.delete();
            } else {
                String noteId = tmpFile.getName().replace(tempPrefix, "");
                if (!currentNote.noteId.equals(noteId)) {
                    tmpFile.delete();
                } else {
                    result = syncNote(aDb, aUserId, currentNote);
                }
            }
        }
        if (result) {
            deleteCurrentNote(aUserId);
        }
        return result;
    }

    /**
     * Turns note HTML into a plain summary of at most 100 characters. For example, "<p>a
     * b</p>\n&amp;" gives "ab&".
     */
    public String extractSummary(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        String regEx_html = "<[^>]+>";

        Pattern p_html = Pattern.compile(regEx_html);
        Matcher m_html = p_html.matcher(content);
        boolean result = m_html.find();
        // Spaces are removed only when tags were found, so plain text with no tags keeps its
        // spaces.
        if (result) {
            do {
                LogUtils.info(LOG_TAG, m_html.group());
            } while ((result = m_html.find()));
            // replaceAll resets the matcher, so the logging loop above does not affect which tags
            // are removed.
            content = m_html.replaceAll(""); // filter html tags
            content = content.replace(" ", "");
        }
        // Only newlines and tabs are removed here. Entities are decoded afterwards, so "&nbsp;"
        // survives as a space unless trim drops it.
        content = content.replaceAll("\\n", "").replaceAll("\\t", ""); // filter space characters
        content = content.replaceAll("&nbsp;", " ").replaceAll("&quot;", "\"").replaceAll("&amp;", "&")
                .replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&helip;", "...").trim();
        String summary = content;
        // The 100-character cut applies after trimming.
        if (summary.length() > 100)
            summary = summary.substring(0, 100);
        return summary;
    }

    /**
     * Local "file" URLs that carry MXRES are swapped for the server URL recorded for their
     * resource id. URLs with no recorded server URL stay as they are.
     */
    public String resolveLocalImages(String content) {
        if (!TextUtils.isEmpty(content)) {
            List<String> imgUrls = NoteResourceStore.getInstance().extractImageUrls(content);
            for (String imgUrl : imgUrls) {
                if (imgUrl.indexOf("file") == 0 && imgUrl.indexOf("MXRES") > 0) {
                    String serverImage = ResourceDbHelper.getServerUrl(NoteResourceStore.getInstance().getResourceId(imgUrl));
                    if (!TextUtils.isEmpty(serverImage)) {
                        content = content.replaceAll(imgUrl, serverImage);
                    }
                }
            }
            // Content that is exactly "<p><br></p>" is treated as empty.
            if (content.equals("<p><br></p>")) {
                content = "";
            }
        }
        return content;
    }
}
