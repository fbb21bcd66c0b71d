/*
 * Stores one favicon per host in the mxfavicon table, as PNG bytes in the favicon column. Writes
 * go through storeFavicon, which keeps an existing icon unless asked to overwrite. Reads look up
 * the host of a URL and decode the stored bytes. A row written from a null or recycled bitmap
 * holds only the host, and getHostsWithoutFavicon lists such rows.
 */
package com.mx.garralia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.text.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

public class FaviconDb {

	public static class FaviconStore {
		public static String TAG = "mx_favicon_db_wrapper";

		public static void saveFaviconAsync(final String url, final Bitmap icon) {
			if (icon == null || TextUtils.isEmpty(url))
				return;

			// Runs on the shared executor after one second and never overwrites an icon already
			// stored for the host.
			AsyncExecutor.getInstance().postDelayed(new Runnable() {
				@Override
				public void run() {
					saveFaviconIfMissing(url, icon);
				}
			}, 1000);
		}

		public static boolean overwriteFavicon(String originalUrl, Bitmap favicon) {
			return storeFavicon(originalUrl, favicon, true);
		}

		public static boolean storeFavicon(String originalUrl, Bitmap favicon, boolean overwrite) {
			byte[] iconData = getFaviconBytes(UrlUtils.addHttpScheme(originalUrl));
			// Because rows are keyed by host, two URLs on the same host share one icon.
			if (iconData == null || overwrite) {
				SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();

				ContentValues values = new ContentValues();
				String url = UrlUtils.addHttpScheme(originalUrl);
				String host = UrlUtils.getHost(url);

				values.put("host", host);
				// A missing or recycled bitmap still writes the host, leaving the favicon column
				// empty.
				if (favicon != null && !favicon.isRecycled()) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					if (!favicon.isRecycled()) {
						favicon.compress(Bitmap.CompressFormat.PNG, 100, os);
						iconData = os.toByteArray();
						values.put("favicon", iconData);
					}
				}
				try {
					db.replace("mxfavicon", null, values);
					values.clear();
				} catch (SQLiteDiskIOException e) {
					e.printStackTrace();
				}
			}
			// The result is true whether or not a row was written.
			return true;
		}

		public static boolean saveFaviconIfMissing(String originalUrl, Bitmap favicon) {
			return storeFavicon(originalUrl, favicon, false);
		}

		public static byte[] getFaviconBytes(String url) {
			SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();

			byte[] blob = null;
			String host = UrlUtils.getHost(url);
			// A URL with no host returns null without querying.
			if (TextUtils.isEmpty(host))
				return null;

			try {
				Cursor cursor = db.query("mxfavicon", new String[] { "favicon" }, "host =?", new String[] { host }, null, null, null);
				if (cursor.moveToNext())
					blob = cursor.getBlob(cursor.getColumnIndexOrThrow("favicon"));
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return blob;
		}

		public static Bitmap getFavicon(String url) {
			url = UrlUtils.addHttpScheme(url);
			byte[] icon = getFaviconBytes(url);
			if (icon != null) {
				// Bytes that are not a decodable image give null from BitmapFactory.
				return BitmapFactory.decodeByteArray(icon, 0, icon.length);
			} else {
				return null;
			}
		}

		/**
		 * Lists the hosts of rows whose favicon column is null, for example rows saved without a
		 * bitmap.
		 */
		public static List<String> getHostsWithoutFavicon() {
			SQLiteDatabase db = BrowserDatabase.getInstance().getCommonDatabase();
			Cursor cursor = db.query("mxfavicon", null, "favicon is null", null, null, null, null);

			List<String> hostList = new LinkedList<>();
			while (cursor.moveToNext()) {
				hostList.add(cursor.getString(cursor.getColumnIndex("host")));
			}
			cursor.close();
			return hostList;
		}
	}
}
