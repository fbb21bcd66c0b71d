/*
 * A single process-wide entry point forwards every NewsRepository call to a locale-specific
 * repository that it chooses on first use. release drops that choice so that the next call chooses
 * again.
 */
package com.mx.garralia.homepage.news.repository;

import com.mx.garralia.homepage.news.channel.ChannelManager;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.AppUtils;

import java.util.List;

public class NewsRepositoryManager implements NewsRepository {

    private static NewsRepositoryManager instance;

    private NewsRepositoryManager() {

    }

    /**
     * Created lazily on the first call.
     */
    public static NewsRepositoryManager getInstance() {
        if (instance == null) {
            instance = new NewsRepositoryManager();
        }
        return instance;
    }

    private NewsRepository repository;

    /**
     * Simplified Chinese gets the inland repository and every other locale the overseas one; the
     * choice holds until release.
     */
    private void ensureRepository() {
        if (repository == null) {
            if (AppUtils.isSimplifiedChinese()) {
                repository = new InlandNewsRepository();
            } else {
                repository = new OverseasNewsRepository();
            }
        }
    }

    @Override
    public List<ChannelItemModel> getChannels(boolean default_mode) {
        ensureRepository();
        return repository.getChannels(default_mode);
    }

    @Override
    public List<NewsItemModel> loadCachedNews(NewsLoadParams params) {
        ensureRepository();
        return repository.loadCachedNews(params);
    }

    @Override
    public List<NewsItemModel> fetchNewsFromServer(NewsLoadParams params) {
        ensureRepository();
        return repository.fetchNewsFromServer(params);
    }

    @Override
    public List<NewsItemModel> loadNews(NewsLoadParams params) {
        ensureRepository();
        return repository.loadNews(params);
    }

    @Override
    public void syncChannels() {
        ensureRepository();
        // The repository is captured before the task is queued, so if release runs before the
        // task, the task still syncs the repository that was current when it was called.
        final NewsRepository target = repository;
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                target.syncChannels();
            }
        });
    }

    @Override
    public void clearCache(boolean isAll, String channelName) {
        ensureRepository();
        repository.clearCache(isAll, channelName);
    }

    /**
     * Clears all caches, resets the channel manager and drops the current repository.
     */
    public void release() {
        // clearCache first makes sure a repository exists, so if none was chosen yet, one is
        // created here only to be cleared and then dropped.
        clearCache(true, null);
        ChannelManager.getInstance().reset();
        this.repository = null;
    }
}
