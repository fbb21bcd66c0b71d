package com.mx.garralia.quickdial.applications.repo;

import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.task.AppRepository;
import com.mx.brisarex.log.LogUtils;

import java.util.List;
import java.util.Map;

/**
 * 应用资源的代理类，屏蔽底层数据源（数据库或云端）的选择细节，给基于应用的功能提供统一的服务
 */
public class AppRepoDelegate implements AppRepository {
    public static final String LOG_TAG = "AppRepoDelegate";
    AppRepository repo;
    private static AppRepoDelegate instance;
    private boolean cloudLoaded = false;
    private boolean saved = true;

    private AppRepoDelegate() {
    }

    @Override
    public boolean isLoaded() {
        return repo != null && repo.isLoaded();
    }

    public static AppRepoDelegate getInstance() {
        if (instance == null) {
            instance = new AppRepoDelegate();
        }
        return instance;
    }

    private void logRepoSource() {
        String msg = (repo instanceof DbAppRepository ? "use db repo" : "use cloud repo");
        LogUtils.info(LOG_TAG, msg);
    }

    /**
     * On first use, picks the cloud source if the last cloud check succeeded and the local store
     * otherwise. Later, if the current source holds no data, it swaps to the other one. The queries
     * run on worker threads, where a swap to the cloud fetches the list before the query reads it.
     */
    private synchronized void selectRepo() {
        if (repo == null) {
            if (cloudLoaded) {
                repo = new AppCloudRepository();
                repo.hasError();
            } else {
                repo = new DbAppRepository();
                repo.getRecommendApps();
            }
        } else if (!isLoaded()) {
            if (repo instanceof  AppCloudRepository) {
                repo = new DbAppRepository();
                cloudLoaded = false;
            } else {
                repo = new AppCloudRepository();
                // On a worker thread this is the result of the fetch just made; on the main thread
                // the previous fetch's.
                cloudLoaded = repo.hasError();
            }
        }

        // Syncs with quick dial only if markDirty was called since the last sync.
        release();
        logRepoSource();
    }

    @Override
    public List<AppEntry> getRecommendApps() {
        selectRepo();
        return repo != null ? repo.getRecommendApps() : null;
    }

    @Override
    public List<String> getCategoryNames() {
        selectRepo();
        return repo != null ? repo.getCategoryNames() : null;
    }

    @Override
    public Map<String, List<AppEntry>> getCategoryMap() {
        selectRepo();
        return repo != null ? repo.getCategoryMap() : null;
    }

    @Override
    public List<AppEntry> getLatestApps(String category) {
        selectRepo();
        return repo != null ? repo.getLatestApps(category) : null;
    }

    @Override
    public List<AppEntry> getHotApps(String category) {
        selectRepo();
        return repo != null ? repo.getHotApps(category) : null;
    }

    @Override
    public void refresh() {
        selectRepo();
        if (repo != null) {
            repo.refresh();
        }
    }

    @Override
    public void clearCache() {
        // clearCache and load do not select a source, so they do nothing until a query has created
        // one.
        if (repo != null) {
            repo.clearCache();
        }
    }

    @Override
    public void load() {
        if (repo != null) {
            repo.load();
        }
    }

    /**
     * Always switches to the cloud source, replacing a local-store one. The result is kept for the
     * next selectRepo.
     */
    @Override
    public boolean hasError() {
        if (repo == null) {
            repo = new AppCloudRepository();
        } else if (!(repo instanceof  AppCloudRepository)) {
            repo = new AppCloudRepository();
        }

        cloudLoaded = repo.hasError();
        return cloudLoaded;
    }

    @Override
    public void release() {
        if (!saved) {
            if (repo != null) {
                repo.release();
            }

            saved = true;
        }
    }

    /**
     * Unlike release, this syncs with quick dial whatever the dirty flag says.
     */
    public void flush() {
        if(repo != null){
            repo.release();
        }
    }

    public void markDirty() {
        saved = false;
    }

}
