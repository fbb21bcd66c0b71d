/*
 * Saves and loads InlandNewsItem rows in news_content. insertNewsItem and readInlandNews pair each
 * field with a fixed column, and many column names differ from the field they hold, so the two
 * methods must stay in step. Images pass through NewsCommonUtils' JSON helpers. saveInlandNews
 * wraps the inserts for one list in a single transaction.
 */
package com.mx.garralia.homepage.news.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsInlandDbUtils {
    private static final String LOG_CAT = "NewsInlandDBUtils";

    /**
     * The selection, arguments, order and limit go unchanged to SQLiteDatabase.query over all
     * columns. A missing database gives null; otherwise the cursor is read and closed by
     * readInlandNews.
     */
    public static List<InlandNewsItem> queryInlandNews(String where, String[] tags, String orderby, String limit) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db != null) {
            return readInlandNews(db.query("news_content", null, where, tags, null, null, orderby, limit));
        } else {
            return null;
        }
    }

    /**
     * channelName is used only in the log; each row's channel comes from the item's own
     * channelName. A null list or database gives false, and an empty list gives true. A failed
     * item does not stop the loop: the transaction is still marked successful, so the other rows
     * commit, but false is returned.
     */
    public static boolean saveInlandNews(List<InlandNewsItem> newsItems, String channelName) {
        boolean isSaved = false;
        if (newsItems != null) {
            isSaved = true;
            LogUtils.warn(LOG_CAT, "saveRefreshData category=" + channelName
                    + " news item size = " + newsItems.size());
            SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
            if (db == null) {
                return false;
            }
            db.beginTransaction();
            for (int i = 0; i < newsItems.size(); i++) {
                if (!insertNewsItem(db, newsItems.get(i))) {
                    LogUtils.info(LOG_CAT, newsItems.get(i).title + " insert faild");
                    isSaved = false;
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return isSaved;
    }

    /**
     * Both a thrown exception and a -1 from db.insert (a rejected row) give false. A null item or
     * database also gives false.
     */
    private synchronized static boolean insertNewsItem(SQLiteDatabase db, InlandNewsItem newsItem) {
        boolean inserted = false;
        if (newsItem != null && db != null) {
            try {
                ContentValues values = new ContentValues();
                // Each field goes to the column that readInlandNews reads back into the same
                // field, for example detailUrl in news_itype, category in news_url and publishTime
                // in news_price.
                values.put("news_id", newsItem.itemId);
                values.put("news_channel_name", newsItem.channelName);
                values.put("news_click_num", newsItem.playCount);
                values.put("news_comments_num", newsItem.commentCount);
                values.put("news_content", newsItem.subtitle);
                values.put("news_favorite_num", newsItem.viewType);
                values.put("news_hot_tag", newsItem.tag);
                values.put("news_itype", newsItem.detailUrl);
                values.put("news_order_url", newsItem.shareUrl);
                values.put("news_url", newsItem.category);
                values.put("news_price", newsItem.publishTime);
                values.put("news_reco_id", newsItem.recommendId);
                values.put("news_reco_tag", newsItem.mediaType);
                values.put("news_related_query", newsItem.lastReadTag);
                values.put("news_share_num", newsItem.readState);
                values.put("news_snippet", newsItem.summary);
                values.put("news_source_mining", newsItem.description);

                values.put("news_src", newsItem.source);
                // Stored as JSON text. Null images become "", which imagesFromJson reads back as
                // null.
                values.put("news_image_path", NewsCommonUtils.imagesToJson(newsItem.images));
                values.put("news_image_url", newsItem.coverUrl);
                values.put("news_sub_type", newsItem.iconUrl);
                values.put("news_time", newsItem.time);
                values.put("news_title", newsItem.title);
                values.put("news_type", newsItem.typeName);
                // news_insert_time holds fetchOffset, and NewsDbUtils.deleteRedundantNews orders
                // inland rows by it.
                values.put("news_insert_time", newsItem.fetchOffset);
                // The hasRead column holds sortWeight; NewsDbUtils.markNewsRead sets it to 1.
                values.put("hasRead", newsItem.sortWeight);

                long newsId = db.insert("news_content", null, values);
                if (newsId != -1) {
                    inserted = true;
                }
            } catch (Exception e) {
                LogUtils.error("NewsModuleController", "insertNewsItem failed title="
                        + newsItem.title + " id =" + newsItem.itemId);
                e.printStackTrace();
            }
        }
        return inserted;
    }

    /**
     * Closes the cursor on every path. A SQLException returns null instead of a partial list.
     * Other runtime exceptions propagate after the cursor is closed.
     */
    public static List<InlandNewsItem> readInlandNews(Cursor cursor) {
        if (cursor != null) {
            List<InlandNewsItem> result = new ArrayList<InlandNewsItem>();
            try {
                while (cursor.moveToNext()) {
                    InlandNewsItem item = new InlandNewsItem();
                    item.itemId = cursor.getString(cursor
                            .getColumnIndex("news_id"));
                    item.channelName = cursor.getString(cursor.getColumnIndex("news_channel_name"));
                    item.playCount = cursor.getInt(cursor.getColumnIndex("news_click_num"));
                    item.commentCount = cursor.getInt(cursor.getColumnIndex("news_comments_num"));
                    item.subtitle = cursor.getString(cursor.getColumnIndex("news_content"));
                    item.viewType = cursor.getInt(cursor.getColumnIndex("news_favorite_num"));
                    item.tag = cursor.getInt(cursor.getColumnIndex("news_hot_tag"));
                    item.detailUrl = cursor.getString(cursor.getColumnIndex("news_itype"));
                    item.shareUrl = cursor.getString(cursor.getColumnIndex("news_order_url"));
                    item.category = cursor.getString(cursor.getColumnIndex("news_url"));
                    item.publishTime = cursor.getString(cursor.getColumnIndex("news_price"));
                    item.recommendId = cursor.getString(cursor.getColumnIndex("news_reco_id"));
                    item.mediaType = cursor.getInt(cursor.getColumnIndex("news_reco_tag"));
                    item.lastReadTag = cursor.getString(cursor.getColumnIndex("news_related_query"));
                    item.readState = cursor.getInt(cursor.getColumnIndex("news_share_num"));
                    item.summary = cursor.getString(cursor.getColumnIndex("news_snippet"));
                    item.description = cursor.getString(cursor.getColumnIndex("news_source_mining"));
                    item.source = cursor.getString(cursor.getColumnIndex("news_src"));
                    item.iconUrl = cursor.getString(cursor.getColumnIndex("news_sub_type"));
                    item.time = cursor.getString(cursor.getColumnIndex("news_time"));
                    item.title = cursor.getString(cursor.getColumnIndex("news_title"));
                    item.typeName = cursor.getString(cursor.getColumnIndex("news_type"));
                    // Same JSON format that insertNewsItem wrote through imagesToJson.
                    item.images = NewsCommonUtils.imagesFromJson(cursor.getString(cursor.getColumnIndex("news_image_path")));
                    item.coverUrl = cursor.getString(cursor.getColumnIndex("news_image_url"));
                    item.fetchOffset = cursor.getLong(cursor.getColumnIndex("news_insert_time"));
                    item.sortWeight = cursor.getInt(cursor.getColumnIndex("hasRead"));
                    item.visible = false;
                    result.add(item);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            } finally {
                cursor.close();
            }
            return result;
        } else {
            return null;
        }
    }

}
