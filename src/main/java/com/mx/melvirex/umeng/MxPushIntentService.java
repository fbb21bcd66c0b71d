/*
 * Receives Umeng push messages as an intent service. It parses the intent's "body" extra as JSON
 * into a UMessage and forwards the message's custom payload to PushNotificationDispatcher.
 */
package com.mx.melvirex.umeng;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mx.melvirex.PushNotificationDispatcher;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MxPushIntentService extends UmengBaseIntentService {
    private static final String TAG = "MxPushIntentService";

	@Override
    protected void onMessage(Context context, Intent intent) {
		// The base class handles the intent first, before the custom payload is extracted here.
		super.onMessage(context, intent);
		Log.i(TAG, "onMessage");
		try {
			String message = intent.getStringExtra("body");
			UMessage msg = new UMessage(new JSONObject(message));
			Log.d(TAG, "message=" + message); // 推送内容         
			Log.d(TAG, "custom=" + msg.custom); // 自定义消息的内容
			Log.d(TAG, "title=" + msg.title); // 通知标题
			Log.d(TAG, "text=" + msg.text); // 通知内容
			Log.d(TAG, "taskId=" + msg.msg_id); // 消息ID
			String custom = msg.custom;
			// Messages without a custom payload are logged but not dispatched.
			if (!TextUtils.isEmpty(custom)){
				PushNotificationDispatcher.dispatch(context, msg, custom);
			}

		}catch (Exception e) {
			// Any failure, such as a missing or malformed body, is logged and the message is
			// dropped.
			Log.e(TAG,e.getMessage());
		}

	}

}
