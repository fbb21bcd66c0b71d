// Stand-in for the Umeng push SDK 2.x message receiver (com.umeng.message), which no registry serves.
// The push channel delivers a message as a broadcast with the message JSON in the extra "body";
// the receiver hands it on, as the SDK does, to the service set by
// PushAgent.setPushIntentServiceClass, with the same extra.
package com.umeng.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "org.agoo.android.intent.action.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String serviceClass = PushAgent.getPreferences(context).getString(PushAgent.KEY_SERVICE_CLASS, null);
        if (serviceClass == null) {
            Log.w("UmengMessageReceiver", "no push intent service set, message dropped");
            return;
        }
        Intent service = new Intent();
        service.setClassName(context, serviceClass);
        service.putExtra("body", intent.getStringExtra("body"));
        context.startService(service);
    }
}
