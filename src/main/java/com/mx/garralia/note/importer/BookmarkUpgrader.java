/*
 * Migrates old bookmark rows into the note database by walking bookmark folders breadth-first from
 * root id 0 and creating a folder note or a link note for each child row. Each note id is the
 * upper-cased MD5 of the folder's slash-joined title path or of the bookmark URL, so a rerun skips
 * rows whose note already exists. Root-level items go under the fixed default collect folder,
 * which ensureDefaultCollectFolder creates on demand and checkCollectFolder repairs afterwards.
 * startExport runs the import on AsyncExecutor after a one-second delay and, on success, marks the
 * import done, adds default notes and propagates counts for two fixed root ids.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.LinkDbHelper;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.IdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 旧版本的书签数据的导入类
 * 
 * 书签导入逻辑如下：
 * 查询书签的文件夹，递归查询文件夹，并创建相应的note
 * 把多个文件夹下面，同级的，同名的note分配到不同的title
 */
public class BookmarkUpgrader {
	public static final String LOG_TAG = "UpgradeBookmark";	
	
 	/**
	 * 判断默认"我的收藏"文件夹是否存在，如果不存在，就创建该文件夹
	 */
	public final boolean ensureDefaultCollectFolder(SQLiteDatabase db) {

		// Returning early when the folder already exists lets every caller invoke this repeatedly;
		// the rename, save and link insert run only on first creation.
		if (NoteDatabaseUtils.isNoteExist(db, "00000010-0000-0000-0000-000000000000")) {
			return true;
		}
		
		String title = ApplicationHolder.getString(R.string.note_default_my_collect);
		NoteDatabaseUtils.renameDuplicate(db, title, "00000001-0000-0000-0000-000000000000",
				"00000010-0000-0000-0000-000000000000");
		
		Note note = Note.createFolder("00000010-0000-0000-0000-000000000000",
				"00000001-0000-0000-0000-000000000000", title, 0);
		
		note.level = 1;
		// The link row is built from the note read back from the database rather than the
		// in-memory note, and false is returned only when saveNote fails.
		if (NoteDbHelper.saveNote(db, note, false)) {
			Note dbNote = NoteDatabaseUtils
					.queryNoteById(db, "00000010-0000-0000-0000-000000000000");
			LinkDbHelper.insertNote(db, dbNote, true);
		} else {
			return false;
		}
		
		return true;
	}

	/**
	 * 检查收藏文件夹，并做修复
	 */
	public final boolean checkCollectFolder(SQLiteDatabase db) {
		Note collectFolder = NoteDatabaseUtils.queryNoteById(db, "00000010-0000-0000-0000-000000000000");
		if (collectFolder == null) {
			ensureDefaultCollectFolder(db);
		} else {
			// An existing folder with an empty linkId gets its missing link row; a missing folder
			// is created instead, and the method returns true either way.
			if (TextUtils.isEmpty(collectFolder.linkId)) {
				LinkDbHelper.insertNote(db, collectFolder, true);
			}
		}
		return true;
	}
	
