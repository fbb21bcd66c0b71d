/*
 * Pulls a user's bookmark tree from the account server into the local bookmark table and merges it
 * into the note database. Progress is tracked through a saved sync-stat value, per-user import
 * flags and a local version string. needsSync decides whether work remains. checkAndSync compares
 * the server version with the stored one, calls downloadAndImport when the server is newer, and
 * then calls mergeLocalBookmarks. The download asks the server for a session and streams a
 * deflated XML file, which parseBookmarks writes into the table inside one transaction.
 * uploadPending then reports completion, after which needsSync returns false and checkAndSync
 * returns early.
 */
package com.mx.garralia.note.importer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.FaviconManager;
import com.mx.garralia.syncstat.SyncStatHelper;
import com.mx.garralia.syncstat.SyncStatHelper.StatRecord;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.text.UrlUtils;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookmarkSync {
	private final String logTag = "Mx4UserBookmark";

	private Context context;
	/**
	 * Used both as the prefix of the per-user SharedPreferences file name (versionKey + userId)
	 * and as the key of the version string stored inside that file.
	 */
	private String versionKey = "version";
	/**
	 * Next row id handed out by parseBookmarks. It is reset to 1 at the start of each parse and
	 * shared by folders and entries, so ids follow document order.
	 */
	private int nextId = 0;

	private AccountInfo2 account = null;
	private SQLiteDatabase database = null;

	public BookmarkSync(AccountInfo2 account, SQLiteDatabase database) {
		this.account = account;
		this.database = database;
	}

	/**
	 * Returns false once either per-user import flag is set. Otherwise a saved value of -1
	 * combined with a failed remote fetch means work remains. A saved value of 1 marks the import
	 * as done and returns false, and all other cases return true.
	 */
	public boolean needsSync() {
		if (BookmarkImportHelper.isBookmarkImported(account.userId)) {
			return false;
		}

		if (BookmarkImportHelper.isImportedToDb(account.userId)) {
			return false;
		}

		context = ApplicationHolder.getApplicationContext();
		// 不属于该情况则检查是否合并过收藏夹
		int savedValue = SyncStatHelper.getSavedValue(0, "5.0");
		// The saved value is read again after fetchVersion instead of reusing savedValue, so a
		// value of 1 present at that point is seen even when the first read gave -1.
		if (savedValue == -1 && !SyncStatHelper.fetchVersion(StatRecord.ofAppId(0), account).isSuccess()) {
			return true;
		} else if (SyncStatHelper.getSavedValue(0, "5.0") == 1) {
			// 合并过则以后也不需要合并，标记为已导入
			BookmarkImportHelper.setBookmarkImported(account.userId, true);
			return false;
		}

		return true;
	}

	/**
	 * Returns true at once when the saved value is neither 0 nor -1, for example 1 after
	 * uploadPending. Otherwise it compares versions. Server 7 against local 5 downloads, stores
	 * "7" and merges. Equal versions merge without downloading. Server 3 against local 5, or a
	 * server error, returns true with no merge. The result is false only when the merge itself
	 * fails.
	 */
	public boolean checkAndSync() {
		boolean ret = true;
		int saveValue = SyncStatHelper.getSavedValue(0, "5.0");
		if (saveValue != 0 && saveValue != -1) {
			return true;
		}
		// Replaces the unset -1 with 0; either value lets the rest of the method run.
		if (saveValue == -1) {
			SyncStatHelper.addStat(0, "5.0", 0);
		}
		int locVersion = 0;
		int serVersion = 0;
		boolean needMerge = false;

		SharedPreferences settings = ApplicationHolder.getApplicationContext()
				.getSharedPreferences(versionKey + account.userId, 0);

		// The default "0" applies when nothing has been stored for this user yet; a stored string
		// that is not a number makes Integer.valueOf throw.
		locVersion = Integer.valueOf(settings.getString(versionKey, "0"));
		serVersion = fetchServerVersion();
		LogUtils.warn(logTag, "locVersion:" + locVersion + ";serVersion = " + serVersion);
		if (serVersion < 0) {
			// 服务器错误先不作处理
		} else if (serVersion > locVersion) {
			// 更新到本地，并对本地收藏夹和note的收藏夹进行合并；更新失败不做合并
			if (downloadAndImport()) {
				// 更新locversion
				settings = ApplicationHolder.getApplicationContext().getSharedPreferences(versionKey + account.userId, 0);
				// The local version advances only after a successful import, so a failed download
				// is retried on the next call while the server stays newer.
				settings.edit().putString(versionKey, "" + serVersion).commit();
				needMerge = true;
			}
		} else if (serVersion == 0 && locVersion == 0) {
			// 服务器与本地均无版本，直接合并
			needMerge = true;
		} else if (serVersion == locVersion) {
			// 不用更新,但从新合并
			needMerge = true;
		}

		if (needMerge) {
			ret = mergeLocalBookmarks();
		}

		return ret;
	}

	/**
	 * Copies the local bookmark table into the note database through BookmarkUpgrader and requests
	 * favicon downloads whatever the outcome. The result is stored as the per-user imported-to-db
	 * flag, which uploadPending requires before it reports anything.
	 */
	public boolean mergeLocalBookmarks() {
		boolean bRet = false;
		BookmarkUpgrader bookmarkUpgrader = new BookmarkUpgrader();

		bRet = bookmarkUpgrader.exportToNoteDb(database);
		// 同步收藏夹后重刷favicon
		FaviconManager.getInstance().requestFaviconDownload();
		BookmarkImportHelper.setImportedToDb(account.userId, bRet);
		return bRet;
	}

	/**
	 * Reports a finished import only when the bookmarks reached the note database, the imported
	 * flag is not yet set and the saved value is not 1. A successful upload sets both the flag and
	 * the saved value 1. A failed upload changes nothing, so the next call tries again.
	 */
	public void uploadPending() {
		if (BookmarkImportHelper.isBookmarkImported(account.userId)) {
			return;
		}

		if (!BookmarkImportHelper.isImportedToDb(account.userId)) {
			return;
		}

		int saveValue = SyncStatHelper.getSavedValue(0, "5.0");
		if (saveValue == 1) {
			return;
		}

		StatRecord record = StatRecord.ofAppId(0);
		record.status = 1;
		record.time = System.currentTimeMillis();
		if (SyncStatHelper.uploadStat(record, account).isSuccess()) {
			BookmarkImportHelper.setBookmarkImported(account.userId, true);
			SyncStatHelper.addStat(0, "5.0", 1);
		}
	}

	/**
	 * Posts the app id and device to /v1/ver/<uid> and reads the "version" field, which arrives as
	 * a string: {"version":"12"} gives 12. Any exception in the request or parse is caught and
	 * leaves -1, which checkAndSync treats as a server error.
	 */
	private int fetchServerVersion() {

		int _version = -1;

		try {
			String uid = account.userId;
			String device = account.deviceId;

			LogUtils.warn("BookmarkSync", "uid:" + uid + " device:" + device + " version:" + versionKey);
			JSONObject postData = new JSONObject();
			postData.put("app", "mxa");
			postData.put("device", device);

			String referUrl = AccountManager.getInstance().getUserInfoUrl() + "/v1/ver/" + uid;

			LogUtils.warn(logTag, "curl -d '" + postData.toString() + "' '" + referUrl + "'");
			String respons = postRequest(referUrl, postData.toString().getBytes());
			LogUtils.warn(logTag, "getversion:" + respons);

			JSONObject jResult = new JSONObject(respons);
			_version = Integer.valueOf(jResult.getString("version"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return _version;
	}

	/**
	 * Builds the download address in two steps. Posting device and hash key to /v1/pre_dl/<uid>
	 * yields a session_id, which is appended to /v1/dl_blk/<uid>/. Returns null when the reply is
	 * not JSON or lacks that field, and downloadAndImport then skips the download.
	 */
	private final String buildDownloadUrl() {
		String referUrl = null;
		String uid = account.userId;
		String hashKey = account.hashKey;
		String device = account.deviceId;

		JSONObject postData = new JSONObject();
		try {
			postData.put("app", "mxa");
			postData.put("device", device);
			postData.put("hash_key", hashKey);

			String preReferUrl = AccountManager.getInstance().getUserInfoUrl() + "/v1/pre_dl/" + uid;

			LogUtils.info(logTag, "curl '" + preReferUrl + "'");
			String respons = postRequest(preReferUrl, postData.toString().getBytes());

			JSONObject result = new JSONObject(respons);
			String sid = result.getString("session_id");

			LogUtils.verbose("BookmarkSync", "session_id:" + sid);
			referUrl = AccountManager.getInstance().getUserInfoUrl() + "/v1/dl_blk/" + uid + "/" + sid;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return referUrl;
	}

	/**
	 * The body is read through InflaterInputStream, so the server data must be zlib-deflated; the
	 * XML parser only sees the inflated bytes.
	 */
	private InputStream openDownloadStream(String urlString) {
		Response res = HttpClient.get(urlString);
		return new InflaterInputStream(HttpClient.getStream(res));
	}

	/**
	 * Returns false when no download URL could be built or when opening the stream throws;
	 * otherwise it returns the result of parseBookmarks.
	 */
	public boolean downloadAndImport() {
		boolean ret = false;

		// 从服务器下载后直接导入数据库
		try {
			InputStream is;
			String url = buildDownloadUrl();
			if (url != null) {
				is = openDownloadStream(url);
				ret = parseBookmarks(is);
			}
		} catch (Exception e) {
			LogUtils.verbose("BookmarkSync", "dl error");
			e.printStackTrace();
		}

		return ret;

	}

	/**
	 * Replaces every row of the local bookmark table with the tree read from the stream.
	 * parentStack holds the ids of open visible folders, so each row's parent is the nearest
	 * enclosing folder, or 0 at top level. Example: <favorites><f t="A"><e t="x"
	 * u="y"/></f></favorites> gives folder A with _id 1, parent 0, level 1, and entry x with _id
	 * 2, parent 1, level 2.
	 */
	private boolean parseBookmarks(InputStream is) {
		context = ApplicationHolder.getApplicationContext();
		boolean ret = false;
		// 所有收藏条目
		ArrayList<ContentValues> populatedBookmarks = null;

		// The delete and every batch commit together, so a failed download or parse keeps the old rows.
		database.beginTransaction();
		try {
			// True only between <favorites> and </favorites>, so f and e elements outside it are
			// ignored.
			boolean inFavNode = false;
			// 栈，用于存储文件夹对应节点id
			Stack<Integer> parentStack = new Stack<Integer>();
			int count = 0;
			// Depth given to the next row: 1 at top level, raised by each visible folder's start
			// tag and lowered again at its end tag.
			int level = 1;
			nextId = 1;

			// Counts the open folders at or below a folder that carries an "r" attribute. While it
			// is above 0, no folder or entry is written.
			int encLevel = 0;
			populatedBookmarks = new ArrayList<ContentValues>(100);

			// 解析之前将数据库中收藏记录全删
			BookmarkImportHelper.deleteBookmarks(database, null, null);
			// 开始解析
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "utf-8");

			int eventType = parser.getEventType();// 获得事件类型
			int tempID = 0;

			while (eventType != XmlPullParser.END_DOCUMENT)// 解析到文件末尾
			{
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					LogUtils.info(logTag, "start_tag" + parser.getName());
					if ("favorites".equals(parser.getName())) {
						inFavNode = true;// 在list里面
					} else if (inFavNode && "f".equals(parser.getName())) {// 文件夹

						if (parser.getAttributeValue(null, "r") != null) {// 隐藏文件夹
							encLevel++;// 入栈，当encLevel为0时才能开始导入文件夹
							break;
						}

						if (encLevel > 0) {// 在隐藏文件夹内的文件夹不导入
							encLevel++;
							break;
						}

						ContentValues getBookmark = new ContentValues();
						populatedBookmarks.add(getBookmark);

						tempID = nextId;
						getBookmark.put("_id", nextId);

						if (parentStack.empty()) {
							getBookmark.put("parent", 0L);
						} else {
							getBookmark.put("parent", parentStack.peek());
						}

						// A missing "t" attribute throws and ends the whole import with false. The
						// replaces decode a second entity level, e.g. "&amp;amp;" in the file
						// becomes "&".
						getBookmark.put("title",
								parser.getAttributeValue(null, "t").replace("&amp;", "&").replace("&gt;", ">").replace("&lt;", "<")
										.replace("&apos;", "'").replace("&quot;", "\""));
						getBookmark.put("position", 0);
						getBookmark.put("level", level);

						String id = parser.getAttributeValue(null, "i");
						// Values that UrlUtils.isNumeric rejects store 0 instead of failing; the
						// same fallback applies to the ct and sc attributes below.
						if (UrlUtils.isNumeric(id)) {
							getBookmark.put("src", Integer.parseInt(id));
						} else {
							getBookmark.put("src", 0);
						}

						// 1 表示文件夹
						getBookmark.put("type", 1);

						String time = parser.getAttributeValue(null, "ct");
						if (UrlUtils.isNumeric(time)) {
							getBookmark.put("last_modify", Long.parseLong(time));
						} else {
							getBookmark.put("last_modify", 0);
						}

						String group = parser.getAttributeValue(null, "sc");
						if (UrlUtils.isNumeric(group)) {
							getBookmark.put("fast_group", Integer.parseInt(group));
						} else {
							getBookmark.put("fast_group", 0);
						}

						// 将id入栈
						parentStack.push(tempID);
						// 每满100条批量导入
						count++;
						nextId++;
						level++;
						// count covers folders and entries together, so the 100th row of either
						// kind flushes the batch, and the list is cleared for the next 100.
						if (count == 100) {
							// 导入数据库
							BookmarkImportHelper.insertBookmarks(database, populatedBookmarks);
							count = 0;
							populatedBookmarks.clear();
						}
					} else if (inFavNode && "e".equals(parser.getName())) {
						if (encLevel > 0) {
							break;
						}
						ContentValues getBookmark = new ContentValues();
						populatedBookmarks.add(getBookmark);

						getBookmark.put("_id", nextId);

						if (parentStack.empty()) {
							getBookmark.put("parent", 0L);
						} else {
							getBookmark.put("parent", parentStack.peek());
						}

						// As with folders, a missing "t" or "u" attribute throws and ends the
						// whole import with false.
						getBookmark.put("title",
								parser.getAttributeValue(null, "t").replace("&amp;", "&").replace("&gt;", ">").replace("&lt;", "<")
										.replace("&apos;", "'").replace("&quot;", "\""));
						getBookmark.put("url",
								parser.getAttributeValue(null, "u").replace("&amp;", "&").replace("&gt;", ">").replace("&lt;", "<")
										.replace("&apos;", "'").replace("&quot;", "\""));
						getBookmark.put("position", 0);
						// Entries take the current level without changing it, so an entry inside
						// one visible folder gets level 2.
						getBookmark.put("level", level);

						String visitCount = parser.getAttributeValue(null, "v");
						if (UrlUtils.isNumeric(visitCount)) {
							getBookmark.put("visits", Integer.parseInt(visitCount));
						} else {
							getBookmark.put("visits", 0);
						}

						String id = parser.getAttributeValue(null, "i");
						if (UrlUtils.isNumeric(id)) {
							getBookmark.put("src", Integer.parseInt(id));
						} else {
							getBookmark.put("src", 0);
						}
						// 0 表示书签
						getBookmark.put("type", 0);

						String time = parser.getAttributeValue(null, "ct");
						if (UrlUtils.isNumeric(time)) {
							getBookmark.put("last_modify", Long.parseLong(time));
						} else {
							getBookmark.put("last_modify", 0);
						}

						String group = parser.getAttributeValue(null, "m");
						if (UrlUtils.isNumeric(group)) {
							getBookmark.put("most_favorite", Integer.parseInt(group));
						} else {
							getBookmark.put("most_favorite", 0);
						}

						// 将id递增
						count++;
						nextId++;

						if (count == 100) {
							// 导入数据库
							BookmarkImportHelper.insertBookmarks(database, populatedBookmarks);
							count = 0;
							populatedBookmarks.clear();
						}
					}

					break;
				case XmlPullParser.END_TAG:
					LogUtils.info(logTag, "end_tag:" + parser.getName());

					// A closing f inside a hidden folder only lowers encLevel, matching the start
					// tag that raised it. A visible folder pops its id and restores the level.
					if (inFavNode && "f".equals(parser.getName())) {
						if (encLevel > 0) {
							encLevel--;
						} else {
							level--;
							parentStack.pop();
						}
					}

					if ("favorites".equals(parser.getName())) {
						inFavNode = false;// 退出list
					}

					break;

				}

				eventType = parser.next();// 进入下一个元素并触发相应事件
			}

			LogUtils.verbose("BookmarkSync", "inserted:" + count);
			// Writes the rows left after the last full batch; for example, 250 rows end with 50
			// inserted here.
			BookmarkImportHelper.insertBookmarks(database, populatedBookmarks);

			is.close();
			database.setTransactionSuccessful();
			ret = true;
		} catch (Exception e) {
			LogUtils.verbose("BookmarkSync", "dl error");
			e.printStackTrace();
		} finally {
			database.endTransaction();
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Posts data as application/json and returns the body text, or null when HttpClient.post gives
	 * no response. Callers parse the text inside their catch blocks.
	 */
	public String postRequest(String sendUrl, byte[] data) {
		LogUtils.info(logTag, "qureyPost " + sendUrl);

		Response response = HttpClient.post(sendUrl, "application/json", data);
		if (response == null) {
			return null;
		}
		String result = HttpClient.readBody(response);

		return result;
	}

}
