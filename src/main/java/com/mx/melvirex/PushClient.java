/*
 * Contract for each push backend. PushManager.init calls isSupported, setOpenDays, setAlias and
 * setUserAccount, and onAppOpen calls initialize. PushNotificationDispatcher.matchesFilter reads
 * getChannelId, getAlias and getOpenDays to decide whether a message is shown.
 */
package com.mx.melvirex;

import android.content.Context;

public interface PushClient {
    /**
     * 初始化推送服务
     */
    void initialize(Context context);

    boolean isAvailable(Context context);

    boolean isSupported(Context context);

    void setEnabled(boolean enabled);


    /**
     * 返回距上次打开应用的天数
     */
    int getOpenDays();

    void setAlias(String alias);

    String getAlias();

    /**
     *  用户标识
     */
    void setUserAccount(String userAccount);

    /**
     * 推送渠道ID, 用于过滤推送消息
     */
    String getChannelId();
    void setPushToken(String pushToken);
    void setOpenDays(int totalDays);
}