	/**
	 * 参照书签的排列，建立笔记记录
	 * 
	 * @return true导入成功，否则导入失败。 
	 */
	public boolean exportToNoteDb(SQLiteDatabase db) {
		// 存储临时文件夹，用于广度遍历目录
		LinkedList<Long> queue = new LinkedList<Long>();
		
		// key是文件夹id
		// value是文件夹的路径，各个文件夹以斜杠分割。
		Map<Long, String> folderMap = new HashMap<Long, String>();
		
		// key是文件夹id, value是对应新生成的文件夹id
		Map<Long, String> folderIdMap = new HashMap<Long, String>();
		
		// 根目录下新建的文件夹
		List<Note> sourceList = new ArrayList<Note>();

		Map<String, Note> separateNotes = new LinkedHashMap<String, Note>();

		// Seeding root 0 with an empty path and the collect folder id makes a root child titled
		// Work get path "/Work" and the collect folder as its parent.
		queue.add(0L);
		folderMap.put(0L, "");
		folderIdMap.put(0L, "00000010-0000-0000-0000-000000000000");

		// Bookmark parent id 0 marks the root, whose items are placed in the collect folder.
		final int parentFolderId = 0;
		while (!queue.isEmpty()) {
			long rootId = queue.removeFirst();
			Cursor cursor = BookmarkImportHelper.queryChildBookmarks(db, rootId);
			// The cursor is closed in finally, so an early return false inside the loop still
			// releases it.
			try {

			LogUtils.info(LOG_TAG, "exportToNoteDb: folderId:" + rootId + " count:" + cursor.getCount());
			int indexId = cursor.getColumnIndexOrThrow("_id");
			int indexType = cursor.getColumnIndexOrThrow("type");
			int indexTitle = cursor.getColumnIndexOrThrow("title");
			int indexParent = cursor.getColumnIndexOrThrow("parent");
			int indexUrl = cursor.getColumnIndexOrThrow("url");

			// 计数，可以确定位置
			int position = 0;

			while (cursor.moveToNext()) {
				int type = cursor.getInt(indexType);
				long parentFolder = cursor.getLong(indexParent);
				long bookmarkId = cursor.getLong(indexId);
				String title = cursor.getString(indexTitle);
				
				LogUtils.warn(LOG_TAG, "exportToNoteDb: title:" + title + " type:" + type);
				if (type == 1) {
					// Untitled folders are neither saved nor queued, so rows under them are never
					// visited.
					if (TextUtils.isEmpty(title)) {
						continue ;
					}
					// 把新文件夹的id放到队列中
					// 把新文件夹的路径保存在临时map中	
					String parentPath = folderMap.get(parentFolder);
					// Example: Work at root gives "/Work" and its child News gives "/Work/News";
					// same-named folders under different parents get different paths and so
					// different ids.
					String path = parentPath + "/" + title;
					queue.add(bookmarkId);
					folderMap.put(bookmarkId, path);

					byte[] digest = md5Bytes(path.getBytes());
					String hexId = IdGenerator.fromBytes(digest);
					hexId = hexId.toUpperCase();
					folderIdMap.put(bookmarkId, hexId);
					
					// 跳过已存在的文件夹
					if (NoteDatabaseUtils.isNoteExist(db, hexId)) {
						continue;
					}

					String parentNoteId = folderIdMap.get(parentFolder);

					// Only top-level folders need the collect folder, which is created here before
					// the first child is saved under it.
					if (parentNoteId.equals("00000010-0000-0000-0000-000000000000")) {
						if (!ensureDefaultCollectFolder(db)) {
							return false;
						}
					}
					
					// Folder titles are cut to 30 characters, e.g. a 45-character title keeps its
					// first 30.
					if (title.length() > 30) {
						title = title.substring(0,30);
					}
					
					String newTitle = NoteDatabaseUtils.uniqueTitle(
							db, title, parentNoteId, hexId);

					// Folders and links share one position counter per parent, so saved notes keep
					// cursor order; skipped rows consume no position.
					Note note = Note.createFolder(hexId, parentNoteId,
							newTitle, position++);
					
					note.attachmentCount = 1;
					
					NoteDbHelper.saveNoteWithTransaction(db, note, false, false);
					if (parentFolder == parentFolderId) {
						sourceList.add(note);
					}

					LogUtils.warn(LOG_TAG, "exportToNoteDb: folder:" + note.toString());
				} else if (type == 0) {
					String url = cursor.getString(indexUrl);
					// Because the id depends only on the URL, the same URL in two folders yields
					// one id and only the first row visited is imported.
					byte[] digest = md5Bytes(url.getBytes());
					String hexId = IdGenerator.fromBytes(digest);
					String noteTitle = title;
					hexId = hexId.toUpperCase();
					if (NoteDatabaseUtils.isNoteExist(db, hexId)) { 
						// 此节点已存在在数据库当中
						continue;
					}
					
					String parentNoteId;
					if (parentFolder != parentFolderId) { 
						parentNoteId = folderIdMap.get(parentFolder);
					} else {
						// 放在我的收藏中
						parentNoteId = "00000010-0000-0000-0000-000000000000";
						if (!ensureDefaultCollectFolder(db)) {
							return false;
						}
					}
					
					
					// An empty title gets the localized placeholder and titles over 200 characters
					// are cut; saveImportedNote applies the same rule again after trimming.
					if (TextUtils.isEmpty(title)) {
						noteTitle = ApplicationHolder.getString(R.string.note_new_title_empty);
					} else if (title.length() > 200) {
						noteTitle = title.substring(0, 200);
					}
					
					Note note = Note.createNoteEntry(hexId,
							parentNoteId, noteTitle , position++);
					note.summary = url;
					note.entryType = 1;
					saveImportedNote(db, note);
					LogUtils.warn(LOG_TAG, "exportToNoteDb: note:" + note.toString());
				}
			}  // while

			} finally {
				cursor.close();
			}
		}// while

		// Runs after the walk so the collect folder exists and has a link row even when no
		// root-level item created it.
		checkCollectFolder(db);

		ContentValues values = new ContentValues();
		values.put("ot", 1);
		NoteDatabaseUtils.updateNote(null, "00000010-0000-0000-0000-000000000000", values);
		
		if (separateNotes.size() > 0) {
			for (String id : separateNotes.keySet()) {
				Note note = separateNotes.get(id);
				saveImportedNote(db, note);
			}
		}
		
		return true;
	}

