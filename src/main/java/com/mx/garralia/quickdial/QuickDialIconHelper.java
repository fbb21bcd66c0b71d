package com.mx.garralia.quickdial;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.async.AsyncTask2;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickDialIconHelper {
    private static final String LOG_TAG = "QuickDialIconHelper";
    
    /**
     * Example: a URL maps to its MD5 hex string appended to quickDialDir, so equal URLs always
     * share one file.
     */
    public static String getIconPath(String url) {
        String name = CryptoUtils.md5HexBytes(url.getBytes());
        return AppEnvironment.quickDialDir + name;
    }
    
    /**
     * Re-encodes the stored file as PNG; returns null when the file is missing or cannot be
     * decoded.
     */
    public static byte[] getIconBytes(String url) {
        String iconName = getIconPath(url);
        if (FileUtils.exists(iconName)) {
            Bitmap bm = BitmapFactory.decodeFile(iconName);
            if (bm != null) {
                return ImageUtils.toPngBytes(bm);
            }
        }

        return null;
    }
    
    /**
     * Synchronized on the class so two scans cannot queue duplicate downloads for the same rows.
     */
    public synchronized static void fetchMissingIcons() {
        Cursor cursor = QuickDialDbUtils.queryWithoutIcon();
        try {
            if (cursor != null) {
                QuickDialIconHelper.fillMissingIcons(cursor);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
    
    private static void fillMissingIcons(Cursor c) {
        ArrayList<QuickDialInfo> items = new ArrayList<>();
        while(c.moveToNext()) {
            QuickDialInfo qd = QuickDialDbUtils.cursorToQuickDial(c);
            LogUtils.info("findNormalAddressIcon", "url:" + qd.url);
            // Internal pages take their icon URL from the XML resource; other rows with no icon
            // URL use the remote lookup, and rows that already have one keep it.
            if(qd.url.startsWith("mx://") && TextUtils.isEmpty(qd.iconUrl)) {
                qd.iconUrl = QuickDialHelper.getInstance().getIconByUrl(qd.url);
            } else if (TextUtils.isEmpty(qd.iconUrl)) {
                qd.iconUrl = QuickDialIconHelper.fetchIconUrl(qd.url);
            }
            // Only rows that end with an icon URL are queued, so a failed lookup leaves the row to
            // be retried on the next scan.
            if (!TextUtils.isEmpty(qd.iconUrl)) {
                items.add(qd);
            }
        }
        
        if (items.size() > 0) {
            IconSaveTask iconSaveTask = new IconSaveTask(8388626, items);
            TaskManager.getInstance().executeTask(iconSaveTask);
        }
    }
    
    //重量级操作，启动后台线程执行
    public static String fetchIconUrl(String url) {
        LogUtils.warn("findNormalAddressIcon", "url:" + url);

        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            // "+" is escaped first because URLDecoder turns it into a space; for example "a+b"
            // becomes "a%2Bb" and decodes back to "a+b". If decoding fails, the raw URL is sent.
            url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http");
        builder.authority("icons.example");
        builder.appendQueryParameter("type", "4");
        builder.appendQueryParameter("url", url);
        String getUrl = builder.toString();

        LogUtils.warn("findNormalAddressIcon", "getUrl:" + getUrl);

        if (TextUtils.isEmpty(getUrl)) {
            return "";
        }
        String str = "";
        try {
            String body = HttpClient.downloadString(getUrl);

            LogUtils.warn("findNormalAddressIcon", "body:" + body);
            if (TextUtils.isEmpty(body)) {
                return "";
            }

            JSONObject obj = new JSONObject(body);
            str = obj.optString("png-url");
            LogUtils.warn("findNormalAddressIcon", "iconUrl:" + str);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return str;
    }

    /**
     * Holds the list it was given, not a copy, and downloads each icon in turn in the background.
     */
    public static class IconSaveTask extends AsyncTask2 {
        public static final int RECEIVE_IMAGE = 1;
        
        private ArrayList<QuickDialInfo> mItems = new ArrayList<QuickDialInfo>();
        Handler mHandler = null;

        public IconSaveTask(int priority, ArrayList<QuickDialInfo> items) {
            super(null, priority);
            if (mItems.size() > 0) {
                mItems.clear();
            }
            mItems = items;
        }
        
        @Override
        protected void doTaskInBackground() {
            int num = mItems.size();
            if (num > 0) {
                for (int i = 0; i < num; i++) {
                    String decodeUrl = mItems.get(i).iconUrl;
                    try {
                        // Falls back to the undecoded icon URL when decoding fails.
                        decodeUrl = URLDecoder.decode(mItems.get(i).iconUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                    }
                    byte[] bytes = null;
                    try {
                        bytes = HttpClient.downloadBytes(decodeUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Called even when the download failed, in which case null is written to the
                    // icon column.
                    saveIcon(mItems.get(i), bytes);
                }

                if (num > 0) {
                    // A delayed refresh event after the whole batch, in addition to the per-icon
                    // events from saveIcon.
                    ActivityUtils.postEventDelayed(2000L, new QuickDialEvent(4));
                }
            }
        }

        protected void saveIcon(QuickDialInfo item, byte[] bytes) {
            SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
            ContentValues values = new ContentValues();
            values.put("icon_url", item.iconUrl);
            values.put("icon", bytes);
            // Matches by page URL, so every row with that URL gets the same icon.
            db.update("mxquickdial", values, "url = ?", new String[] { item.url });
            if (bytes != null) {
                BusProvider.getInstance().post(new QuickDialEvent(4));
            }
        }
    }
}
