/*
 * Stores and reads news channel rows in the news_channel_ex table of the browser's current
 * database, and maps each row to a ChannelItemModel. replaceChannels deletes the rows for one
 * locale and language, then inserts a new list that shares one update time. queryChannels reads
 * one filtered set and falls back to ChannelManager's in-memory lists when the database is null or
 * returns no rows. Both query methods turn cursors into models through readChannels, which closes
 * the cursor it is given.
 */
package com.mx.garralia.homepage.news.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.homepage.news.channel.ChannelManager;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsChannelDbUtils {
    private static final String LOG_CAT = "NewsChannelDBUtils";

    /**
     * Inserts run only when deleteChannels reports success, which here only means a database was
     * open. The delete is not part of insertChannels' transaction, so when the inserts fail or
     * channels is null, the locale's old rows are already gone and false is returned. Inserted
     * rows take locale and language from each channel's englishName and englishCode, not from
     * these parameters.
     */
    public static boolean replaceChannels(List<ChannelItemModel> channels, long time, String locale, String language) {
        boolean isReplaced = deleteChannels(locale, language);
        if (isReplaced) {
            isReplaced = insertChannels(channels, time);
        }
        return isReplaced;
    }

    /**
     * Falls back to the channel manager's lists when the database is missing or has no matching rows.
     */
    public synchronized static List<ChannelItemModel> queryChannels(boolean isUserSelected, String locale, String language, boolean isInland) {
        // When no database is open this is null, and the else branch serves the in-memory lists
        // instead.
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        List<ChannelItemModel> result = null;
        if (db != null) {
            // Flags are compared as 1/0 integers, which is how the Boolean values put by
            // insertChannels are stored.
            String select = "select * from news_channel_ex where channel_user_selected == " + (isUserSelected ? 1 : 0);
            // An empty or null locale or language drops that filter, so rows of every locale
            // match. Values are escaped with sqlEscapeString because they are concatenated into
            // the SQL.
            if (!TextUtils.isEmpty(locale)) {
                select += " and channel_locale = " + DatabaseUtils.sqlEscapeString(locale);
            }
            if (!TextUtils.isEmpty(language)) {
                select += " and channel_language = " + DatabaseUtils.sqlEscapeString(language);
            }
            select += " and channel_is_inland == " + (isInland ? 1 : 0);
            // readChannels returns null for a null cursor or a read error, and the check below
            // handles that like an empty result.
            result = readChannels(db.rawQuery(select, null));
            if (result != null && result.size() != 0) {
                if (!isUserSelected) {
                    LogUtils.info(LOG_CAT, "sys size=" + result.size());
                }
            } else {
                // Fallback: user-selected queries get getAllChannels, system queries get
                // getSelectedChannels. Both lists are fetched either way so the system size can be
                // logged. Example: isUserSelected=false with zero matching rows returns
                // getSelectedChannels().
                result = ChannelManager.getInstance().getAllChannels();
                List<ChannelItemModel> sysResult = ChannelManager.getInstance().getSelectedChannels();
                LogUtils.info(LOG_CAT, "sys size=" + sysResult.size());
                if (!isUserSelected) {
                    result = sysResult;
                }
            }
            return result;
        } else {
            // Same fallback as above, used when no database is open.
            result = ChannelManager.getInstance().getAllChannels();
            List<ChannelItemModel> sysResult = ChannelManager.getInstance().getSelectedChannels();
            LogUtils.info(LOG_CAT, "sys size=" + sysResult.size());
            if (!isUserSelected) {
                result = sysResult;
            }
        }
        return result;
    }

    /**
     * Unlike queryChannels, this binds exact values and has no fallback, so a missing database
     * gives null. String.valueOf turns a null locale into the text "null", which matches only rows
     * that store that text.
     */
    public static List<ChannelItemModel> queryChannelsByLocale(String locale, String language) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        List<ChannelItemModel> result = null;
        if (db != null) {
            String select = "select * from news_channel_ex where channel_locale = ? and channel_language = ?";
            result = readChannels(db.rawQuery(select, new String[]{String.valueOf(locale), String.valueOf(language)}));
        }
        return result;
    }

    /**
     * Returns true whenever a database is open. execSQL gives no row count, so true says nothing
     * about how many rows were removed.
     */
    public static boolean deleteChannels(String locale, String language) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        boolean isDeleted = false;
        if (db != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("delete from news_channel_ex where channel_locale = ? and channel_language = ?");
            db.execSQL(sb.toString(), new Object[]{String.valueOf(locale), String.valueOf(language)});
            isDeleted = true;
        }
        return isDeleted;
    }

    /**
     * Returns null for a null cursor. Any exception while reading throws away the rows read so far
     * and also returns null, never a partial list. The finally block closes the cursor on every
     * path.
     */
    private static List<ChannelItemModel> readChannels(Cursor cursor) {
        if (cursor != null) {
            List<ChannelItemModel> result = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    ChannelItemModel item = new ChannelItemModel();
                    item.channelId = cursor.getInt(cursor
                            .getColumnIndex("channel_id"));
                    item.name = cursor.getString(cursor
                            .getColumnIndex("channel_name"));
                    item.isFixed = cursor.getInt(cursor
                            .getColumnIndex("channel_is_fixed")) == 1;
                    item.order = cursor.getInt(cursor
                            .getColumnIndex("channel_order"));
                    item.isUserSelected = cursor.getInt(cursor
                            .getColumnIndex("channel_user_selected")) == 1;
                    item.typeName = cursor.getString(cursor
                            .getColumnIndex("channel_type_name"));
                    item.column = cursor.getInt(cursor
                            .getColumnIndex("channel_column"));
                    // channel_locale goes into englishName and channel_language into englishCode,
                    // the same pairing insertChannels writes, so both sides must change together.
                    item.englishName = cursor.getString(cursor
                            .getColumnIndex("channel_locale"));
                    item.englishCode = cursor.getString(cursor
                            .getColumnIndex("channel_language"));
                    item.isChinese = cursor.getInt(cursor
                            .getColumnIndex("channel_is_inland")) == 1;
                    // The selected flag is not a stored column; recommend channels are marked
                    // selected here on every load.
                    if (ChannelItemModel.isRecommendChannel(item)) {
                        item.isSelected = true;
                    }
                    result.add(item);
                }
            } catch (Exception e) {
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

    /**
     * All rows go in one transaction. db.insert returns -1 instead of throwing when a row is
     * rejected, so such a row is skipped while the rest still commit and true is returned. Only a
     * thrown exception reaches endTransaction without setTransactionSuccessful, which rolls back
     * every insert.
     */
    public synchronized static boolean insertChannels(List<ChannelItemModel> channels, long updateTime) {
        boolean isInserted = false;
        ChannelItemModel curChannel = null;
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (channels != null && db != null) {
            db.beginTransaction();
            try {
                for (int i = 0; i < channels.size(); i++) {
                    curChannel = channels.get(i);
                    ContentValues values = new ContentValues();
                    values.put("channel_id", curChannel.channelId);
                    values.put("channel_name", curChannel.name);
                    values.put("channel_is_fixed", curChannel.isFixed);
                    values.put("channel_order", curChannel.order);
                    // Every row written in one call gets the same caller-supplied updateTime.
                    values.put("channel_update_time", updateTime);
                    values.put("channel_user_selected", curChannel.isUserSelected);
                    values.put("channel_type_name", curChannel.typeName);
                    values.put("channel_column", curChannel.column);
                    values.put("channel_locale", curChannel.englishName);
                    values.put("channel_language", curChannel.englishCode);
                    values.put("channel_is_inland", curChannel.isChinese);
                    db.insert("news_channel_ex", null, values);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                isInserted = true;
            } catch (Exception e) {
                e.printStackTrace();
                db.endTransaction();
                isInserted = false;
            }
        }

        return isInserted;
    }
}
