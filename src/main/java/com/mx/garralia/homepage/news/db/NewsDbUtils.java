/*
 * Trims stored news per channel and marks items read. Inland items live in news_content and all
 * others in overseas_news_content. Statements are built as strings, with every value escaped by
 * sqlEscapeString.
 */
package com.mx.garralia.homepage.news.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.brisarex.log.LogUtils;

public class NewsDbUtils {
    private static final String LOG_CAT = "NewsDBUtils";

    /**
     * Keeps the newest reservedNum rows of a channel and deletes the rest; inland rows are ordered
     * by news_insert_time and overseas rows by news_seq. The outer count guard deletes nothing
     * until the channel has more than reservedNum rows. Example: reservedNum 50 with 80 rows
     * deletes the 30 oldest. Locale and language narrow only the overseas table, but they must be
     * non-empty in both cases or nothing happens.
     */
    public static void deleteRedundantNews(String channelName, int reservedNum, boolean isInland, String locale, String language) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db != null && !TextUtils.isEmpty(channelName) && reservedNum > 0
                && !TextUtils.isEmpty(locale) && !TextUtils.isEmpty(language)) {

            String tableName = isInland ? "news_content" : "overseas_news_content";
            String orderColName = isInland ? "news_insert_time" : "news_seq";
            String criticalSql = "delete from " + tableName;

            StringBuilder querySql = new StringBuilder();
            querySql.append("select * from ").append(tableName).
            append(" where ").append("(select count(*) from ").
            append(tableName).append(" where ").
            append("news_channel_name=").append(DatabaseUtils.sqlEscapeString(channelName));
            if(!isInland){
                querySql.append(" and news_locale =").append(DatabaseUtils.sqlEscapeString(locale)).
                append(" and news_language =").append(DatabaseUtils.sqlEscapeString(language)).append(" ");
            }

            querySql.append(") > ").append(reservedNum).append(" and ").append("news_id in ").append("(select news_id ").
            append("from ").append(tableName).append(" where news_channel_name=").
            append(DatabaseUtils.sqlEscapeString(channelName));

            if(!isInland){
                querySql.append(" and news_locale =").append(DatabaseUtils.sqlEscapeString(locale)).
                append(" and news_language =").append(DatabaseUtils.sqlEscapeString(language)).append(" ");
            }
            querySql.append(" order by ").append(orderColName).append(" desc limit (select count(*) from ").append(tableName).append(") offset ").
            append(reservedNum).append(")");

            LogUtils.warn(LOG_CAT, "fetch news to be deleted: " + querySql);

            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append(criticalSql).append(" where ").append("(select count(*) from ").append(tableName).append(" where ").append("news_channel_name=").
            append(DatabaseUtils.sqlEscapeString(channelName));

            if(!isInland){
                deleteSql.append(" and news_locale =").append(DatabaseUtils.sqlEscapeString(locale)).append(" and news_language =").append(DatabaseUtils.sqlEscapeString(language)).append(" ");
            }

            deleteSql.append(") > ").append(reservedNum).append(" and ").append("news_id in ").append("(select news_id ").
            append("from ").append(tableName).append(" where news_channel_name=").
            append(DatabaseUtils.sqlEscapeString(channelName));

            if(!isInland){
                deleteSql.append(" and news_locale =").append(DatabaseUtils.sqlEscapeString(locale)).append(" and news_language =").append(DatabaseUtils.sqlEscapeString(language)).append(" ");
            }

            // SQLite allows OFFSET only after a LIMIT, so the whole table's row count serves as a
            // limit large enough to select every row past the first reservedNum.
            deleteSql.append(" order by ").append(orderColName).append(" desc limit (select count(*) from ").append(tableName).append(") offset ").
            append(reservedNum).append(")");

            LogUtils.warn(LOG_CAT, "delete redundant history data rawSql = " + deleteSql);
            // execSQL throws on SQL errors, and nothing here catches them.
            db.execSQL(deleteSql.toString());
        }
    }

    /**
     * Sets hasRead=1 on every row with this news_id in the chosen table, whatever its channel. An
     * empty id or a missing database does nothing. For inland rows that column holds sortWeight,
     * which NewsItemConverter treats as read when it equals 1.
     */
    public static void markNewsRead(boolean isInland, String itemId) {
        LogUtils.warn(LOG_CAT, "isInland->" + isInland + "; newsId->" + itemId);
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (db != null && !TextUtils.isEmpty(itemId)) {
            String tableName = isInland ? "news_content" : "overseas_news_content";
            String sql = "UPDATE " + tableName + " SET hasRead=1 WHERE news_id=" + DatabaseUtils.sqlEscapeString(itemId) + ";";
            db.execSQL(sql);
        }
    }

}