	/**
	 * 保存笔记至笔记数据库	
	 */
	public boolean saveImportedNote(SQLiteDatabase db, Note note) {
		
		// Trimming happens before the checks, so an all-space title also becomes the placeholder.
		String newTitle, title = note.title != null ? note.title.trim() : null;
		if (TextUtils.isEmpty(title)) {				
			newTitle = ApplicationHolder.getString(R.string.note_new_title_empty);
		} else if (title.length() > 200) { // 限制标题长度
			newTitle = title.substring(0,200);
		} else {
			newTitle = title;
		}
		
		note.title = newTitle;
		// Creation, update and local times all get the same import moment.
		long time = System.currentTimeMillis();
		note.localTime = time;
		note.updateTime = time;
		note.createTime = time;
		note.visible = 1;

		if (NoteDbHelper.saveNoteWithTransaction(db, note, false, false)) {
			// The favicon for the stored URL is requested only after the note saves.
			FaviconDb.FaviconStore.saveFaviconIfMissing(note.summary, null);
			return true;
		}
		
		return false;
	}	
	
	/**
	 * 开始导入书签到笔记模块。
	 */
	public void startExport(final SQLiteDatabase db) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The importing flag is set before work starts and cleared in finally, so an
				// exception, which is printed and swallowed, never leaves it set.
				ImportAlertController2.getInstance().setAnonymousImporting(true);
				try {
					
					if (exportToNoteDb(db)) {
						BookmarkImportHelper.setAnonymousImported(true);
						
						DefaultNoteImportPlugin defaultNoteImporter = new DefaultNoteImportPlugin(
								AccountManager.getInstance().getGuestUser());
						// Default notes are added for the guest user only after the bookmark walk
						// returns true.
						defaultNoteImporter.importDefaultNotes(db);
						
						NoteDatabaseUtils.propagateCounts(db, "00000001-0000-0000-0000-000000000000");
						NoteDatabaseUtils.propagateCounts(db, "00000002-0000-0000-0000-000000000000");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ImportAlertController2.getInstance().setAnonymousImporting(false);		
				}
			}
		};
		
		AsyncExecutor.getInstance().postDelayed(task, 1000L);
	}	

	

	/**
	 * The raw 16-byte MD5 of the input, which IdGenerator.fromBytes turns into a note id.
	 */
	private static byte[] md5Bytes(byte[] input) {
		try {
			return java.security.MessageDigest.getInstance("MD5").digest(input);
		} catch (java.security.NoSuchAlgorithmException e) {
			// MD5 is a required algorithm on Java platforms, so the checked exception is rewrapped
			// as unchecked.
			throw new IllegalStateException(e);
		}
	}
}
