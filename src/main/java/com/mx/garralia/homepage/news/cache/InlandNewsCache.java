/*
 * Reads one channel's stored inland news from the database, newest insert time first, and then
 * hands it out in pages of the requested size. An offset advances after each page, so successive
 * calls return consecutive slices until the items run out.
 */
package com.mx.garralia.homepage.news.cache;

import android.database.DatabaseUtils;

import com.mx.garralia.homepage.news.db.NewsInlandDbUtils;
import com.mx.garralia.homepage.news.inlandnews.InlandNewsItem;
import com.mx.garralia.homepage.news.repository.NewsLoadParams;

import java.util.List;

public class InlandNewsCache extends BaseCache<InlandNewsItem> {

    /**
     * Index in items where the next page starts; it is reset to 0 after each successful load.
     */
    private int offset = 0;

    public InlandNewsCache(NewsLoadParams config) {
        super(config);
    }

    @Override
    protected boolean loadData() {
        if(config != null){
            // The channel name is escaped as an SQL literal before being joined into the where
            // clause.
            items = NewsInlandDbUtils.queryInlandNews("news_channel_name = " + DatabaseUtils.sqlEscapeString(config.channel.name),
                    null, "news_insert_time desc", null);
            if(items != null) {
                offset = 0;
                return true;
            }
        }
        return false;
    }

    @Override
    public List<InlandNewsItem> fetchPage(NewsLoadParams config) {
        if(items == null || config == null) {
            return null;
        }

        int size = items.size();
        int left = size - offset;
        if(left > 0) {
            // The page is the smaller of requestCount and the items left. With 25 items, offset 20
            // and requestCount 10, left is 5, so items 20 to 24 are returned and offset becomes
            // 25; the next call then returns null.
            int pageSize = left > config.requestCount ? config.requestCount: left;
            if(pageSize > 0 && pageSize <= size) {
                int startPos = offset;
                int endPos = offset + pageSize;
                offset += pageSize;
                logMessage("startPos=" + startPos + " endPos=" + endPos);
                List<InlandNewsItem> list = items.subList(startPos, endPos);
                for(int i=0; i<list.size(); i++) {
                    logMessage("sub list title = " + list.get(i).title);
                }
                // subList returns a view backed by items rather than a copy, so the page reflects
                // later changes to that list.
                return items.subList(startPos, endPos);
            }
            logMessage("history left size is null");
        }

        return null;
    }


}
