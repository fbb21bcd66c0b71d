// Stand-in for the Umeng push SDK 2.x (com.umeng.message.UmengBaseIntentService), which no registry serves.
// Each intent handed on by MessageReceiver reaches onMessage with the message JSON in "body";
// the base onMessage reports the message's arrival through UTrack.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public abstract class UmengBaseIntentService extends IntentService {

    public UmengBaseIntentService() {
        super("UmengBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onMessage(this, intent);
        }
    }

    protected void onMessage(Context context, Intent intent) {
        try {
            UMessage msg = new UMessage(new JSONObject(intent.getStringExtra("body")));
            UTrack.getInstance(context).trackMsgArrival(msg);
        } catch (Exception e) {
            Log.w("UmengBaseIntentService", "bad message: " + e.getMessage());
        }
    }
}
