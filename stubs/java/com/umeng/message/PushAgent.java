// Stand-in for the Umeng push SDK 2.x (com.umeng.message.PushAgent), which no registry serves.
// enable() registers the device: a registration id is made once, kept, and handed to the callback
// on the main thread. The message service class and channel are kept in preferences so that
// MessageReceiver (in any process) can hand a message on to the service.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {

    static final String PREFS = "umeng_push_standin";
    static final String KEY_REGISTRATION_ID = "registration_id";
    static final String KEY_SERVICE_CLASS = "push_intent_service";
    static final String KEY_CHANNEL = "message_channel";
    static final String KEY_APP_START = "app_start_time";

    private static PushAgent instance;

    private Context context;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setMessageChannel(String channel) {
        getPreferences(context).edit().putString(KEY_CHANNEL, channel).apply();
    }

    public void setPushIntentServiceClass(Class<?> serviceClass) {
        getPreferences(context).edit().putString(KEY_SERVICE_CLASS, serviceClass.getName()).apply();
    }

    public void enable(final IUmengRegisterCallback callback) {
        SharedPreferences prefs = getPreferences(context);
        String id = prefs.getString(KEY_REGISTRATION_ID, "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        final String registrationId = id;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onRegistered(registrationId);
                }
            });
        }
    }

    public void onAppStart() {
        getPreferences(context).edit().putLong(KEY_APP_START, System.currentTimeMillis()).apply();
    }
}
