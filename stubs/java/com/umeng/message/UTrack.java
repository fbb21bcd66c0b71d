// Stand-in for the Umeng push SDK 2.x (com.umeng.message.UTrack), which no registry serves.
// Records the message actions the SDK would report (arrival, click) per msg_id in preferences.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.message.entity.UMessage;

public class UTrack {

    private static final String PREFS = "umeng_track_standin";

    private static UTrack instance;

    private SharedPreferences prefs;

    private UTrack(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack(context);
        }
        instance.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return instance;
    }

    void trackMsgArrival(UMessage msg) {
        prefs.edit().putString(msg.msg_id, "arrival").apply();
    }

    public void trackMsgClick(UMessage msg) {
        prefs.edit().putString(msg.msg_id, "click").apply();
    }
}
