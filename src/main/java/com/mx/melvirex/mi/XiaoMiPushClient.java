/*
 * Adapts the Xiaomi push SDK to the app's PushClient interface. isSupported stores the Context and
 * registers with the SDK; every later SDK call uses that stored Context, so isSupported must run
 * before them. setAlias keeps its value in channel (returned by getChannelId), and setUserAccount
 * keeps its value in alias (returned by getAlias). setEnabled(true) then pushes both values to the
 * SDK.
 */
package com.mx.melvirex.mi;

import android.content.Context;
import android.text.TextUtils;

import com.mx.brisarex.log.LogUtils;
import com.mx.melvirex.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Alias and account calls to MiPushClient are made only while enabled; values stored earlier are replayed
 * by setEnabled(true).
 */
public class XiaoMiPushClient implements PushClient {
    
    private static final String TAG = "XiaoMiPushClient";
    
    private String alias;
    private String channel;
    private int openDays;
    private boolean enabled; 
    /**
     * Null until isSupported runs. setAlias and setUserAccount while enabled, and
     * setEnabled(true), dereference it, and setPushToken skips its work while it is null.
     */
    private Context context;

    @Override
    public boolean isSupported(Context context) {
        LogUtils.warn(TAG,"register");
        this.context = context;
        MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        return true;
    }

    @Override
    public boolean isAvailable(Context context) {
        // Always reports true, whatever shouldUseMIUIPush returns.
        MiPushClient.shouldUseMIUIPush(context);
        return true;
    }


    @Override
    public void setAlias(String alias) {
        if (enabled && !TextUtils.isEmpty(alias)){
            MiPushClient.setAlias(context, alias, null);
        }        
        // Stored even when disabled or empty, so a later false-to-true setEnabled can apply it.
        this.channel = alias;
        LogUtils.warn("PUSH", "channel:"+alias);

    }

    @Override
    public String getChannelId() {
        return channel;
    }


    @Override
    public void setUserAccount(String userAccount) {
        // The account is stored in the alias field before the enabled check, so it survives for
        // replay.
        this.alias = userAccount;
        if (enabled && !TextUtils.isEmpty(userAccount)){
            MiPushClient.setUserAccount(context.getApplicationContext(), userAccount, null);
        }

    }
    
    @Override
    public void setPushToken(String token){
        if (context != null){
            // Clearing the stored account means a later false-to-true setEnabled will not bind it
            // again. The token is then subscribed as a topic.
            this.alias = null;
            MiPushClient.subscribe(context, token, null);
        }
    }

    @Override
    public String getAlias() {
        return alias;
    }


    @Override
    public void setOpenDays(int openDays) {
        this.openDays = openDays;
    }

    @Override
    public int getOpenDays() {
        return openDays;
    }

    /**
     * Only logs; registration happens in isSupported, not here.
     */
    @Override
    public void initialize(Context context) {
        LogUtils.warn(TAG,"XIAOMI-->onActivityStart");
        
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The replay happens only on a false-to-true change; repeated setEnabled(true) calls make
        // no MiPushClient calls.
        if (enabled && !this.enabled){
            if (!TextUtils.isEmpty(alias)){
                MiPushClient.setUserAccount(context.getApplicationContext(), alias, null);//userAccount 绑定
            }
            if (!TextUtils.isEmpty(channel)){
                MiPushClient.setAlias(context, channel, null);//alias 别名 设置
            }
        }
        // Also applied when disabling, and then no SDK unbind calls are made.
        this.enabled = enabled;
    }

}
