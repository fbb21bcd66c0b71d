/*
 * Carries the arguments for one news load: load type, page size, channel, the caller's cached
 * items, seq bounds and a force-refresh flag. INVALID_SEQ marks a bound as unset, and the overseas
 * API leaves such bounds out of its request.
 */
package com.mx.garralia.homepage.news.repository;

import android.text.format.DateFormat;

import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;

import java.util.Date;
import java.util.List;

public final class NewsLoadParams {

    /**
     * Load types; loadTypeName maps each one to a label for toString.
     */
    public static final int FIRST_LOAD = 2;
    public static final int LOAD_FOR_TOP = 0;
    public static final int LOAD_FOR_BOTTOM = 1;
    public static final int HISTORY_LOAD = 3;
    public static final int LOAD_FOR_NORMAL = 4;
    /**
     * Marks minSeq or maxSeq as unset, and the short constructor sets both to it.
     */
    public static final long INVALID_SEQ = -1;

    public int loadType = FIRST_LOAD;
    public int requestCount = 20;
    public ChannelItemModel channel;
    public List<NewsItemModel> cachedNews;
    public long minSeq = INVALID_SEQ;
    public long maxSeq = INVALID_SEQ;
    public boolean forceRefresh = false;

    public NewsLoadParams(int loadType, int requestCount, ChannelItemModel channel, List<NewsItemModel> cachedNews) {
        this(loadType, requestCount, channel, INVALID_SEQ, INVALID_SEQ, false, cachedNews);
    }

    public NewsLoadParams(int loadType, int requestCount, ChannelItemModel channel, long minSeq, long maxSeq, boolean refresh, List<NewsItemModel> cachedNews) {
        this.loadType = loadType;
        this.requestCount = requestCount;
        this.channel = channel;
        this.minSeq = minSeq;
        this.maxSeq = maxSeq;
        this.forceRefresh = refresh;
        this.cachedNews = cachedNews;
    }

    /**
     * Copies every field except cachedNews, which stays null in the copy.
     */
    public NewsLoadParams(NewsLoadParams other) {
        this.channel = other.channel;
        this.maxSeq = other.maxSeq;
        this.minSeq = other.minSeq;
        this.requestCount = other.requestCount;
        this.loadType = other.loadType;
        this.forceRefresh = other.forceRefresh;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NewsLoadParams)) {
            return false;
        }
        NewsLoadParams other = (NewsLoadParams) o;
        // Equality looks only at the channel, so two loads of the same channel with different
        // types or bounds are equal. channel must be non-null here.
        return channel.equals(other.channel);
    }

    @Override
    public String toString() {
        // Seq values are printed as millisecond timestamps in 12-hour format; an unset bound of -1
        // shows as one millisecond before the epoch in the device's time zone.
        String min = DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date(minSeq)).toString();
        String max = DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date(maxSeq)).toString();
        return "type = " + loadTypeName() + " requestCount = " + requestCount + " channelItem = " + channel.name
                + " minSeq = " + min + " maxSeq = " + max;
    }

    private String loadTypeName() {
        String name = "";
        switch (loadType) {
            case LOAD_FOR_TOP:
                name = "load_for_top";
                break;
            case LOAD_FOR_BOTTOM:
                name = "load_for_bottom";
                break;
            case FIRST_LOAD:
                name = "first_load";
                break;
            case HISTORY_LOAD:
                name = "history_load";
                break;
            case LOAD_FOR_NORMAL:
                name = "load_for_normal";
                break;
            // Any other value gives an empty name.
            default:
                break;
        }
        return name;
    }
}
