/*
 * Serves app queries from data stored on the device, loaded by ensureLoaded on the first query and
 * then kept in this instance. Each query method loads first, while refresh, clearCache, load and
 * release act only on data a query already loaded. hasError always returns false, so this source
 * never reports a failed check.
 */
package com.mx.garralia.quickdial.applications.repo;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.task.AppRepository;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DbAppRepository implements AppRepository {
    /**
     * Per instance, unlike the cloud source's static map; a new instance starts empty and loads
     * again.
     */
    private Map<String, List<AppEntry>> appsByCategory;

    private void ensureLoaded() {
        // Once a map is stored it is never reloaded; a null result leaves the field null, so the
        // next query tries again.
        if (appsByCategory != null) {
            return;
        }

        // Lookup order is the device language, then "en" unless the device is simplified Chinese,
        // then "zh". Example: a French device with no French data tries "en" and then "zh", while
        // a simplified Chinese device skips "en".
        Map<String, List<AppEntry>> result = AppRepoUtils.loadAppsByLocale(AppEnvironment.getInstance().getLanguage());
        boolean isChinese = AppUtils.isSimplifiedChinese();

        if (result == null && !isChinese) {
            result = AppRepoUtils.loadAppsByLocale("en");
        }
        if (result == null) {
            result = AppRepoUtils.loadAppsByLocale("zh");
        }

        appsByCategory = result;
        // Passes the freshly loaded entries to syncWithQuickDial; when nothing was found this does
        // nothing.
        release();
    }

    @Override
    public boolean isLoaded() {
        return appsByCategory != null && appsByCategory.size() > 0;
    }

    @Override
    public List<AppEntry> getRecommendApps() {
        ensureLoaded();
        return appsByCategory != null ? AppRepoUtils.flattenApps(appsByCategory) : null;
    }

    @Override
    public List<String> getCategoryNames() {
        ensureLoaded();
        return appsByCategory != null ? new ArrayList<>(appsByCategory.keySet()) : null;
    }

    @Override
    public Map<String, List<AppEntry>> getCategoryMap() {
        ensureLoaded();
        return AppRepoUtils.limitPreview(appsByCategory);
    }

    @Override
    public List<AppEntry> getLatestApps(String category) {
        ensureLoaded();
        List<AppEntry> entries = null;
        if (appsByCategory != null) {
            // The copy keeps the stored order intact; the sorted copy has the largest appId first.
            entries = new ArrayList<>(appsByCategory.get(category));
            Collections.sort(entries);
        }
        return entries;
    }

    @Override
    public List<AppEntry> getHotApps(String category) {
        ensureLoaded();
        return appsByCategory != null ? appsByCategory.get(category) : null;
    }

    @Override
    public void refresh() {
        // Without a prior query the map is null and nothing is sent.
        if (appsByCategory != null){
            List<AppEntry> updateList = AppRepoUtils.getSelectedApps(appsByCategory);
            for (AppEntry entry : updateList) {
                LogUtils.info(AppRepoDelegate.LOG_TAG, "send subscribe to server app=" + entry.appName);
                AppRepoUtils.doSubscribeRequest(entry.categoryId, entry.appId, entry.subscribed);
            }
        }
    }

    @Override
    public void clearCache() {
        if (appsByCategory != null && AppRepoUtils.getSelectedApps(appsByCategory) != null){
            AppRepoUtils.saveCache(appsByCategory);
        }
    }

    @Override
    public void load() {
        if (appsByCategory != null) {
            AppRepoUtils.applyChanges(appsByCategory);
        }
    }

    @Override
    public boolean hasError() {
        // Always false, so when the delegate picks this source at first use it does not report a
        // failed check.
        return false;
    }

    @Override
    public void release() {
        if (appsByCategory != null) {
            List<AppEntry> selected = AppRepoUtils.flattenApps(appsByCategory);
            AppRepoUtils.syncWithQuickDial(selected);
        }
    }
}
