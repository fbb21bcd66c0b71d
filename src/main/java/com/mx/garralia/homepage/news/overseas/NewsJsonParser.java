/*
 * Turns JSON responses from the overseas news service into channel models and news items. Both
 * parsers accept a response only when retmsg.ret is 0 and retmsg.msg is exactly "success", and
 * return null otherwise. That lets callers tell a rejected response from an accepted one with an
 * empty list. Country and language come from AppEnvironment, lowercased at parse time, rather than
 * from the response.
 */
package com.mx.garralia.homepage.news.overseas;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.ChannelMeta;
import com.mx.garralia.homepage.news.db.NewsCommonUtils;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsJsonParser {

	public static List<ChannelItemModel> parseChannels(JSONObject json) {
		ArrayList<ChannelItemModel> result = null;
		if (json != null && json.optJSONObject("retmsg") != null) {
			int ret = json.optJSONObject("retmsg").optInt("ret");
			String msg = json.optJSONObject("retmsg").optString("msg");
			// A null result means the response was missing or rejected, while a success with no
			// usable entries gives an empty list.
			if (ret == 0 && "success".equals(msg)) {
				JSONArray channelArray = json.optJSONArray("data");
				result = new ArrayList<ChannelItemModel>();
				for (int i = 0; i < channelArray.length(); i++) {
					JSONObject itemJson = channelArray.optJSONObject(i);
					if (itemJson != null) {
						ChannelItemModel channel = new ChannelItemModel();
						channel.channelId = itemJson.optInt("id");
						channel.name = itemJson.optString("title");
						// Order is one-based and follows array position, and skipped null entries
						// still count: entries at 0 and 2 with a null at 1 get orders 1 and 3.
						channel.order = i + 1;
						// englishCode holds the lowercased app language and englishName the
						// lowercased app country, and every parsed channel starts unselected.
						channel.englishCode = AppEnvironment.language.toLowerCase();
						channel.englishName = AppEnvironment.country.toLowerCase();
						channel.isSelected = false;
						result.add(channel);
					}
				}
			}
		}
		return result;
	}

	public static List<NewsItem> parseNewsItems(JSONObject json, String channelName) {
		ArrayList<NewsItem> result = null;
		if (json != null && json.optJSONObject("retmsg") != null) {
			int ret = json.optJSONObject("retmsg").optInt("ret");
			String msg = json.optJSONObject("retmsg").optString("msg");
			if (ret == 0 && "success".equals(msg)) {
				JSONArray newsArray = json.optJSONArray("data");
				result = new ArrayList<NewsItem>();
				for (int i = 0; i < newsArray.length(); i++) {
					JSONObject itemJson = newsArray.optJSONObject(i);
					if (itemJson != null) {
						NewsItem item = new NewsItem();
						item.itemId = itemJson.optString("item_id");
						// categoryId is the caller's channel name, not a value from the JSON.
						item.categoryId = channelName;
						item.title = itemJson.optString("title");
						item.impressionId = itemJson.optString("impr_id");
						item.publishTime = itemJson.optLong("publish_time");
						item.source = itemJson.optString("source");
						item.seq = itemJson.optLong("seq");
						item.listStyle = itemJson.optString("list_style");
						item.type = itemJson.optString("type");
						item.viewCount = itemJson.optInt("v_count");
						item.webUrl = itemJson.optString("web_url");
						item.shareUrl = itemJson.optString("share_url");
						item.url = itemJson.optString("url");
						item.country = AppEnvironment.country.toLowerCase();
						item.language = AppEnvironment.language.toLowerCase();

						JSONArray images = itemJson.optJSONArray("images");
						// images stays null when the item has no images array, and becomes an
						// empty list for an empty array.
						if (images != null) {
							item.images = new ArrayList<ChannelMeta>();
							for (int j = 0; j < images.length(); j++) {
								ChannelMeta meta = new ChannelMeta();
								JSONObject metaJson = images.optJSONObject(j);
								// Height goes into startIndex and width into endIndex.
								meta.startIndex = metaJson.optInt("h");
								meta.endIndex = metaJson.optInt("w");
								meta.url = metaJson.optString("url");
								item.images.add(meta);
							}

						}
						// An item is kept only if neither its web url nor its url is a market url;
						// a dropped item is logged and leaves no gap in the result.
						if (!NewsCommonUtils.isMarketUrl(item.webUrl) && !NewsCommonUtils.isMarketUrl(item.url)) {
							result.add(item);
						} else {
							LogUtils.warn("NewsOverseasDBUtils", "filter market item from remote, webUrl = " + item.webUrl + " url = " + item.url);
						}
					}
				}
			}
		}
		return result;
	}

}
