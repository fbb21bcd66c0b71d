/*
 * Keeps the stored news channel list in step with the server. Channels are fetched as JSON over
 * HTTP, parsed into models, and merged into the database per locale and language, while a per-user
 * MD5 of the fetched JSON shows whether the list changed. For account sync, the class writes the
 * local channels as versioned JSON. In the other direction, it applies synced data only when that
 * data has the same language/locale and is newer than the stored update time. Two times act as
 * shared state: the database's channel update time guards merges, and a per-user preference time
 * is sent with outgoing sync data.
 */
package com.mx.garralia.homepage.news.channel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.homepage.news.NewsLocale;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.db.NewsChannelDbUtils;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsApi;
import com.mx.garralia.homepage.news.repository.NewsRepositoryManager;
import com.mx.garralia.statistics.session.NewsStatistics;
import com.mx.garralia.sync.SyncManager;
import com.mx.garralia.sync.SyncUtils;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.text.DateUtils;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSyncer {
    /**
     * Preference keys are prefixed with the user id, so each account keeps its own MD5 for each
     * region.
     */
    private static final String KEY_NEWS_CHANNEL_MD5_INLAND = "news_channel_md5";
    private static final String KEY_NEWS_CHANNEL_MD5_OVERSEAS = "overseas_news_channel_md5";
    private static final String NEWS_REQUEST_CHANNEL_URL = "https://api.news-feed.example/channel/list";
    private static final String CHANNEL_MODIFIED_TIME = "channel_modified_time";
    /**
     * The number of leading channels that assignPositions marks as subscribed.
     */
    private static final int NEWS_USER_CHANNEL_DEFAULT_NUM = 10;
    /**
     * Version written into outgoing sync JSON; syncFromServer also accepts version 1.
     */
    private static final int CHANNEL_SYNC_CUR_VERSION= 2;

    /**
     * Posts the base request parameters as JSON and returns the parsed body. It returns null when
     * there is no response, on an HTTP error, or when the body cannot be parsed. The click
     * statistic is recorded whether or not the request succeeds, and on an HTTP error the body is
     * closed so the connection is released.
     */
    public static JSONObject fetchChannelsFromServer() {
        Response response = HttpClient.post(NEWS_REQUEST_CHANNEL_URL, "application/json", InlandNewsApi.buildBaseParams().toString().getBytes());
        NewsStatistics.recordClick("category");
        JSONObject json = null;
        String content = null;
        if (response != null && response.isSuccessful()) {
            try {
                content = response.body().string();
                json = new JSONObject(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (response != null) {
            try {
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Channels are read only when code is 0; any other code returns null, and optInt also reads a
     * missing code as 0. Each entry takes id, type_name, name and column from the JSON, while
     * englishCode and englishName come from the app's current language and country rather than
     * from the entry. A JSONException from any entry discards the whole list and returns null.
     */
    public static List<ChannelItemModel> parseChannels(JSONObject json) {
        List<ChannelItemModel> itemModels = null;
        if (json != null) {
            try {
                int code = json.optInt("code");
                if (code == 0) {
                    List<ChannelItemModel> channels = new ArrayList<ChannelItemModel>();
                    JSONArray array = json.optJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        int id = jsonObject.optInt("id");
                        String typeName = jsonObject.optString("type_name");
                        String name = jsonObject.optString("name");
                        int column = jsonObject.optInt("column");
                        String english_code = AppEnvironment.language.toLowerCase();
                        String english_name = AppEnvironment.country.toLowerCase();
                        boolean isChinese = true;
                        ChannelItemModel channelItemModel = new ChannelItemModel();
                        channelItemModel.channelId = id;
                        channelItemModel.typeName = typeName;
                        channelItemModel.name = name;
                        channelItemModel.column = column;
                        channelItemModel.englishCode = english_code;
                        channelItemModel.englishName = english_name;
                        channelItemModel.isChinese = isChinese;
                        channels.add(channelItemModel);
                    }
                    itemModels = channels;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemModels;
    }

    /**
     * 将一个频道列表合并到本地。
     * @param itemModelList 要合并的频道列表
     * @param locale 国家
     * @param language 语言
     */
    public static boolean syncChannels(List<ChannelItemModel> itemModelList, String locale, String language) {
        boolean ret = false;
        // Null or empty input changes nothing and returns false. When no update time is stored
        // (-1), the list is given default positions and inserted with time 0; otherwise it is
        // merged with the stored list.
        if (itemModelList != null && itemModelList.size() > 0) {
            long currentTime = getUpdateTime(locale, language);
            if(currentTime == -1) {  // 本地没有数据，走数据初始化流程
                assignPositions(itemModelList);
                ret = NewsChannelDbUtils.insertChannels(itemModelList, 0);
            } else {  // 走数据合并流程
                List<ChannelItemModel> localItemList = NewsChannelDbUtils.queryChannelsByLocale(locale, language);
                if(localItemList != null){
                    // Stored channels keep their stored order, new incoming channels are appended,
                    // and stored channels missing from the incoming list are then dropped, with
                    // membership decided by ChannelItemModel.equals. For example, stored [A,B,C]
                    // with incoming [B,D] becomes [A,B,C,D] and then [B,D].
                    List<ChannelItemModel> mergeItemList = new ArrayList<ChannelItemModel>(localItemList);

                    for(ChannelItemModel item : itemModelList) {
                        if(!mergeItemList.contains(item)) {
                            mergeItemList.add(item);
                        }

                        // These resets apply to the incoming objects, so a channel already in the
                        // stored list keeps its stored object and flags, and only newly appended
                        // channels carry the reset values.
                        item.isUserSelected = false;
                        item.updateTime = currentTime;
                        item.isFixed = false;
                    }

                    Iterator<ChannelItemModel> iterator = mergeItemList.iterator();
                    while (iterator.hasNext()) {
                        if (!itemModelList.contains(iterator.next())) {
                            iterator.remove();
                        }
                    }

                    // The stored rows are deleted before the merged list is inserted; if the
                    // delete reports failure, && skips the insert and the result is false.
                    ret = NewsChannelDbUtils.deleteChannels(locale, language) && NewsChannelDbUtils.insertChannels(mergeItemList, currentTime);
                } else {
                    // An update time exists but the stored list could not be read, so the incoming
                    // list gets default positions and the existing time.
                    assignPositions(itemModelList);
                    ret = NewsChannelDbUtils.insertChannels(itemModelList, currentTime);
                }
            }

            // Unless the session is online-anonymous, the change is flagged for account sync and
            // stored as the modification time. On a first import that time is -1, which
            // buildRequestJson later replaces with the current clock.
            if (!AccountManager.getInstance().isOnlineAnonymous()) {
                SyncUtils.setSyncFlag(true, "pref_news_channel_data_modified");
                saveModifiedTime(currentTime);
            }
        }

        return ret;
    }

    /**
     * Stores the MD5 hex of the JSON text under a per-user key chosen by isChinese; a null json
     * stores nothing, and apply writes asynchronously.
     */
    public static void saveMd5(JSONObject json, boolean isChinese) {
        if (json != null) {
            String keyCode = isChinese ? KEY_NEWS_CHANNEL_MD5_INLAND : KEY_NEWS_CHANNEL_MD5_OVERSEAS;
            SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext())
                    .edit()
                    .putString(AccountManager.getInstance().getUserId() + keyCode, CryptoUtils.md5Hex(json.toString()))
                    .apply();
        }
    }

    /**
     * Compares the MD5 of the JSON text with the value saved by saveMd5 under the same per-user
     * key; a null json always reports no change.
     */
    public static boolean isMd5Changed(JSONObject json, boolean isChinese) {
        if (json != null) {
            String keyCode = isChinese ? KEY_NEWS_CHANNEL_MD5_INLAND : KEY_NEWS_CHANNEL_MD5_OVERSEAS;
            String oldMd5 = SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext())
                    .getString(AccountManager.getInstance().getUserId() + keyCode, "");
            String newMd5 = CryptoUtils.md5Hex(json.toString());
            if (!oldMd5.equals(newMd5)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 将本地频道列表序列化为json
     */
    public static String buildRequestJson() {
        // Returns null if building the JSON fails.
        String retJson = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", CHANNEL_SYNC_CUR_VERSION);
            long updateTime = getModifiedTime();
            // getModifiedTime already falls back to the current time when nothing is stored, so -1
            // appears here only when -1 was saved, as after a first import.
            long time = updateTime == -1? System.currentTimeMillis(): updateTime;
            jsonObject.put("update_time", time);
            jsonObject.put("lan_loc", NewsLocale.joinLanguageAndLocale(AppEnvironment.language.toLowerCase(),
                    AppEnvironment.country.toLowerCase()));

            // Each channel from the repository becomes one entry with id, fixed, type_name, name
            // and column, in list order.
            List<ChannelItemModel> channelItemModelList = NewsRepositoryManager.getInstance().getChannels(true);
            JSONArray arrayJson = new JSONArray();
            for (int i = 0; i < channelItemModelList.size(); i++) {
                JSONObject object = new JSONObject();
                ChannelItemModel itemModel = channelItemModelList.get(i);
                object.put("id", itemModel.channelId);
                object.put("fixed", itemModel.isFixed);
                object.put("type_name", itemModel.typeName);
                object.put("name", itemModel.name);
                object.put("column", itemModel.column);
                arrayJson.put(i, object);
            }

            jsonObject.put("data", arrayJson);
            retJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retJson;
    }

    /**
     * 从服务端同步频道数据到本地
     */
    public static boolean syncFromServer(String syncJson, String locale, String language) {
        // Returns true when the data is deliberately ignored (version 0, a different lan_loc, or
        // data not newer than the stored copy). It returns false for empty input, unknown
        // versions, or JSON errors, and otherwise returns the result of rewriting the stored
        // channels. locale and language must be non-empty, or getUpdateTime throws an
        // IllegalStateException that this method does not catch.
        if (TextUtils.isEmpty(syncJson)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(syncJson);
            int version = jsonObject.optInt("version");
            if (version == 0) {
                return true;
            }
            //只处理版本1和2的数据
            else if (version == CHANNEL_SYNC_CUR_VERSION || version == 1){
                String severLanAndLoc = jsonObject.optString("lan_loc");
                // Data without lan_loc is treated as zh#mx#cn.
                severLanAndLoc = TextUtils.isEmpty(severLanAndLoc) ? NewsLocale.joinLanguageAndLocale("zh", "cn") : severLanAndLoc;
                // Language comes first here, matching the lan_loc format that buildRequestJson
                // writes.
                String localLanAndLoc = NewsLocale.joinLanguageAndLocale(language, locale);
                if (!TextUtils.equals(localLanAndLoc, severLanAndLoc)) {
                    LogUtils.info("NewsChannelSyncer", "version = " + version + " server's lan_loc is different from loacal, severLanAndLoc = " + severLanAndLoc + " localLanAndLoc = " + localLanAndLoc +  ", will give up server data");
                    // Besides discarding the data, a mismatch turns off channel sync.
                    SyncManager.getInstance().setSyncEnabled(false, "news_channel_sync");
                    return true;
                } else {
                    long serverUpdateTime = jsonObject.optLong("update_time");
                    long localUpdateTime = getUpdateTime(locale, language);
                    LogUtils.info("NewsChannelSyncer", "serverUpdateTime = " + DateUtils.formatDateTime(serverUpdateTime) + " localUpdateTime=" + DateUtils.formatDateTime(localUpdateTime));
                    // For example, a server time of 1000 against a stored 1200 is skipped, while a
                    // stored time of -1 (no local data) lets any positive server time through.
                    if (serverUpdateTime <= localUpdateTime) {
                        LogUtils.info("NewsChannelSyncer", "serverUpdateTime <= localUpdateTime, give up refreshing");
                        return true;
                    }
                    LogUtils.info("NewsChannelSyncer", "serverUpdateTime > localUpdateTime, prepare to refresh using server data...");

                    // getJSONArray throws when data is missing, so that case ends in the catch and
                    // returns false.
                    JSONArray array = jsonObject.getJSONArray("data");
                    return applyServerChannels(array, serverUpdateTime, locale, language);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public static void saveModifiedTime(long modifiedTime) {
        String userId = AccountManager.getInstance().getUserId();
        SharedPrefUtils.putLong(ApplicationHolder.getApplicationContext(), userId + CHANNEL_MODIFIED_TIME, modifiedTime);
    }

    private static long getModifiedTime() {
        String userId = AccountManager.getInstance().getUserId();
        // With nothing stored for this user, the current time is returned.
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getLong(userId + CHANNEL_MODIFIED_TIME, System.currentTimeMillis());
    }

    /**
     * The first ten channels get orders 0 to 9 and are marked subscribed; the rest are
     * unsubscribed, with order restarting at 0, so with 12 channels, index 10 gets order 0 and
     * index 11 gets order 1. isFixed is true only for the channel whose name equals the default
     * channel for its own isChinese flag.
     */
    private static void assignPositions(List<ChannelItemModel> channelItemModelList){
        for (int i=0; i<channelItemModelList.size(); i++) {
            String defaultChannelName = channelItemModelList.get(i).isChinese ? ChannelManager.INLAND_DEFAULT_CHANNEL:
                    ChannelManager.OVERSEAS_DEFAULT_CHANNEL;
            if (i < NEWS_USER_CHANNEL_DEFAULT_NUM) {
                // first NEWS_USER_CHANNEL_DEFAULT_NUM num is user selected channel
                channelItemModelList.get(i).order = i;
                channelItemModelList.get(i).isFixed = defaultChannelName.equals(channelItemModelList.get(i).name);
                channelItemModelList.get(i).isUserSelected = true;
            } else {
                // the rest are not user selected channels
                channelItemModelList.get(i).order = i - NEWS_USER_CHANNEL_DEFAULT_NUM;
                channelItemModelList.get(i).isFixed = defaultChannelName.equals(channelItemModelList.get(i).name);
                channelItemModelList.get(i).isUserSelected = false;
            }
        }
    }

    /**
     * 返回本地频道的更新时间
     * @return -1: 无本地数据
     */
    private static long getUpdateTime(String locale, String language) {
        // Both arguments must be non-empty; otherwise this throws instead of returning -1.
        if(TextUtils.isEmpty(locale) || TextUtils.isEmpty(language)) {
            throw new IllegalStateException("hasLocalChannel locale or language is null");
        }

        long updateTime = -1;

        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // Only the first matching row is read. When no row matches, getLong fails on the cursor
        // positioned after the last row, the exception is caught, and -1 is returned; a missing
        // database also returns -1.
        if(db != null) {
            Cursor cursor = db.rawQuery("select channel_update_time from news_channel_ex where channel_locale=? and " +
                    "channel_language=?", new String[]{locale, language});
            if(cursor != null) {
                try {
                    cursor.moveToNext();
                    updateTime = cursor.getLong(cursor.getColumnIndex("channel_update_time"));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }

        return updateTime;
    }

    /**
     * Rebuilds the stored list from synced data. Stored channels whose id appears in the array
     * become subscribed, in array order, taking the array's fixed flag and the new time; the
     * remaining stored channels follow as unsubscribed, in their stored relative order. Array ids
     * with no stored channel are ignored. For example, stored [A1,B2,C3] with array ids [3,1,9]
     * gives C (order 0) and A (order 1) subscribed, then B (order 0) unsubscribed.
     */
    private static boolean applyServerChannels(JSONArray array, long updateTime, String locale, String language) {
        if(array != null && array.length() > 0) {
            try {
                /* 用户订阅集合 */
                List<ChannelItemModel> userSubscribeList = new ArrayList<>();
                /* 中间变量 */
                List<ChannelItemModel> localAndServerIntersectionList = NewsChannelDbUtils.queryChannelsByLocale(locale, language);
                ChannelItemModel serverItemModel;
                for (int j = 0; j < array.length(); j++) {
                    JSONObject jsonObject = array.getJSONObject(j);
                    int channelId = jsonObject.optInt("id");
                    /* 仅对于 服务端和本地都存在的频道更新是否被订阅 */
                    serverItemModel = findById(localAndServerIntersectionList, channelId);
                    if(serverItemModel != null) {
                        serverItemModel.isFixed = jsonObject.optBoolean("fixed");
                        serverItemModel.updateTime = updateTime;
                        userSubscribeList.add(serverItemModel);
                        // Removing the match means a repeated id in the array is not added twice,
                        // and what remains are exactly the unsubscribed channels.
                        if(localAndServerIntersectionList != null) {
                            localAndServerIntersectionList.remove(serverItemModel);
                        }
                    }
                }

                for (int m = 0; m < userSubscribeList.size(); m++) {
                    userSubscribeList.get(m).order = m;
                    userSubscribeList.get(m).isUserSelected = true;
                }

                if(localAndServerIntersectionList != null) {
                    for (int n = 0; n < localAndServerIntersectionList.size(); n++) {
                        localAndServerIntersectionList.get(n).isUserSelected = false;
                        localAndServerIntersectionList.get(n).order = n;
                    }
                }

                List<ChannelItemModel> channelItemModels = new ArrayList<>();
                channelItemModels.addAll(userSubscribeList);
                if(localAndServerIntersectionList != null){
                    channelItemModels.addAll(localAndServerIntersectionList);
                }

                // The stored rows are deleted before the rebuilt list is inserted; a failed delete
                // skips the insert and returns false.
                return NewsChannelDbUtils.deleteChannels(locale, language) && NewsChannelDbUtils.insertChannels(channelItemModels, updateTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Linear search by channelId in which the first match wins; a null list or no match returns
     * null.
     */
    private static ChannelItemModel findById(List<ChannelItemModel> mSourceList, int targetId) {
        ChannelItemModel target = null;
        if(mSourceList == null) {
            return target;
        }
        for(ChannelItemModel item:mSourceList) {
            if(item.channelId == targetId) {
                return item;
            }
        }

        return target;
    }
}
