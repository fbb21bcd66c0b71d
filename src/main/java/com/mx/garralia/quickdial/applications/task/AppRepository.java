/*
 * Contract for a source of app catalogue data that can be loaded, refreshed and cleared, and
 * queried for categories and for app lists by category and ranking.
 */
package com.mx.garralia.quickdial.applications.task;

import com.mx.garralia.quickdial.applications.AppEntry;

import java.util.List;
import java.util.Map;

public interface AppRepository {
    void release();

    boolean isLoaded();

    void clearCache();

    void load();

    boolean hasError();

    void refresh();

    List<String> getCategoryNames();

    Map<String, List<AppEntry>> getCategoryMap();

    List<AppEntry> getRecommendApps();

    List<AppEntry> getHotApps(String category);

    List<AppEntry> getLatestApps(String category);
}
