package com.mx.garralia.homepage.news.view;

/**
 * What a new process has for the news feed: no feed (inland or overseas) and no channels chosen yet, the
 * databases opened afresh, and ApplicationHolder finding the running test's Application, whose locale
 * chooses them. The feed's tests start with it, since tests of another locale ran in the same JVM.
 */
final class FreshFeed {

    private FreshFeed() {
    }

    static void start() throws Exception {
        com.mx.garralia.homepage.news.repository.NewsRepositoryManager.getInstance().release();
        com.mx.garralia.homepage.news.channel.ChannelManager.instance = null;
        run.ProcessStart.freshDatabases();
        org.robolectric.util.ReflectionHelpers.setStaticField(com.mx.brisarex.log.ApplicationHolder.class, "application", null);
    }
}
