/*
 * Tracks push-message clicks from Umeng statistic broadcasts. For an intent whose "event_name"
 * extra is "uom", it posts PushHandler.trackClick with the intent's "pushMID" extra.
 */
package com.mx.melvirex.umeng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mx.brisarex.log.LogUtils;
import com.mx.melvirex.PushHandler;
import com.mx.melvirex.PushManager;

public class UmengStatisticReceiver extends BroadcastReceiver {
	private static final String TAG = "UmengReceiver";

	private Handler handler;

	@Override
	public void onReceive(final Context context, Intent intent) {
		LogUtils.warn(TAG, "onReceive: push message count = " + PushManager.getInstance().getExtraCount());
		
        // The lazily created Handler binds to the looper of the thread running onReceive. One
        // receiver instance reuses it.
        if (handler == null){
        	handler = new Handler();
        }
		
        // Other event names are ignored; only "uom" leads to click tracking. A missing pushMID is
        // still passed on as null.
        if ("uom".equals(intent.getStringExtra("event_name"))){
	        final String pushMid = intent.getStringExtra("pushMID");
	        handler.post(new Runnable() {
	
				@Override
				public void run() {
					PushHandler.trackClick(context, pushMid);
				}
			});
        }
    }
}
