/*
 * Sends news-page analytics events through UeipAnalytics and keeps a per-session read count in
 * SessionCounter. startSession marks the "sessionduration" module resumed and enables counting,
 * incrementSessionCount adds to the count only while counting is enabled, and endSession may send
 * a duration event carrying that count before releasing the counter. reportActiveUser works on a
 * background executor and skips its work when the stored active-user timestamp already falls on
 * the current day.
 */
package com.mx.garralia.statistics.session;

import android.content.Context;

import com.mx.garralia.R;
import com.mx.garralia.homepage.news.NewsLocale;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.DateUtils;

public class NewsStatistics {

    /**
     * Shared static builder: recordClick changes its enable flag and then sends it, so every click
     * event reuses this one object.
     */
    public static EventBuilder apiCountEvent = EventBuilder.create()
            .setPageType("news")
            .withModule("apicount")
            .withDataType("users");

    public static void incrementSessionCount() {
        SessionCounter.getInstance().increment();
    }

    public static int getSessionCount() {
        return SessionCounter.getInstance().getCount();
    }

    public static void startSession() {
        UeipAnalytics.getInstance().onModuleResume("sessionduration");
        SessionCounter.getInstance().enable();
    }

    public static void endSession() {
        // The duration event goes out only when isIdleTooLong returns true for the module, but the
        // counter is released in both cases.
        if (UeipAnalytics.getInstance().isIdleTooLong("sessionduration")) {
            EventBuilder durationEvent = EventBuilder.create()
                    .setPageType("news")
                    .setModule("sessionduration")
                    .setDataType("ui")
                    .addDataField("readdepth", "" + getSessionCount());
            UeipAnalytics.getInstance().trackModuleDuration("sessionduration", durationEvent);
        }
        // release clears the singleton, so the next getInstance creates a counter with count 0
        // that stays disabled until startSession.
        SessionCounter.getInstance().release();
    }

    public static void reportActiveUser() {
        final Context context = ApplicationHolder.getApplicationContext();
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The check, both reports and the save run in this order on the executor thread,
                // so the timestamp is written only after both events have been passed to
                // sendEvent.
                if (!isActiveToday(context)) {
                    reportNewsAvailable();
                    reportNewsPolicy(context);
                    saveActiveTime(context);
                }
            }
        });
    }

    public static void recordClick(String enableFlag) {
        apiCountEvent.setEnableFlag(enableFlag);
        UeipAnalytics.getInstance().sendEvent(apiCountEvent);
    }

    private static void reportNewsAvailable() {
        EventBuilder event = EventBuilder.create()
                .setPageType("news")
                .setModule("newsavailable")
                .setDataType("users")
                .addField("n", "" + NewsLocale.shouldHideNews());
        UeipAnalytics.getInstance().sendEvent(event);
    }

    private static void reportNewsPolicy(Context context) {
        String key = context.getString(R.string.pref_key_homepage_news_show_policy);
        // When the preference was never written, the policy is reported as true.
        boolean policy = SharedPrefUtils.getPreferences(context).getBoolean(key, true);
        EventBuilder event = EventBuilder.create()
                .setPageType("news")
                .setModule("settingsnewsenable")
                .setDataType("users")
                .addField("n", "" + policy);
        UeipAnalytics.getInstance().sendEvent(event);
    }

    private static boolean isActiveToday(Context context) {
        long lastActive = SharedPrefUtils.getPreferences(context)
                .getLong("news_log_day_active_user_time", 0L);
        // Zero is the default when nothing has been stored, and it is treated as never active.
        return lastActive > 0L && DateUtils.isSameDay(lastActive, System.currentTimeMillis());
    }

    private static void saveActiveTime(Context context) {
        SharedPrefUtils.putLong(context, "news_log_day_active_user_time", System.currentTimeMillis());
    }
}
