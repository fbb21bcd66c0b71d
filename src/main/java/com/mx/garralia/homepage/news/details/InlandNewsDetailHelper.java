/*
 * Fetches one article's detail from the news API and turns it into HTML plus an ordered image list
 * for display. fetchDetail posts the item id. parseInlandNews then converts the JSON into a
 * NewsArticle of text and image elements, and buildDetailContent renders those elements to
 * paragraphs and img tags. Each stage returns null when the stage before it yields nothing, so the
 * caller gets null for no network, a failed or empty response, a non-zero code or an unsupported
 * type. Network and JSON errors are thrown to the caller, and the share URL is written back onto
 * the passed item.
 */
package com.mx.garralia.homepage.news.details;

import android.text.TextUtils;

import com.mx.garralia.homepage.news.inlandnews.DetailNewsItem;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsApi;
import com.mx.garralia.homepage.news.inlandnews.NewsArticle;
import com.mx.garralia.statistics.session.NewsStatistics;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InlandNewsDetailHelper {
    private static final String LOG_CAT = "InlandDetailsInterfaceHelper";

    public static NewsDetailContent fetchDetail(DetailNewsItem item) throws IOException, JSONException {
        if (item == null) {
            return null;
        }

        JSONObject responseJson = fetchDetailJson(item.itemId);
        if(responseJson != null) {
            return parseDetailResponse(responseJson, item);
        }
        return null;
    }

    private static JSONObject fetchDetailJson(String itemId) throws IOException, JSONException {
        JSONObject responseJson = null;
        // With no network the method returns null at once, without posting or recording a
        // statistic.
        if (NetworkUtils.isNetworkAvailable()) {
            JSONObject jsonObject = InlandNewsApi.buildBaseParams();
            jsonObject.put("item_id", itemId);
            Response response = HttpClient.post("https://api.newsfeed.example/news/detail", "application/json", jsonObject.toString().getBytes());
            // The click is recorded as soon as the post returns, whether or not the post
            // succeeded.
            NewsStatistics.recordClick("detail");
            if (response != null && response.isSuccessful()) {
                // Reading the body as a string consumes it. An empty body leaves the result null.
                String responseString = response.body().string();
                if (!TextUtils.isEmpty(responseString))
                    responseJson = new JSONObject(responseString);
            } else {
                if (response != null) {
                    // A failed response can still carry a body, and it is closed here so the
                    // connection is released.
                    response.body().close();
                }
                LogUtils.warn(LOG_CAT, "postFetchDetails, post response not successful");
            }
        }
        return responseJson;
    }

    private static NewsDetailContent parseDetailResponse(JSONObject newsJson, DetailNewsItem dataItem) throws JSONException {
        if (newsJson != null) {
            NewsArticle article = parseInlandNews(newsJson, dataItem);
            if (article != null) {
                return buildDetailContent(article);
            }
        }
        return null;
    }

    private static NewsArticle parseInlandNews(JSONObject newsJson, DetailNewsItem dataItem) throws JSONException {
        NewsArticle article = null;
        // Only code 0 is accepted, and only data type 0 builds an article; any other type gives
        // null.
        if (newsJson != null && newsJson.optInt("code") == 0) {
            int type = newsJson.optInt("type");
            JSONObject contentData = newsJson.optJSONObject("data");
            if (type == 0) {
                article = new NewsArticle();
                article.id = contentData.optString("item_id");
                article.style = contentData.optString("type_name");
                article.publishTime = contentData.optLong("time");
                article.channelName = contentData.optString("source");

                article.title = contentData.optString("title");
                // The share URL goes onto the caller's item rather than the article, so the caller
                // sees it after fetchDetail returns.
                dataItem.shareUrl = contentData.optString("share_url");

                List<NewsArticle.ContentElement> elements = new ArrayList<>();
                article.elements = elements;
                JSONArray contentArray = contentData.optJSONArray("content");
                for (int i = 0; i < contentArray.length(); i++) {
                    JSONObject elementJson = contentArray.getJSONObject(i);
                    NewsArticle.ContentElement element = null;
                    // An element's id is its position in the JSON array, so skipped entries leave
                    // gaps: content of text, video, image gives ids "0" and "2".
                    String elementId = "" + i;
                    String type_name = elementJson.optString("type");
                    String caption = elementJson.optString("text");
                    if ("text".equals(type_name)) {
                        element = new NewsArticle.TextElement(elementId, caption);
                    } else if ("image".equals(type_name)) {
                        element = new NewsArticle.ImageElement(elementId, caption);
                        JSONObject image = elementJson.optJSONObject("image");
                        NewsArticle.ImageElement imageElement = (NewsArticle.ImageElement) element;
                        imageElement.width = image.optInt("width");
                        imageElement.height = image.optInt("height");
                        // The image's url field is stored in altText, which buildDetailContent
                        // later reads as the source address.
                        imageElement.altText = image.optString("url");
                    }
                    if (element != null) {
                        elements.add(element);
                    }
                }
            }
        }
        return article;
    }

    private static NewsDetailContent buildDetailContent(NewsArticle article) {
        NewsDetailContent newsDetailContent = null;
        if (article != null) {
            newsDetailContent = new NewsDetailContent();

            StringBuffer htmlBuffer = new StringBuffer();
            LinkedList<String> imgList = new LinkedList<>();

            List<NewsArticle.ContentElement> elements = article.elements;
            for (int i = 0; i < elements.size(); i++) {
                NewsArticle.ContentElement element = elements.get(i);
                if (element instanceof NewsArticle.TextElement) {
                    // Captions are HTML-escaped so markup in text shows literally, and a null
                    // caption becomes an empty paragraph.
                    htmlBuffer.append("<p>" + TextUtils.htmlEncode(element.caption == null ? "" : element.caption) + "</p>");
                } else if (element instanceof NewsArticle.ImageElement) {
                    NewsArticle.ImageElement imageElement = (NewsArticle.ImageElement) element;
                    StringBuffer imgTag = new StringBuffer("<img src=\"");
                    String imageUrl = imageElement.truncateAndAppend(imageElement.altText, 0);
                    // Builds <img src="..."/> with the escaped URL, while imgList gets the
                    // unescaped value, so the list order matches the image order in the page.
                    htmlBuffer.append(imgTag.append(TextUtils.htmlEncode(imageUrl == null ? "" : imageUrl) + "\"").append("/>"));
                    imgList.add(imageUrl);
                }
            }
            newsDetailContent.html = htmlBuffer.toString();
            newsDetailContent.imageUrls = imgList;
        }
        return newsDetailContent;
    }

    /**
     * Holds the result: html is the rendered body and imageUrls lists the image addresses in page
     * order.
     */
    public static class NewsDetailContent {
        public String html;
        public LinkedList<String> imageUrls;
    }
}
