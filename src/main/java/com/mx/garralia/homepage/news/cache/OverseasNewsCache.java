/*
 * Uses the same paging scheme as the inland cache, for overseas news items ordered by sequence
 * number descending. load() fills items from the database for the configured channel, and
 * fetchPage walks through them from the current offset, returning null once nothing is left.
 */
package com.mx.garralia.homepage.news.cache;

import android.database.DatabaseUtils;

import com.mx.garralia.homepage.news.db.OverseasNewsDBUtils;
import com.mx.garralia.homepage.news.overseas.NewsItem;
import com.mx.garralia.homepage.news.repository.NewsLoadParams;

import java.util.List;

public class OverseasNewsCache extends BaseCache<NewsItem> {

    // 下一页在items列表中的起始索引
    private int offset = 0;

    public OverseasNewsCache(NewsLoadParams config) {
        super(config);
    }

    @Override
    protected boolean loadData() {
        if (config != null) {
            // The channel name is escaped as an SQL literal before being joined into the where
            // clause.
            items = OverseasNewsDBUtils.queryNews("news_channel_name = " + DatabaseUtils.sqlEscapeString(config.channel.name),
                    null, "news_seq desc", null);
            if(items != null) {
                offset = 0;
                return true;
            }
        }
        return false;
    }

    @Override
    public List<NewsItem> fetchPage(NewsLoadParams config) {
        if(items == null) {
            return null;
        }
        int size = items.size();
        // 剩余需要加载的条目数量
        int left = size - offset;
        if (left > 0) {
            // For example, with 8 items, offset 0 and requestCount 5, the first call returns items
            // 0 to 4 and sets offset to 5, the next returns 5 to 7, and a third returns null. A
            // requestCount of 0 gives a page size of 0, so nothing is returned and the offset does
            // not move.
            int pageSize = left > config.requestCount ? config.requestCount: left;
            // The do/while(false) block exists only so the guard can break out to the shared log
            // line and null return.
            do {
                if (pageSize <= 0 || pageSize > size) {
                    break;
                }
                int startPos = offset;
                int endPos = offset + pageSize;
                offset += pageSize;
                logMessage("startPos=" + startPos + " endPos=" + endPos);

                List<NewsItem> retList = items.subList(startPos, endPos);
                for (int i = 0; i< retList.size(); i++) {
                    logMessage("sub list title = " + retList.get(i).title);
                }

                return items.subList(startPos, endPos);

            } while (false);
            logMessage("history left size is null");
        }

        return null;
    }
}
