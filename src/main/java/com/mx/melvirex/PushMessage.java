/*
 * Data holder for one push message, plus the PushFilter conditions that decide whether this device
 * shows it. PushNotificationDispatcher.parseMessage builds it from JSON, buildIntent and
 * fromIntent copy it field by field through intent extras, and matchesFilter reads its filter.
 */
package com.mx.melvirex;

public class PushMessage {
    public static class PushFilter {
        public String channel;
        public String domain;
        public String userAccount;
        /**
         * A value of 0 means there is no days condition; a positive value requires at least that
         * many days since the last app open.
         */
        public int unOpenAppDays;

        public PushFilter() {
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setUnOpenAppDays(int unOpenAppDays) {
            this.unOpenAppDays = unOpenAppDays;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setUserAccount(String account) {
            this.userAccount = account;
        }
    }

    /**
     * timestamp is set only here; the no-argument constructor leaves it at 0, and intents do not
     * carry it.
     */
    public PushMessage(int messageType, String messageTitle, String messageSummary, String iconUrl, String openUrl) {
        this.type = messageType;
        this.iconUrl = iconUrl;
        this.title = messageTitle;
        this.summary = messageSummary;
        this.url = openUrl;
        this.timestamp = System.currentTimeMillis();
    }

    public PushMessage() {
    }

    public int type; //消息类型
    public String title; //标题
    public String iconUrl;  //图标
    public String summary; //摘要
    public String url;  //用于打开的URL
    public long timestamp; //消息创建的时间戳
    public PushMessage.PushFilter filter;  //消息过滤器
    public String pushId;
    /**
     * Set to 1 for Umeng and 2 for MI in dispatch; buildNotification maps it to the appid extra.
     */
    public int platform;

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }

    public void setFilter(PushFilter filter) {
        this.filter = filter;
    }

    public void setPlatform(int platform){ this.platform = platform;}

    public int getPlatform(){return platform;}
}
