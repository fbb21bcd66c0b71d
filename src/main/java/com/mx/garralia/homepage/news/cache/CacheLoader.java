/*
 * Contract for a cache that is loaded first and then read one page at a time through fetchPage.
 */
package com.mx.garralia.homepage.news.cache;

import com.mx.garralia.homepage.news.repository.NewsLoadParams;

import java.util.List;

public interface CacheLoader<T> {
    public boolean load();
    /**
     * 从缓存中获取一页
     * @return List<T>
     */
    public List<T> fetchPage(NewsLoadParams config);
}
