/*
 * Builds JSON requests for the inland news service and posts them over HTTP. Every request body
 * starts from buildBaseParams, which nests an "app" object holding device, user, OS, channel,
 * model and network details. fetchList posts channel fields to the list endpoint and returns the
 * parsed reply. fetchRelatedNews posts an item id to the related endpoint, parses the reply with
 * InlandNewsParser and flattens the items into a JSON array string through toJson. Each post
 * records a statistics click before the reply is checked.
 */
package com.mx.garralia.homepage.news.inlandnews;

import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.statistics.session.NewsStatistics;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.text.DateUtils;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class fetches Inland News.
 */

public class InlandNewsApi {

	private static final String API_URL_LIST = "https://api.newsfeed.example/news/list";
	private static final String API_URL_RELATED = "https://api.newsfeed.example/news/related";
	private static final int OS_TYPE = 1;
	private static final int NEWS_MXTHON_APP_ID = 100003;
	private static final int RELATIVE_NEWS_OFFSET = 0;

	public static final String RELATIVE_NEWS_ITEM_IMAGE = "image";
	public static final String RELATIVE_NEWS_ITEM_SRC = "src";
	public static final String RELATIVE_NEWS_ITEM_TIME = "time";
	public static final String RELATIVE_NEWS_ITEM_TITLE = "title";
	public static final String RELATIVE_NEWS_ITEM_ITEM_ID = "item_id";

	/**
	 * Returns null when no network is available, when the post gives no response or a non-success
	 * status, or when the body is empty. The getNewsFlag value is sent as the requested count.
	 */
	public static JSONObject fetchList(ChannelItemModel channelItemModel,
			int getNewsFlag) throws IOException, JSONException {

		JSONObject json = null;
		if (NetworkUtils.isNetworkAvailable()) {
			JSONObject paramsJson = buildBaseParams();
			paramsJson.put("type_name", channelItemModel.typeName);
			paramsJson.put("category_id", channelItemModel.channelId);
			paramsJson.put("category_name", channelItemModel.name);
			paramsJson.put("count", getNewsFlag);

			Response response = HttpClient.post(API_URL_LIST,
					"application/json", paramsJson.toString()
							.getBytes());
			NewsStatistics.recordClick("list");
			// On failure the body is closed so the connection is released; on success, string()
			// reads the whole body.
			if (response == null || !response.isSuccessful()) {
				if (response != null) {
					response.body().close();
				}
				return null;
			}
			String strResponse = response.body().string();
			if (!TextUtils.isEmpty(strResponse)) {
				json = new JSONObject(strResponse);
			}
		}

		return json;
	}

	/**
	 * Returns null when channelName or itemId is empty or when no JSON comes back. Otherwise it
	 * returns a JSON array string, which is "[]" when the reply code is not 0 or holds no items.
	 * Because a null channel name goes to parseList, every item's fetchOffset is based on the
	 * current time.
	 */
	public static String fetchRelatedNews(int count, String channelName,
			String itemId, String typeName) throws IOException, JSONException {
		String relatedNews = null;
		if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(itemId)) {
			JSONObject jsonObject = fetchRelatedJson(count, channelName, itemId, typeName);
			if (jsonObject != null) {
				List<InlandNewsItem> newsList = InlandNewsParser.parseList(jsonObject, null);
				relatedNews = toJson(newsList);
			}
		}
		return relatedNews;
	}

	/**
	 * Each item becomes an object with the keys src, time, title, image and item_id. The time
	 * value is parsed as a long from item.time and formatted as yyyy-MM-dd HH:mm:ss.
	 */
	private static String toJson(List<InlandNewsItem> newsList) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		if (null != newsList) {
			for (InlandNewsItem item : newsList) {
				JSONObject jsonObject = new JSONObject();
				String time = DateUtils.format("yyyy-MM-dd HH:mm:ss", Long.parseLong(item.time));
				jsonObject.put(RELATIVE_NEWS_ITEM_SRC, item.source);
				jsonObject.put(RELATIVE_NEWS_ITEM_TIME, time);
				jsonObject.put(RELATIVE_NEWS_ITEM_TITLE, item.title);
				jsonObject.put(RELATIVE_NEWS_ITEM_IMAGE, item.coverUrl);
				jsonObject.put(RELATIVE_NEWS_ITEM_ITEM_ID, item.itemId);
				jsonArray.put(jsonObject);
			}
		}
		return jsonArray.toString();
	}

	private static JSONObject fetchRelatedJson(int count, String channelName,
			String itemId, String typeName) throws IOException,
			JSONException {
		JSONObject json = null;
		if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(itemId)) {
			JSONObject paramsJson = buildBaseParams();
			// An empty type name falls back to "news".
			paramsJson.put("type_name", TextUtils.isEmpty(typeName) ? "news" : typeName);
			paramsJson.put("item_id", itemId);
			paramsJson.put("distance", RELATIVE_NEWS_OFFSET);
			paramsJson.put("count", count);
			Response response = HttpClient.post(API_URL_RELATED,
					"application/json", paramsJson.toString().getBytes());
			NewsStatistics.recordClick("relatednews");
			if (response == null || !response.isSuccessful()) {
				if (response != null) {
					response.body().close();
				}
				return null;
			}
			String strResponse = response.body().string();
			if (!TextUtils.isEmpty(strResponse)) {
				json = new JSONObject(strResponse);
			}
		}

		return json;
	}

	/**
	 * The "app" object is placed in the base object first and filled afterwards. org.json stores
	 * the reference, so the later puts still show in the result. Returns null if any put throws
	 * JSONException.
	 */
	public static JSONObject buildBaseParams() {
		JSONObject baseJson = new JSONObject();
		JSONObject appJson = new JSONObject();
		try {
			baseJson.put("app", appJson);

			appJson.put("device_id", getDeviceId());
			appJson.put("IMEI", AppEnvironment.imei);
			// uid放在这里.
			if (!AccountManager.getInstance().isAnonymous()) {
				appJson.put("user_id", AccountManager.getInstance().getUserId());
			} else {
				appJson.put("user_id", AppEnvironment.getCloudDeviceId());
			}

			appJson.put("app_id", NEWS_MXTHON_APP_ID);
			appJson.put("os", OS_TYPE);
			appJson.put("os_version", AppEnvironment.ANDROID_VERSION);
			appJson.put("channel", AppEnvironment.channelId);
			appJson.put("model", AppEnvironment.PHONE_MODEL);
			appJson.put("network", NetworkUtils.getNetworkTypeName());

		} catch (JSONException e) {
			e.printStackTrace();
			baseJson = null;
		}
		return baseJson;
	}

	/**
	 * Follows the same signed-in versus anonymous split as user_id: the account device id for
	 * signed-in users, or the cloud device id for anonymous ones.
	 */
	private static String getDeviceId() {
		if (!AccountManager.getInstance().isAnonymous()) {
			return AccountManager.getInstance().getDeviceId();
		} else {
			return AppEnvironment.getCloudDeviceId();
		}
	}
}
