/*
 * Receives the broadcasts built by PushNotificationDispatcher.buildIntent. PUSH_INTERNAL_ACTION
 * goes to handleInternal, which produces a popup event, and PUSH_NOTIFICATION_INTERNAL_ACTION goes
 * to handleNotificationIntent, which produces a system notification; any other action is only
 * logged.
 */
package com.mx.melvirex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mx.brisarex.log.LogUtils;

public class PushReceiver extends BroadcastReceiver{

    private static final String LOGTAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.warn(LOGTAG, "onReceive: " + intent.getAction());
        String action = intent.getAction();
        if(PushNotificationDispatcher.PUSH_INTERNAL_ACTION.equals(action)){
            PushNotificationDispatcher.handleInternal(context, intent);
        } else if(PushNotificationDispatcher.PUSH_NOTIFICATION_INTERNAL_ACTION.equals(action)){
            PushNotificationDispatcher.handleNotificationIntent(context, intent);
        }
    }
}
