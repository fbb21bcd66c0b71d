/*
 * Exposes the current article to JavaScript in the detail WebView under the name "rssRead": title,
 * source, formatted time, content, related-news data, skin type and a localized related-news
 * header. The page calls onClick for a related story, which is parsed into a DetailNewsItem and
 * handed to a weakly held listener. It calls openImageBrowser to open the gallery over the
 * article's images, starting at the tapped one. setNews must run before the page asks for the
 * title, time, source or related data, because those getters read mNews directly.
 */
package com.mx.garralia.homepage.news.details;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mx.garralia.R;
import com.mx.garralia.homepage.news.inlandnews.DetailNewsItem;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;
import com.mx.garralia.widget.imagegallery.ImageCacheManager;
import com.mx.garralia.widget.imagegallery.ImageGalleryInfo;
import com.mx.garralia.widget.imagegallery.MxGalleryDialogFragment;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Js interface implementation for applying to details webview page.
 */
public class JsObjRssReader extends JsObject {

    private static final String TAG = "JsObjRssReader";

    private DetailNewsItem mNews;

    private String mObjectName = "";

    /**
     * Held weakly so this bridge does not keep the listener alive, and once the listener is
     * collected, related-news clicks are ignored.
     */
    private WeakReference<RelativeNewsClickListener> mRelativeNewsClickListener;

    public JsObjRssReader(JsCode mInjector, String objectName, boolean toggleDebug) {
        super(mInjector, toggleDebug);
        mObjectName = objectName;
    }

    public void setNews(DetailNewsItem news) {
        // Keeps a new DetailNewsItem built from the argument rather than the caller's instance.
        this.mNews = new DetailNewsItem(news);
    }

    @Override
    public String getJsObjectName() {
        // A fixed name, separate from the objectName passed to the constructor, which
        // getObjectName returns instead.
        return "rssRead";
    }

    public void setRelativeNewsClickListener(RelativeNewsClickListener relativeNewsClickListener) {
        mRelativeNewsClickListener = new WeakReference<>(relativeNewsClickListener);
    }

    @JavascriptInterface
    public String getObjectName() {
        return mObjectName;
    }

    @JavascriptInterface
    public String getAuthor() {
        //since we have no author provided, use empty string as replacement.
        return "";
    }

    @JavascriptInterface
    public String getContent() {
        String ret = null;
        if (mNews != null) {
            ret = mNews.content;
        }
        return ret;
    }

    @JavascriptInterface
    public String getSkinType() {
        return SkinLoader.getInstance().getSkinType();
    }

    @JavascriptInterface
    public String getTitle() {
        return mNews.title;
    }

    @JavascriptInterface
    public String getTime() {
        String time = "";
        try {
            // The stored time is text. It is trimmed and parsed as a long before formatting, and
            // any non-numeric value yields an empty string.
            time = DateUtils.formatDateTime(Long.valueOf(mNews.time.trim()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return time;
    }

    @JavascriptInterface
    public String getSource() {
        return mNews.source;
    }

    @JavascriptInterface
    public String getRelatedNewsData() {
        LogUtils.info("nice-work", mNews.relatedNewsData);
        return mNews.relatedNewsData;
    }

    @JavascriptInterface
    public void onClick(String relatedNewsItemJson) {
        LogUtils.info("nice-work", relatedNewsItemJson);
        if (mRelativeNewsClickListener != null && mRelativeNewsClickListener.get() != null) {
            // The listener receives null when the tapped item's JSON cannot be parsed.
            mRelativeNewsClickListener.get().onRelatedNewsClick(markUpNewsItem(relatedNewsItemJson));
        }
    }

    private DetailNewsItem markUpNewsItem(String newsItemJson) {
        DetailNewsItem item = new DetailNewsItem();
        try {
            // Maps the page's keys onto the item, and missing keys become empty strings through
            // optString. Malformed JSON makes the whole result null.
            JSONObject msg = new JSONObject(newsItemJson);
            item.itemId = msg.optString("item_id");
            item.time = msg.optString("time");
            item.source = msg.optString("src");
            item.title = msg.optString("title");
        } catch (Exception e) {
            item = null;
        }
        return item;
    }

    @JavascriptInterface
    public String getCorrelationHeader() {
        return ApplicationHolder.getString(R.string.news_related_title);
    }

    @JavascriptInterface
    public void loadImage(String url, boolean requireRedirectParam, String callback) {}

    @JavascriptInterface
    public void openImageBrowser(String curUrl) {
        LogUtils.info("JsObjRssReader", "openImageBrowser url:" + curUrl + ",thread=" + Thread.currentThread().getName());
        ArrayList<ImageGalleryInfo> infoList = generateInfoList(curUrl);
        // The list is empty when no article or no image list has been set.
        MxGalleryDialogFragment.showGallery(infoList, true, "news_gallery");
    }

    private ArrayList<ImageGalleryInfo> generateInfoList(String curUrl) {
        ArrayList<ImageGalleryInfo> result = new ArrayList<>();
        if (mNews == null || mNews.imageUrls == null) {
            return result;
        }
        LinkedList<String> imageUrlList = mNews.imageUrls;
        // Builds one entry per stored URL and flags any entry equal to curUrl as initial. With
        // three images and curUrl matching the second, index 1 opens first, and titles run title1,
        // title2, title3.
        for (int i = 0; i < imageUrlList.size(); i++) {
            ImageGalleryInfo info = new ImageGalleryInfo();
            info.index = i;
            info.preferNetwork = true;
            // localPath comes from the image cache's path for this URL, alongside the network url
            // set below.
            info.localPath = ImageCacheManager.cachePathFor(imageUrlList.get(i));
            info.title = "title" + (i + 1);
            info.isInitial = TextUtils.equals(curUrl, imageUrlList.get(i));
            info.url = imageUrlList.get(i);
            result.add(info);
        }
        return result;
    }

    /**
     * Receives the related story tapped in the page, or null if its JSON could not be read.
     */
    public interface RelativeNewsClickListener {
        void onRelatedNewsClick(DetailNewsItem data);
    }
}
