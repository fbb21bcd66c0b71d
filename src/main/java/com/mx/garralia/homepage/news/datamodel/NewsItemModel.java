package com.mx.garralia.homepage.news.datamodel;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One news item as the feed shows it, inland or overseas. Items are equal when their ids are;
 * the natural order puts the most recently fetched first, then the latest sequence, then the
 * latest published.
 */
public class NewsItemModel implements Comparable<NewsItemModel> {
    public String itemId;
    public String title;
    public String source;
    public String category;
    public String coverUrl;
    public String typeName;
    public boolean fromCache;
    public long seq;
    public String webUrl;
    public String linkUrl;
    public String shareUrl;
    public String imageUrl;
    public boolean selected;
    public boolean isDetailNews;
    public String detailUrl;
    public String docId;
    public String articleId;
    public String sourceUrl;
    public String extraData;
    public boolean hasRead;
    public boolean isOverseas;
    /** The overseas feed's impression id, reported back when the item is read. */
    public String impressionData;
    public List<ChannelMeta> images;
    /** Milliseconds since the epoch. */
    public long publishTime;
    /** When the item was fetched (ms); the feed pages from the first and last item's value. */
    public Long fetchOffset = 0L;

    public List<String> getImageUrls() {
        List<String> urls = new ArrayList<>();
        if (images != null) {
            for (ChannelMeta image : images) {
                if (image != null && !TextUtils.isEmpty(image.url)) {
                    urls.add(image.url);
                }
            }
        }
        return urls;
    }

    /**
     * Milliseconds from a time given as milliseconds, seconds or "yyyy-MM-dd HH:mm:ss"; 0 when
     * it is none of them.
     */
    public static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        String t = time.trim();
        if (TextUtils.isDigitsOnly(t)) {
            long value;
            try {
                value = Long.parseLong(t);
            } catch (NumberFormatException e) {
                return 0;
            }
            // ten digits are seconds
            return t.length() <= 10 ? value * 1000 : value;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(t).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    @Override
    public int compareTo(NewsItemModel other) {
        long a = fetchOffset != null ? fetchOffset : 0;
        long b = other.fetchOffset != null ? other.fetchOffset : 0;
        if (a != b) {
            return a > b ? -1 : 1;
        }
        if (seq != other.seq) {
            return seq > other.seq ? -1 : 1;
        }
        if (publishTime != other.publishTime) {
            return publishTime > other.publishTime ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NewsItemModel)) {
            return false;
        }
        return itemId != null && itemId.equals(((NewsItemModel) o).itemId);
    }

    @Override
    public int hashCode() {
        return itemId != null ? itemId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "NewsItemModel{itemId=" + itemId + ", title=" + title + ", overseas=" + isOverseas + "}";
    }
}
