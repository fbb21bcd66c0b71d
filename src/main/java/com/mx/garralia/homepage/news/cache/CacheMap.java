/*
 * Holds cache loaders by string key and creates the backing HashMap only on the first put. Before
 * any put, get returns null and remove and clear do nothing, so callers never need to create the
 * map themselves.
 */
package com.mx.garralia.homepage.news.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * 新闻列表缓存
 */
public class CacheMap {
    private Map<String, CacheLoader> cacheMap;

    public void put(String key, CacheLoader loader) {
        ensureMap();
        cacheMap.put(key, loader);
    }

    public void clear() {
        if(cacheMap != null) {
            cacheMap.clear();
        }
    }

    public void remove(String key) {
        if(cacheMap != null) {
            cacheMap.remove(key);
        }
    }

    public CacheLoader get(String key) {
        return cacheMap != null ? cacheMap.get(key) : null;
    }

    private void ensureMap() {
        if(cacheMap == null) {
            cacheMap = new HashMap<String, CacheLoader>();
        }
    }
}
