/*
 * Handles Xiaomi push SDK callbacks for the app. Pass-through message content goes to
 * PushNotificationDispatcher.dispatch. An arrived notification is parsed and handled locally, and
 * a clicked notification is only logged. Command results with result code 0 record the
 * registration id, alias, account, topic or accept window in instance fields. A successful
 * "register" command also posts a task to the main thread that enables PushManager's current
 * client. Each field holds the last value reported to this receiver instance.
 */
package com.mx.melvirex.mi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mx.melvirex.PushClient;
import com.mx.melvirex.PushMessage;
import com.mx.melvirex.PushManager;
import com.mx.melvirex.PushNotificationDispatcher;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

/**
 * The SDK invokes these callbacks; the fields below are written only by them and read only for
 * logging within this class.
 */
public class MiPushResultReceiver extends PushMessageReceiver {

    private static final String TAG = "MiPushResultReceiver";
    /**
     * Set from the first command argument on a successful register, either through onCommandResult
     * or onReceiveRegisterResult.
     */
    private String regId;
    private String alias;
    private String topic;
    private String account;
    /**
     * Accept window bounds as the strings the SDK reports in the "accept-time" command arguments;
     * no parsing is done.
     */
    private String acceptStartTime;
    private String acceptEndTime;

    /**
     * 接收服务器发送的透传消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.i(TAG,
                "onReceivePassThroughMessage is called. " + "透传消息时触发" + message.toString());
        // getTopic() takes priority. When it is non-empty it becomes topic and getAlias() is ignored; otherwise
        // a non-empty getAlias() becomes alias. The other two message callbacks follow the same rule.
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }
        String content = message.getContent();
        Log.i(TAG, "content--->" + content);
        // Content is forwarded even when empty or null; the check for usable content is left to
        // the dispatcher.
        forwardContent(context, content);
    }

    /**
     * 用户手动点击通知消息时触发
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.i(TAG, "onNotificationMessageClicked is called. "+"手动点击通知时触发"+ message.toString());
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }
        Log.i(TAG, "content-->"+message.getContent());
    }

    /**
     * 接收服务器发来的通知消息 
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.i(TAG,"onNotificationMessageArrived is called. " + message.toString());
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }
        String content = message.getContent();
        Log.i(TAG, "content-->"+content);
        // The content is parsed as a push message here instead of being dispatched raw. A null
        // parse result means there is nothing to handle locally.
        PushMessage msg = PushNotificationDispatcher.parseMessage(content);
        if (msg!=null){
            PushNotificationDispatcher.handleLocal(context, msg);
        }
    }

    /**
     * 获取设置客户端推送行为的结果
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage cmd) {
        Log.i(TAG, "onCommandResult is called. " + cmd.toString());
        String command = cmd.getCommand();
        List<String> arguments = cmd.getCommandArguments();
        // Arguments may be null or shorter than needed, so each slot falls back to null. For
        // example, ["abc"] gives cmdArg1 "abc" and cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                .get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
                .get(1) : null);
        if ("register".equals(command)) {
            // Any result code other than 0 leaves every field unchanged, and a failed register
            // does not enable the client.
            if (cmd.getResultCode() == 0) {//注册时， 获取regId
            	regId = cmdArg1;
            	Log.d(TAG, "regId:"+regId);
				
				// The enable call is posted to the main looper, so PushClient.setEnabled runs on
				// the main thread whatever thread delivered this callback. For XiaoMiPushClient,
				// that call replays its stored account and alias.
				Handler handler1 = new Handler(Looper.getMainLooper());
				handler1.post(new Runnable() {
					@Override
					public void run() {
						PushClient client = PushManager.getInstance().getClient();
				        client.setEnabled(true);
					}
				});
				
            }
        } else if ("set-alias".equals(command)) {
            if (cmd.getResultCode() == 0) {
                alias = cmdArg1;
                Log.d(TAG, "set alias:"+alias);
            }
        } else if ("unset-alias".equals(command)) {
            if (cmd.getResultCode() == 0) {
                // On unset, alias keeps the argument reported by the command, not null, so it
                // holds the alias that was just removed.
                alias = cmdArg1;
              Log.d(TAG, "unset alias:"+alias);
            }
        } else if ("set-account".equals(command)) {
            if (cmd.getResultCode() == 0) {
                account = cmdArg1;
              Log.d(TAG, "set account:"+account);
            }
        } else if ("unset-account".equals(command)) {
            if (cmd.getResultCode() == 0) {
                // As with unset-alias, the removed account's name is stored rather than cleared.
                account = cmdArg1;
              Log.d(TAG, "unset account:"+account);
            }
        } else if ("subscribe-topic".equals(command)) {
            if (cmd.getResultCode() == 0) {
                topic = cmdArg1;
               Log.d(TAG, "set topic:"+topic);
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (cmd.getResultCode() == 0) {
                topic = cmdArg1;
              Log.d(TAG, "unset topic:"+topic);
            }
        } else if ("accept-time".equals(command)) {
            if (cmd.getResultCode() == 0) {
                // Only accept-time uses the second argument: the first is the start time and the
                // second the end time.
                acceptStartTime = cmdArg1;
                acceptEndTime = cmdArg2;
              Log.d(TAG, "set accept time: startTime :"+cmdArg1+"; endTime: "+cmdArg2);
            }
        }
    }

    /**
     * 接收注册的结果
     */
    @Override
    public void onReceiveRegisterResult(Context context,
            MiPushCommandMessage registerResult) {
        Log.i(TAG, "onReceiveRegisterResult is called. " + registerResult.toString());
        String command = registerResult.getCommand();
        List<String> arguments = registerResult.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                .get(0) : null);
        // Records regId only; unlike the register branch of onCommandResult, nothing here enables
        // the push client.
        if ("register".equals(command)) {
            if (registerResult.getResultCode() == 0) {//注册时， 获取regId
                regId = cmdArg1;
            }
        }
    }
    
    /**
     * Passes null for the message object because only the raw content string is available on this
     * path.
     */
    private void forwardContent(Context context, String content){
        PushNotificationDispatcher.dispatch(context, null, content);
    }
}
