/*
 * Downloads offline content for notes in flagged folders through one shared instance that holds
 * the pending queue and the running and cancelled flags. startDownloadOffline queues folders
 * returned by queryOfFlagged, skipping ones already pending, then drains the queue through
 * downloadOffFolder, which hands each type-1 child to downloadOffNote. downloadOffNote pulls the
 * note from the server when NoteUtils allows it, fetches its thumbnail and server images, and sets
 * the download column to 3 once every server image succeeded. The cancelled flag, checked at each
 * stage, stops work between notes.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.ResourceDbHelper;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.sync.NotePullData;
import com.mx.garralia.note.sync.SyncBlock;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.settings.SettingsHelper;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;

import java.util.LinkedList;
import java.util.List;

public class OfflineFolderDownloader {

	private final String tag = "OfflineFolderData";

	private final List<Note> pendingNotes = new LinkedList<Note>();

	private boolean cancelled = false;

	private boolean running = false;

	private static OfflineFolderDownloader instance = null;

	private OfflineFolderDownloader() {
	}

	/**
	 * The instance is created lazily on the first call.
	 */
	public static OfflineFolderDownloader getInstance() {
		if (instance == null) {
			instance = new OfflineFolderDownloader();
		}

		return instance;
	}

	/**
	 * Linear scan by noteId that keeps the same folder from being queued twice.
	 */
	private boolean containsPendingNote(String noteId) {
		for (Note note : pendingNotes) {
			if (note.noteId.equals(noteId)) {
				return true;
			}
		}
		return false;
	}

	public void startDownloadOffline(SQLiteDatabase db, String userId) {
		if (!canDownloadNow()) {
			return;
		}

		List<Note> folders = NoteDatabaseUtils.queryOfFlagged(db);
		for (Note note : folders) {
			if (containsPendingNote(note.noteId)) {
				continue;
			}
			note.setUserId(userId);
			pendingNotes.add(note);
		}

		LogUtils.warn(tag, "begin down startDownloadOffline: folders " + pendingNotes.size());
		running = true;
		// Clearing cancelled here lets a new run proceed after an earlier cancel; a cancel during
		// the loop leaves the remaining folders queued.
		cancelled = false;
		Note note = null;
		while ((note = pollPendingNote()) != null) {
			if (cancelled) {
				break;
			}
			downloadOffFolder(note);
		}
		running = false;
	}
	
	public boolean canDownloadNow() {
		// Downloads happen only with auto-sync on: setting 0 allows any network, setting 1 blocks
		// while on mobile data, and any other value allows downloading.
		if (SettingsHelper.getInstance().isMoleboxAutoSync()) {
			int syncWifi = SettingsHelper.getInstance().getMoleboxSetting();
			LogUtils.warn(tag, "mobile:" + NetworkUtils.isMobileConnected() + " syncWifi:" + syncWifi);
			if (syncWifi == 0
					|| (syncWifi != 1 || !NetworkUtils.isMobileConnected())) {
				return true;
			}
		}
		return false;
	}

	public boolean needsDownload(SQLiteDatabase db, Note note) {
		if (!NetworkUtils.isNetworkAvailable()) {
			return false;
		}

		Note queryNote = NoteDatabaseUtils.queryNoteById(db, note.noteId);
		// Returns true only when the parent is not in the trash, the stored note is missing or
		// encrypted, and downloading is currently allowed.
		if (!TrashDbHelper.isInTrash(note.parentId) && (queryNote == null || queryNote.encrypted)) {
			return canDownloadNow();
		}

		return false;
	}

	public void cancel() {
		cancelled = true;
	}

	public void downloadOffNote(Note note) {
		if (cancelled || note == null) {
			return;
		}

		LogUtils.warn(tag, "begin downloadOffNote:" + note.toString());

		// Download flag 3 is the value this class writes after a complete download, so finished
		// notes are not fetched again.
		if (note.downloadFlag == 3) {
			return;
		}

		final SQLiteDatabase db = note.getDatabase();
		final String userId = note.getUserId();
		if (NoteUtils.canMoveNote(note, userId)) {
			NotePullData pullData = new NotePullData(new NoteSync(db,
					AccountManager.getInstance().getUserById(userId)), db, userId);
			SyncBlock downloadBlock = pullData.downloadNote(note, true);
			// 下载失败，则不更新本地
			if (!downloadBlock.isSuccess()) {
				LogUtils.error(tag, "download note failed:" + note.toString());
				return;
			}
		}

		LogUtils.warn(tag, "thumbUrl:" + note.tags);
		// The tags field holds the thumbnail URL, fetched only when the local thumbnail file is
		// missing.
		if (!TextUtils.isEmpty(note.tags)) {
			String smallImgName = NoteResourceStore.getInstance().getSmallImageName(note.tags);
			String smallImgPath = NoteResourceStore.getInstance().getThumbPath(smallImgName);
			if (!FileUtils.exists(smallImgPath)) {
				HttpClient.downloadFile(note.tags, smallImgPath);
			}
		}

		String content = NoteCacheManager.getInstance().getContentText(userId, note.noteId);

		boolean downloadAll = true;
		List<String> imgUrls = NoteResourceStore.getInstance().extractImageUrls(content);
		
		for (String imgUrl : imgUrls) {
			// Each image is handled only while needsDownload returns false and the downloader is
			// not cancelled; otherwise the method returns without writing the download flag.
			if (!needsDownload(db, note) && !cancelled) {
				LogUtils.warn(tag, "begin downImageUrl: " + imgUrl);
				// URLs starting with file are skipped, and only URLs containing MXRES are fetched;
				// other URLs count neither as downloaded nor as failed.
				if (imgUrl.indexOf("file") == 0) {
					continue;
				}

				if (imgUrl.contains("MXRES")) {
					ResourceDbHelper.ResourceEntry entry = NoteImageDownloader.getInstance().downloadServerImage(imgUrl);
					// Download state 0 counts as success and links the resource to the note; any
					// other result clears downloadAll so the note stays unmarked and is retried.
					if (entry != null && entry.downloadState == 0) {
						String resId = NoteResourceStore.getInstance().getResourceId(imgUrl);
						ResourceDbHelper.saveNote(resId, note.noteId, userId);
					} else {
						downloadAll = false;
					}
				}
			} else {
				return;
			}
		}

		if (downloadAll) {
			ContentValues values = new ContentValues();
			values.put("download", 3);
			NoteDatabaseUtils.updateNote(db, note.noteId, values);
		}
	}

	public void downloadOffFolder(Note folder) {
		if (cancelled || folder == null) {
			return;
		}

		LogUtils.warn(tag, "begin downloadOffFolder:" + folder.toString());
		SQLiteDatabase db = folder.getDatabase();
		List<Note> subEntries = NoteDatabaseUtils.queryChildrenByType(db, folder.noteId, 1);
		for (Note note : subEntries) {
			// The folder is re-read before each child so that deleting it, clearing its encrypted
			// flag or moving it to the trash mid-run stops the loop.
			Note queryFolder = NoteDatabaseUtils.queryNoteById(db, folder.noteId);
			if (queryFolder == null || !queryFolder.encrypted || TrashDbHelper.isInTrash(folder.noteId)) {
				return;
			}

			if (cancelled || !canDownloadNow()) {
				return;
			}
			// Children with status 3 or 1 are skipped without downloading.
			if (note.status == 3
					|| note.status == 1) {
				continue;
			}
			downloadOffNote(note);
		}
	}

	/**
	 * Synchronized removal from the head gives first-in, first-out order and returns null once the
	 * queue is empty.
	 */
	public synchronized Note pollPendingNote() {
		if (pendingNotes.size() > 0) {
			return pendingNotes.remove(0);
		}
		return null;
	}

}
