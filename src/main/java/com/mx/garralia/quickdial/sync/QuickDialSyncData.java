/*
 * Converts between the local quick-dial table and the sync JSON payload. toJson walks the entries
 * from queryQuickDialsByLanguage, nests each locked entry's children under "content", and tags the
 * payload with ver "0". dealPullData accepts only ver 0 and writes each entry into the table: an
 * existing row with the same URL is updated, and otherwise a new row is inserted. sourceById links
 * the steps of a pull. saveDataArray fills it with every existing row's source, updateQuickDial
 * removes each row it overwrites, and afterDeleteQuickDial then flags or deletes the rows still
 * left, so it must run on the same instance after dealPullData.
 */
package com.mx.garralia.quickdial.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialHelper;
import com.mx.garralia.quickdial.QuickDialIconHelper;
import com.mx.garralia.quickdial.QuickDialInfo;
import com.mx.brisarex.database.CursorUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.UrlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickDialSyncData {

	private final String dataTag = "QuickDialSyncData";

	/**
	 * Maps row id to source for rows that this pull has not yet matched. It stays empty until
	 * loadSourceMap runs.
	 */
	private Map<Long, Integer> sourceById;

	public QuickDialSyncData() {
		sourceById = new HashMap<Long, Integer>();
	}

	public String toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("ver", "0");
			obj.put("data", buildDataArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	private JSONArray buildDataArray() {
		JSONArray array = new JSONArray();
		Cursor cursor = QuickDialDbUtils.queryQuickDialsByLanguage("", true);
		
		while (cursor.moveToNext()) {
			QuickDialInfo info = QuickDialDbUtils.cursorToQuickDial(cursor);
			JSONObject jsonObject = toJsonObject(info);
			// A locked entry is a folder, and its children are nested under "content" of the same
			// JSON object.
			if (info.locked) {
				this.putFolderContent(jsonObject, info.rowId);
			}
			
			array.put(jsonObject);
		}
        cursor.close();
		
		return array;
	}

	private boolean putFolderContent(JSONObject jObject, long folderId) {
		// A folder with no children still gets an empty content array, and this method returns
		// true in every case.
		Cursor cursor = QuickDialDbUtils.queryChildren(folderId, 0, true);
		
		JSONArray contentArray = new JSONArray();
		while (cursor.moveToNext()) {
			QuickDialInfo info = QuickDialDbUtils.cursorToQuickDial(cursor);
			JSONObject jsonObject = toJsonObject(info);

			contentArray.put(jsonObject);
		}

		try {
			jObject.put("content", contentArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cursor.close();
		return true;
	}


	private JSONObject toJsonObject(QuickDialInfo item) {
		JSONObject obj = new JSONObject();
		try {		
			obj.put("qdid", item.quickDialId);
			obj.put("title", item.title);
			obj.put("url", item.url);
			// pltc is always sent as 1, whatever platformType the row holds.
			obj.put("pltc",  1);
			obj.put("iu", item.iconUrl);
			obj.put("del", item.deletable ? 1 : 0);
			obj.put("screen", item.screen);
			obj.put("sdk", item.supportSdk);
			obj.put("from", item.supportFrom);
			obj.put("language", item.language);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public boolean dealPullData(String jsonStr) {
		LogUtils.info(dataTag, "dealPullData:" + jsonStr.toString());


		try {
			JSONObject jObject = new JSONObject(jsonStr);
			
			// getInt also accepts the numeric string "0" that toJson writes. A missing ver or
			// malformed JSON throws JSONException and ends in false.
			int ver = jObject.getInt("ver");
			
			if (ver == 0) {
				return this.saveDataArray(jObject.getJSONArray("data"));
			} else {
				return false;
			}
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}


	private boolean saveDataArray(JSONArray array) {
		LogUtils.info(dataTag, "dataJsonObject:" + array.length());
		// position counts only the entries that are kept, so skipped items leave no gap. With
		// content sizes 0, 1 and 3, the first entry gets 0, the second is skipped and the third
		// gets 1.
		int position = 0;
		try {
			// Must run before any write, so that every row present before the pull starts as a
			// candidate for afterDeleteQuickDial.
			loadSourceMap();
			for(int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				QuickDialInfo quickDial = fromJsonObject(item);
				quickDial.position = position;
				JSONArray contentArray = null;
				int contentCount = 0;
				if (item.has("content")) {
					contentArray = item.getJSONArray("content");
					contentCount = contentArray.length();
				}
				//content 数量恰为1时直接忽略该项
				if (contentCount == 1) {
					continue;
				} else {
					position++;
					// More than one child makes a folder. No content, or an empty array, makes a
					// plain top-level entry with folderId -1.
					if (contentCount > 1) {
						quickDial.locked = true;
					} else {
						quickDial.locked = false;
					}
					quickDial.folderId = -1;
					quickDial.mode = 0;
					
					LogUtils.info(dataTag, "quickDial:" + quickDial.toString());
					
					if (quickDial.locked) {
						quickDial.userModified = 0;
						// The folder row is inserted first so that its rowId can serve as the
						// parent id of its children. Folder rows are always inserted and never
						// matched by URL.
						quickDial.rowId = QuickDialDbUtils.insertQuickDial(quickDial, false);						

						if (!dealFolderJsonArray(quickDial, contentArray)) {
							return false;
						}

						// The row was inserted before dealFolderJsonArray decided whether the
						// folder shows, so a hidden folder gets showing 1 written onto the new row
						// afterwards.
						if (quickDial.mode == 1) {
							LogUtils.warn("log", "qd folder hide " + quickDial.toString());
							ContentValues values = new ContentValues();
							values.put("showing", 1);
							QuickDialDbUtils.updateById(values, quickDial.rowId);
						}

					} else {
						// Entries that should not show are still stored, with mode 1.
						if (!QuickDialHelper.getInstance().shouldShow(quickDial)) {
							quickDial.mode = 1;
							LogUtils.warn("log", "qd hide " + quickDial.toString());
						}

						// Matching is by URL only. A match is overwritten in place, and a new row
						// has its icon bytes fetched now.
						QuickDialInfo dbItem = QuickDialDbUtils.getQuickDialByUrl(quickDial.url);

						if (dbItem == null) {
							String imgUrl = quickDial.iconUrl;
							
							if (!TextUtils.isEmpty(imgUrl)) {
								quickDial.iconData = QuickDialIconHelper.getIconBytes(imgUrl);
							}
							
							quickDial.userModified = 0;
							quickDial.rowId = QuickDialDbUtils.insertQuickDial(quickDial, false);
						} else {
							updateQuickDial(quickDial, dbItem);
						}						
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	private boolean dealFolderJsonArray(QuickDialInfo dialInfo, JSONArray contentArray) {
		LogUtils.info(dataTag, "dealFolderJsonObject:" + "rowId:" + dialInfo.rowId + " size:" + contentArray.length());

		boolean visible = false;
		try {
			for (int i = 0; i < contentArray.length(); ++i) {
				JSONObject item = contentArray.getJSONObject(i);				

				QuickDialInfo quickDial = fromJsonObject(item);
				// Children are positioned by their index inside content, starting at 0 in each
				// folder.
				quickDial.position = i;
				quickDial.folderId = dialInfo.rowId;
				quickDial.locked = false;
				

				if (!QuickDialHelper.getInstance().shouldShow(quickDial)) {
					quickDial.mode = 1;
					LogUtils.warn("log", "qd hide " + quickDial.toString());
				} else {
					visible = true;
				}

				QuickDialInfo dbItem = QuickDialDbUtils.getQuickDialByUrl(quickDial.url);
				if (dbItem == null) {
					LogUtils.info(dataTag, quickDial.iconUrl);
					
					if (!TextUtils.isEmpty(quickDial.iconUrl)) {
						quickDial.iconData = QuickDialIconHelper.getIconBytes(quickDial.iconUrl);
					}
					
					quickDial.userModified = 0;					
					
					QuickDialDbUtils.insertQuickDial(quickDial, false);
				} else {
					updateQuickDial(quickDial, dbItem);
				}				
			}
			// 子项都不显示时隐藏文件夹
			if (!visible) {
				dialInfo.mode = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	private QuickDialInfo fromJsonObject(JSONObject obj) {
		QuickDialInfo quickDialInfo = new QuickDialInfo();
		// A JSONException stops reading at the failing field, and the partly filled object is
		// still returned.
		try {
			if (obj.has("qdid")) {
				// A qdid of -1 sets source 2, and any other value sets source 1. Without qdid,
				// source keeps the object's initial value.
				quickDialInfo.quickDialId = obj.getInt("qdid");
				if (quickDialInfo.quickDialId == -1) {
					quickDialInfo.source = 2;
				} else {
					quickDialInfo.source = 1;
				}
			}
			if (obj.has("title")) {
				quickDialInfo.title = obj.getString("title");
			}
			if (obj.has("url")) {
				quickDialInfo.url = obj.getString("url");
			}
			if (obj.has("pltc")) {
				quickDialInfo.platformType = obj.getInt("pltc");
			}
			if (obj.has("ct")) {
				quickDialInfo.createTime = obj.getLong("ct");
			}
			if (obj.has("iu")) {
				quickDialInfo.iconUrl = obj.getString("iu");
			}
			if (obj.has("del")) {
				quickDialInfo.deletable = obj.getInt("del") == 1;
			}
			if (obj.has("screen")) {
				quickDialInfo.screen = obj.getString("screen");
			}
			if (obj.has("from")) {
				quickDialInfo.supportFrom = Integer.valueOf(obj.getString("from"));
			}
			if (obj.has("sdk")) {
				quickDialInfo.supportSdk = Integer.valueOf(obj.getString("sdk"));
			}
			if (obj.has("language")) {
				quickDialInfo.language = obj.getString("language");
			}
			// Entries with content keep their initial locked and folderId values; saveDataArray
			// sets both afterwards.
			if (!obj.has("content")) {
				quickDialInfo.locked = false;
				quickDialInfo.folderId = -1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return quickDialInfo;
	}
	
	private void updateQuickDial(QuickDialInfo pullItem, QuickDialInfo dbItem) {
		ContentValues values = new ContentValues();
		values.put("quickdial_id", pullItem.quickDialId);
		// Title, URL and icon URL are trimmed and quote-escaped, and the escaped icon URL is also
		// written back to pullItem for the comparison below.
		values.put("title", UrlUtils.escapeQuotes(pullItem.title != null ? pullItem.title.trim() : null));
		values.put("url", UrlUtils.escapeQuotes(pullItem.url != null ? pullItem.url.trim() : null));
		pullItem.iconUrl = UrlUtils.escapeQuotes(pullItem.iconUrl != null ? pullItem.iconUrl.trim() : null);
		values.put("icon_url", pullItem.iconUrl);
		
		// pullItem.iconData is only filled for inserts, so a changed icon URL clears the stored icon.
		// fetchMissingIcons runs after the pull.
		if (!TextUtils.isEmpty(pullItem.iconUrl) && !pullItem.iconUrl.equals(dbItem.iconUrl)) {
			values.put("icon", pullItem.iconData);
		}
		
		values.put("source", pullItem.source);
		values.put("position", pullItem.position);
		values.put("deletable", pullItem.deletable);				
		values.put("deleted", 0);
		values.put("screen", pullItem.screen);
		values.put("language", pullItem.language);
		values.put("is_folder", pullItem.locked);
		values.put("parent_id", pullItem.folderId);
		values.put("pltc", pullItem.platformType);
		// showing keeps the existing row's mode rather than the mode computed for pullItem.
		values.put("showing", dbItem.mode);
		values.put("user_modified", 0);
		values.put("s_f", pullItem.supportFrom);
		values.put("s_d", pullItem.supportSdk);

		QuickDialDbUtils.updateById(values, dbItem.rowId);
		// Removing the row from the map keeps afterDeleteQuickDial from flagging or deleting it.
		sourceById.remove(dbItem.rowId);
	}
	
	public void updateDeleteStats() {
		LogUtils.info(dataTag, "updateDeleteStats");
		
		SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();

		String deletedArgs[] = {"1", "1"};
		// Deletes rows with deleted = 1 unless their source is 1, so flagged rows with source 1
		// stay in the table.
		db.delete("mxquickdial"
				, "deleted = ? and source != ? "
				, deletedArgs);
		
		ContentValues values = new ContentValues();
		values.put("user_modified", 0);
		// There is no where clause, so user_modified is reset on every row.
		db.update("mxquickdial", values, null, null);
	}

	public void loadSourceMap() {
		// Cleared first, so an instance that is used again starts from the table's current rows.
		sourceById.clear();
		Cursor cursor = QuickDialDbUtils.query(null, null, null, null);
		
		while (cursor.moveToNext()) {
			long id = CursorUtils.getLong(cursor, "_id");
			int source = CursorUtils.getInt(cursor, "source");
			sourceById.put(id, source);
		}
        cursor.close();
	}

	public void afterDeleteQuickDial() {
		LogUtils.info(dataTag, "afterDeleteQuickDial");
		
		SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
		
		for (Map.Entry<Long, Integer> e : sourceById.entrySet()) {
			long id = e.getKey();
			int source = e.getValue();
			String[] selectionArgs = {id + ""};

			// Leftover rows with source 1 are kept and flagged deleted, and updateDeleteStats
			// leaves them as well. Rows with any other source are removed at once.
			if (source == 1) {
				ContentValues values = new ContentValues();
				values.put("deleted", 1);
				db.update("mxquickdial", values, "_id = ? ", selectionArgs);
			} else {
				db.delete("mxquickdial", "_id = ? ", selectionArgs);
			}
		}
	}
}
