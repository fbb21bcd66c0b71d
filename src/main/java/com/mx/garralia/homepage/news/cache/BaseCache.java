/*
 * Base class for news caches that hand out data page by page. load() empties or creates the item
 * list and then asks the subclass's loadData() to fill it, recording the result. The default
 * loadData and fetchPage load nothing and return no page, so subclasses override both.
 */
package com.mx.garralia.homepage.news.cache;

import com.mx.garralia.homepage.news.repository.NewsLoadParams;
import com.mx.brisarex.log.LogUtils;

import java.util.LinkedList;
import java.util.List;

public class BaseCache<T> implements CacheLoader<T>{
    protected List<T> items;
    protected NewsLoadParams config;
    private boolean loaded = false;

    public BaseCache(NewsLoadParams config) {
        super();
        this.config = config;
    }

    @Override
    public boolean load() {
        // The existing list is reused when present, but a subclass's loadData may replace items
        // with a new list entirely.
        if (items == null) {
            items = new LinkedList<T>();
        } else {
            items.clear();
        }

        loaded = loadData();
        return loaded;
    }

    /**
     * 加载缓存
     */
    protected boolean loadData(){
        return false;
    }

    @Override
    public List<T> fetchPage(NewsLoadParams config) {
        return null;
    }

    protected void logMessage(String msg){
        LogUtils.info("HistoryCache", msg);
    }
}
