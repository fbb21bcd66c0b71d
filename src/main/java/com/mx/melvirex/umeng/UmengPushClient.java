/*
 * Adapts the Umeng push agent to the PushClient interface around one registered flag. isSupported
 * returns false until the registration callback started by initialize receives a non-empty token
 * and calls setEnabled(true). initialize does nothing once registered is true. isSupported also
 * stores the Context that setAlias uses, so it must run before setAlias.
 */
package com.mx.melvirex.umeng;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mx.melvirex.PushClient;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

public class UmengPushClient implements PushClient {

    private static final String TAG = "UmengPushClient";
    private String channel;
    private String alias;
    private int openDays;

    /**
     * Serves as both the supported answer and the guard against registering twice; setEnabled is
     * the only writer.
     */
    private boolean registered;
    
    private Context context;
    
    
    @Override
    public boolean isSupported(Context context) {
        this.context = context;
        // Returns false on first launch until the asynchronous registration callback fires.
        return registered;
    }

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }


    @Override
    public void setAlias(String channel) {
        if (!TextUtils.isEmpty(channel)){
            // Uses the context saved by isSupported; an empty channel is stored but not sent to
            // the agent.
            PushAgent.getInstance(context).setMessageChannel(channel);
        }        
        this.channel = channel;
    }

    @Override
    public String getChannelId() {
        return channel;
    }


    @Override
    public void setUserAccount(String userAccount) {
        // Only stored and returned by getAlias; no agent call binds the account.
        this.alias = userAccount;
    }
    
    @Override
    public void setPushToken(String token){
        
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

    @Override
    public void initialize(Context context) {
        boolean initialized = registered;
        if (!initialized){
            PushAgent agent = PushAgent.getInstance(context);
            // Incoming messages are routed to MxPushIntentService, which dispatches their custom
            // payload.
            agent.setPushIntentServiceClass(MxPushIntentService.class);
            agent.enable(new IUmengRegisterCallback() {
                
                @Override
                public void onRegistered(String token) {
                    // An empty token leaves registered false, so the next initialize call tries to
                    // register again.
                    if (!TextUtils.isEmpty(token)){
                        setEnabled(true);
                    }
                }
            });
            agent.onAppStart();
            Log.d("TOKEN", "token --> "+UmengRegistrar.getRegistrationId(context));
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Only flips the flag. Passing false makes isSupported return false and allows initialize
        // to register again.
        registered = enabled;
        Log.i("TOKEN", "TOKEN --> "+UmengRegistrar.getRegistrationId(context));
    }
}
