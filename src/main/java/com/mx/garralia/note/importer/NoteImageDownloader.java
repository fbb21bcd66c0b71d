/*
 * Fetches images that notes refer to, stores each file under its hash in the note image directory
 * and keeps a matching row in ResourceDbHelper. Notes passed to enqueueNote are handled one at a
 * time by a background NoteDownloadTask. It downloads the web images found in a note's cached
 * content, rewrites their URLs to server or local addresses, and then starts a note sync.
 * ResourceNote items passed to enqueueImage go to a separate ImageDownloadTask, which fetches
 * server images and posts a UrlPairEvent. Queue changes happen under the instance lock, and each
 * worker exits once its queue is empty.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.ResourceDbHelper;
import com.mx.garralia.database.ResourceDbHelper.ResourceEntry;
import com.mx.garralia.database.ResourceDbHelper.ResourceNote;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.note.NoteEvents;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.async.AsyncTask2;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.text.IdGenerator;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoteImageDownloader {
	private final String logTag = "NoteDownloadImage";
	/**
	 * Created on the first getInstance call.
	 */
	public static NoteImageDownloader instance = null;
	/**
	 * Notes waiting for NoteDownloadTask; enqueueNote rejects a note whose noteId is already
	 * queued.
	 */
	private LinkedList<Note> pendingNotes = new LinkedList<Note>();
	/**
	 * True while a NoteDownloadTask is draining pendingNotes; enqueueNote starts a new task only
	 * when it is false.
	 */
	private boolean running = false;
	private Note currentNote = null;
	private LinkedList<ResourceNote> pendingImageTasks = new LinkedList<ResourceNote>();
	/**
	 * Plays the same role for ImageDownloadTask and pendingImageTasks that running plays for
	 * notes.
	 */
	private boolean taskStarted = false;

	private NoteImageDownloader() {
	}

	public static NoteImageDownloader getInstance() {
		if (instance == null) {
			instance = new NoteImageDownloader();
		}

		return instance;
	}

	/**
	 * Codes of 400 and above and -1 (no response) fail; every other code counts as success.
	 */
	private boolean isSuccessCode(int code) {
		if (code >= 400) {
			return false;
		} else if (code == -1) {
			return false;
		}

		return true;
	}

	/**
	 * Fetches an image from a server URL and stores it under the hash that getResourceId gives for
	 * that URL. The download is skipped when a file with that hash already exists. downloadState
	 * becomes 0 when the file was written, and 2 when there was no response, no body, or the write
	 * failed. A new row is inserted with resource type 10; an existing row found by hash gets only
	 * its hash, local path and server URL rewritten. Returns null only for an empty URL.
	 */
	public ResourceEntry downloadServerImage(String url) {
		int downSuccess = 1;
		LogUtils.warn(logTag, "downloadServerImage:" + url);
		String urlHash = NoteResourceStore.getInstance().getResourceId(url);
		ResourceEntry entry = null;
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		boolean exists = NoteResourceStore.getInstance().hasLocalImage(urlHash);
		entry = ResourceDbHelper.findByHash(urlHash);

		boolean isNew = false;
		if (entry == null) {
			isNew = true;
			entry = new ResourceEntry().create("", url, "", urlHash);
			entry.resourceType = 10;
			entry.urlHash = urlHash;
		}

		if (!exists) {
			int code = -1;
			Response response = HttpClient.get(url);
			if (response != null) {
				code = response.code();

				LogUtils.warn(logTag, "downloadWebImage: code" + response.code());

				InputStream iStream = HttpClient.getStream(response);
				if (iStream != null) {
					boolean ok = FileUtils.writeStreamToFile(iStream, NoteResourceStore.getInstance().getNoteImageDir() + File.separator + urlHash);
					if (!ok) {
						downSuccess = 0;
					}
				} else {
					downSuccess = 0;
				}

			} else {
				LogUtils.warn(logTag, "response is null");
				downSuccess = 0;
			}

			// 下载状态：0 成功，2 失败
			entry.downloadCode = code;
			if (downSuccess != 0) {
				entry.downloadState = 0;
			} else if (!isSuccessCode(code)) {
				entry.downloadState = 2;
			} else {
				entry.downloadState = 2;
			}

		}

		// An existing row keeps its local path; only an empty one is rebuilt from the hash.
		if (TextUtils.isEmpty(entry.localPath)) {
			entry.localPath = NoteResourceStore.getInstance().buildLocalImageUrl(urlHash);
		}

		entry.serverUrl = url;
		if (isNew) {
			ResourceDbHelper.insertResource(entry);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("hash", urlHash);
			cv.put("lu", entry.localPath);
			cv.put("mu", url);
			ResourceDbHelper.updateResource(entry.rowId, cv);
		}
		
		LogUtils.warn(logTag, "downloadWebImage:"+entry.toString());

		return entry;
	}

	/**
	 * Returns the existing row for the source URL without a network call when it already has a
	 * server URL, or when its local path maps to a hash whose file exists. Otherwise it fetches
	 * the image, sending refer as the referer header when given. The file is stored under the
	 * uppercase MD5 of its bytes, so identical images from different URLs share one file and pick
	 * up any server URL already recorded for that hash.
	 */
	public ResourceEntry downloadWebImage(String url, String refer) {
		LogUtils.warn(logTag, "downloadWebImage:" + url);
		ResourceEntry entry = ResourceDbHelper.findBySourceUrl(url);
		if (entry != null) {
			LogUtils.warn(logTag, "downloadWebImage:" + entry.toString());
			if (!TextUtils.isEmpty(entry.serverUrl)) {
				//有服务器信息，就直接用吧
				return entry;
			} else if (!TextUtils.isEmpty(entry.localPath)) {
				String hash = NoteResourceStore.getInstance().getResourceId(entry.localPath);
				if (!TextUtils.isEmpty(hash)) {
					String path = NoteResourceStore.getInstance().getImagePath(hash);
					File imgPath = new File(path);
					if (imgPath.exists()) {
						//避免重复下载,检查下是否在本地
						return entry;
					}
				}

			}
		}

		// Holds the HTTP status, or -1 when no response arrived.
		int downSuccess = -1;
		String urlHash = "";

		Map<String, String> headers = new HashMap<String, String>();
		if (!TextUtils.isEmpty(refer)) {
			headers.put("referer", refer);
		}
		Response response = HttpClient.get(url, headers);
		if (response != null) {
			downSuccess = response.code();

			LogUtils.warn(logTag, "downloadWebImage: code" + response.code());

			InputStream iStream = HttpClient.getStream(response);
			if (iStream != null) {
				// Written first under a generated name because the final name, the content hash,
				// is known only once the whole file is on disk.
				String tmpPath = NoteResourceStore.getInstance().getNoteImageDir() + File.separator + IdGenerator.generateId();
				boolean ok = FileUtils.writeStreamToFile(iStream, tmpPath);
				if (ok) {
					urlHash = CryptoUtils.md5File(new File(tmpPath)).toUpperCase();
					boolean rename = FileUtils.moveFile(tmpPath, NoteResourceStore.getInstance().getNoteImageDir() + File.separator + urlHash);
					if (!rename) {
						urlHash = "";
					}
				}
			}

		} else {
			LogUtils.warn(logTag, "response is null");
		}

		// Worked cases: no response gives code -1 and state 2; status 404 gives state 2; status
		// 200 with a failed write or rename leaves the hash empty and gives state 2; status 200
		// with the file stored gives state 0.
		int dl = 0;
		if (!isSuccessCode(downSuccess)) {
			dl = 2;
		} else if (TextUtils.isEmpty(urlHash)) {
			dl = 2;
		}
		String localUrl = NoteResourceStore.getInstance().buildLocalImageUrl(urlHash);
		String serverUrl = ResourceDbHelper.getServerUrl(urlHash);
		boolean isNew = false;
		if (entry == null) {
			isNew = true;
			entry = new ResourceEntry().create(localUrl, serverUrl, url, urlHash);
			entry.downloadState = dl;
			entry.downloadCode = downSuccess;
			entry.resourceType = 10;
		} else {
			entry.sourceUrl = url;
			entry.localPath = localUrl;
			entry.serverUrl = serverUrl;
			entry.downloadState = dl;
			entry.downloadCode = downSuccess;
			entry.urlHash = urlHash;
		}

		if (isNew) {
			ResourceDbHelper.insertResource(entry);
		} else {
			// Unlike downloadServerImage, this update also writes the download state and code.
			ContentValues cv = new ContentValues();
			cv.put("hash", urlHash);
			cv.put("lu", localUrl);
			cv.put("mu", serverUrl);
			cv.put("download", entry.downloadState);
			cv.put("ds", entry.downloadCode);
			ResourceDbHelper.updateResource(entry.rowId, cv);
		}
		LogUtils.warn(logTag, "downloadWebImage:"+entry.toString());
		return entry;
	}

	/**
	 * Imports an image from a local file path. The file is copied into the note image directory
	 * under a generated name, then renamed to the uppercase MD5 of its bytes. An empty copy
	 * returns null before any row is written. A failed copy or rename records state 2 and code -1,
	 * and success records state 0 and code 200. The row is then inserted or updated as in
	 * downloadWebImage.
	 */
	public ResourceEntry downloadLocalImage(String url) {
		ResourceEntry entry = ResourceDbHelper.findBySourceUrl(url);
		String localUrl;
		String urlHash = "";
		String serverUrl;
		File imageUrl = new File(url);
		imageUrl.length();
		File target = null;
		String filepath = NoteResourceStore.getInstance().getNoteImageDir() + File.separator + IdGenerator.generateId();

		int state = 0;
		int code = 200;
		try {
			target = new File(filepath);
			if (!FileUtils.copyFile(imageUrl, target)) {
				throw new IOException("copy failed: " + url);
			}

			if (target.length() <= 0) {
				return null;
			}

			urlHash = CryptoUtils.md5File(target).toUpperCase();
			boolean ok = FileUtils.moveFile(filepath, NoteResourceStore.getInstance().getNoteImageDir() + File.separator + urlHash);
			if (!ok) {
				urlHash = "";
				state = 2;
				code = -1;
			}
		} catch (IOException e) {
			e.printStackTrace();
			state = 2;
			code = -1;
		}

		localUrl = NoteResourceStore.getInstance().buildLocalImageUrl(urlHash);
		serverUrl = ResourceDbHelper.getServerUrl(urlHash);

		boolean isNew = false;
		if (entry == null) {
			isNew = true;
			entry = new ResourceEntry().create(localUrl, serverUrl, url, urlHash);
			entry.downloadState = state;
			entry.downloadCode = code;
			entry.resourceType = 10;
		} else {
			entry.sourceUrl = url;
			entry.localPath = localUrl;
			entry.serverUrl = serverUrl;
			entry.downloadState = state;
			entry.downloadCode = code;
			entry.urlHash = urlHash;
		}

		if (isNew) {
			ResourceDbHelper.insertResource(entry);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("hash", urlHash);
			cv.put("lu", localUrl);
			cv.put("mu", serverUrl);
			cv.put("download", entry.downloadState);
			cv.put("ds", entry.downloadCode);
			ResourceDbHelper.updateResource(entry.rowId, cv);
		}

		return entry;
	}

	/**
	 * Downloads each image in the note's cached content whose URL getResourceId does not resolve
	 * to a hash, using the note summary as referer. Each image stored with state 0 maps its source
	 * URL to the server URL when known, else to the local path. The content is then re-read, every
	 * source URL replaced and each hash linked to the note. The note row gets a new thumbnail,
	 * plus ctt 5 when the resource size reaches the limit for the online user's level. Returns
	 * true whenever cached content exists, even if no image succeeded.
	 */
	public boolean downloadNoteImages(String userId, Note note) {
		boolean bRet = false;
		LogUtils.warn(logTag, "begin downloadNoteImage:" + note.toString());
		// 从缓存中读取笔记内容
		String content = NoteCacheManager.getInstance().getContentText(userId, note.noteId);
		if (!TextUtils.isEmpty(content)) {
			Map<String, String> dwImgs = new HashMap<String, String>();
			List<String> urls = NoteResourceStore.getInstance().extractImageUrls(content);
			// 对所有的图片进行提取
			for (int i = 0; i < urls.size(); i++) {
				String url = urls.get(i);
				String urlHash = NoteResourceStore.getInstance().getResourceId(url);
				if (TextUtils.isEmpty(urlHash)) {
					//非本地路径
					ResourceEntry resEntry = downloadWebImage(url, note.summary);
					if (resEntry.downloadState == 0) {
						if (!TextUtils.isEmpty(resEntry.serverUrl)) {
							dwImgs.put(resEntry.sourceUrl, resEntry.serverUrl);
						} else {
							dwImgs.put(resEntry.sourceUrl, resEntry.localPath);
						}
					}
				}
			}

			if (dwImgs.size() > 0) {
				String newContent = NoteCacheManager.getInstance().getContentText(userId, note.noteId);
				Set<String> key = dwImgs.keySet();
				String localUrl;
				String urlHash;
				for (Iterator<String> it = key.iterator(); it.hasNext();) {
					String s = it.next();
					localUrl = dwImgs.get(s);
					urlHash = NoteResourceStore.getInstance().getResourceId(localUrl);
					// String.replace swaps every occurrence, so an image used twice in the note is
					// rewritten in both places.
					newContent = newContent.replace(s, localUrl);
					ResourceDbHelper.saveNote(urlHash, note.noteId, userId);
				}

				NoteCacheManager.getInstance().saveContentBody(userId, newContent, note.noteId);
				String thumb = NoteResourceStore.getInstance().getFirstThumbnail(newContent);
				
				ContentValues cv = new ContentValues();
				cv.put("tu", thumb);
				long resSize = NoteCacheManager.getInstance().getResourceSize(newContent);
				long singleLimit = NoteUtils.getSingleTrafficLimit(AccountManager.getInstance().getOnlineUser().userLevel);
				if (resSize >= singleLimit) {
					cv.put("ctt", 5);
				}
				
				NoteDatabaseUtils.updateNote(note.getDatabase(), note.noteId, cv);
			}

			bRet = true;
		}

		return bRet;
	}

	/**
	 * True only while the worker is running and the note is either the one being processed or
	 * still queued.
	 */
	public boolean isNoteAvailable(String noteId) {
		boolean bRet = true;
		if (!running || currentNote == null) {
			bRet = false;
		} else if (noteId.equals(currentNote.noteId)) {
			bRet = true;
		} else if (isPendingNote(noteId)) {
			bRet = true;
		} else {
			bRet = false;
		}

		return bRet;
	}

	private boolean isPendingNote(String noteId) {
		for (Iterator<Note> it = pendingNotes.iterator(); it.hasNext();) {
			if (it.next().noteId.equals(noteId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only queued notes count as duplicates, so the note currently being processed can be queued
	 * again. Setting running inside this lock lets only the first caller start a worker.
	 */
	public synchronized void enqueueNote(Note note) {
		if (!isPendingNote(note.noteId)) {
			LogUtils.warn(logTag, "startDownloadNote:"+note.toString());
			pendingNotes.add(note);
			if (!running) {
				running = true;
				NoteDownloadTask task = new NoteDownloadTask(null, 8388634);
			    TaskManager.getInstance().executeTask(task);
			}
		}
	}

	/**
	 * No duplicate check is made; downloadServerImage skips the network only when the hashed file
	 * already exists.
	 */
	public synchronized void enqueueImage(ResourceNote resNote) {
		pendingImageTasks.add(resNote);
		if (!taskStarted) {
			taskStarted = true;
			new ImageDownloadTask().execute();
		}
	}

	class NoteDownloadTask extends AsyncTask2 {
		public NoteDownloadTask(Handler releaseHandler, int flags) {
			super(releaseHandler, flags);
			this.handler = releaseHandler;
		}

		/**
		 * The first remove() cannot meet an empty queue, because the task starts only after a note
		 * was added. The empty check and the reset of running share the lock with enqueueNote, so
		 * a note added meanwhile is either taken by this loop or starts a new task.
		 */
		@Override
		protected void doTaskInBackground() {
			while (true) {
				running = true;
				synchronized (NoteImageDownloader.this) {
					currentNote = pendingNotes.remove();
				}
				boolean dowOk = downloadNoteImages(currentNote.getUserId(), currentNote);
				if (dowOk) {
                    NoteSync.startSync(0, false);
				}

				synchronized (NoteImageDownloader.this) {
					if (pendingNotes.size() <= 0) {
						running = false;
						currentNote = null;
						break;
					}
				}
			}
		}
	}

	class ImageDownloadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Drains pendingImageTasks, using remark as the image URL. taskStarted is cleared under
		 * the lock when the queue is found empty, so the next enqueueImage starts a fresh task.
		 * When the entry has a local path, its hash is linked through saveNote with noteText and
		 * noteUser, and a UrlPairEvent pairs remark with that path.
		 */
		@Override
		protected String doInBackground(String... params) {
			while (true) {
				ResourceNote resNote = null;
				synchronized (NoteImageDownloader.this) {
					if (pendingImageTasks.size() > 0) {
						resNote = pendingImageTasks.remove(0);
					} else {
						taskStarted = false;
					}
				}
				if (resNote != null) {
					// 开始下载
					LogUtils.info(logTag, "begin openNote down url:" + resNote.remark);
					String locFilePath = null;
					ResourceEntry entry = downloadServerImage(resNote.remark);

					if (entry != null) {
						locFilePath = entry.localPath;
						LogUtils.info(logTag, "locFilePath:" + locFilePath);
						if (!TextUtils.isEmpty(entry.localPath)) {
							String urlHash = NoteResourceStore.getInstance().getResourceId(entry.localPath);
							ResourceDbHelper.saveNote(urlHash, resNote.noteText, resNote.noteUser);
							ActivityUtils.postEvent(new NoteEvents.UrlPairEvent(resNote.remark, locFilePath));
						}
					}
				} else {
					break;
				}

			}
			return null;
		}

	}
}
