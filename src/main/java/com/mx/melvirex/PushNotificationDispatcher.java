/*
 * Turns a raw push payload into a PushMessage and routes it either to an in-app popup or to a
 * system notification. dispatch parses the JSON, tags the platform from the factory's push type
 * and stores a UMessage under its id; showOrSend then decides by whether this package's activity
 * is on top and whether this is the main process. In the main process, the message is filtered and
 * then either posted as a top PopupEvent or shown as a notification. Outside it, the message is
 * broadcast to PushReceiver, which rebuilds it with fromIntent and applies the same filter. Only
 * messages of type 1 are routed further by showOrSend.
 */
package com.mx.melvirex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mx.brisarex.bus.BusProvider;
import com.mx.garralia.R;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.melvirex.util.PushUtils;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class PushNotificationDispatcher {

    private final static String TAG = "PushNotificationDispatcher";
    /**
     * Actions for the cross-process broadcasts; PushReceiver dispatches on these two strings.
     */
    public final static String PUSH_INTERNAL_ACTION = "com.mx.garralia.action.push.internal";
    public final static String PUSH_NOTIFICATION_INTERNAL_ACTION = "com.mx.garralia.action.push.notification";
    /**
     * Put in the appid extra of notification intents so that PushHandler.trackPushAction can
     * recognize messages that came through Umeng.
     */
    public static final String UMENG_ATTACH_APPID = "com.mx.garralia.push.umeng";
    private final static String MI_ATTACH_APPID = "com.mx.garralia.push.mi";


    /**
     * 解析PushMessage
     */
    public static void dispatch(Context context, Object obj, String json) {
        // A JSON string that cannot be parsed makes parseMessage return null, and the push is
        // dropped.
        PushMessage message = parseMessage(json);
        if (message != null) {
            // The platform follows the factory's current choice, not the type of obj. obj is
            // stored only when the type is UMENG and obj is a UMessage, keyed by its msg_id so
            // that PushHandler.trackClick can find it later.
            String pushClientId = PushClientFactory.FactoryHolder.getFactory().getPushType(context);
            if (PushClientFactory.PushType.UMENG.equals(pushClientId)) {
                message.setPlatform(1);
                if (obj != null && obj instanceof UMessage) {
                    UMessage uMessage = UMessage.class.cast(obj);
                    message.setPushId(uMessage.msg_id);
                    PushManager.getInstance().putExtra(message.getPushId(), obj);
                }
            } else if (PushClientFactory.PushType.MI.equals(pushClientId)) {
                message.setPlatform(2);
            }
            showOrSend(context, message);
        }

    }

    public static void showOrSend(Context context, PushMessage message) {
        // Falls back from the given context to the current activity, then to the application
        // context; if all are null, nothing is shown.
        Context mContext = context;
        if (mContext == null) {
            mContext = AppUtils.getCurrentActivity();
        }
        if (mContext == null) {
            mContext = ApplicationHolder.getApplicationContext();
        }
        if (mContext == null) {
            return;
        }

        if (AppUtils.isTopActivityPackage(mContext, mContext.getPackageName())) { //browser in foreground
            // Messages of any type other than 1 are dropped in both the foreground and the
            // background branch.
            if (message.type == 1) {
                if (PushUtils.isMainProcess(mContext)) {
                    if (matchesFilter(mContext, message.filter)) {
                        BusProvider.getInstance().post(new PopupEvent(PopupEvent.POP_LOC_TOP, message));
                    }
                } else {
                    // Outside the main process, the message is broadcast without filtering; the
                    // receiving handler applies the filter.
                    mContext.sendBroadcast(buildIntent(mContext, message, PUSH_INTERNAL_ACTION));
                }
            }
        } else { //browser in background
            if (message.type == 1) {
                if (PushUtils.isMainProcess(mContext)) {
                    if (matchesFilter(mContext, message.filter)) {
                        postNotification(mContext, message);
                    }
                } else {
                    mContext.sendBroadcast(buildIntent(mContext, message, PUSH_NOTIFICATION_INTERNAL_ACTION));
                }
            }
        }

    }

    /**
     * browser in foreground
     */
    public static void handleInternal(Context context, Intent intent) {
        PushMessage message = fromIntent(intent);
        handleLocal(context, message);
    }

    public static void handleLocal(Context context, PushMessage message) {
        if (matchesFilter(context, message.filter)) {
            BusProvider.getInstance().post(new PopupEvent(PopupEvent.POP_LOC_TOP, message));
        }
    }

    /**
     * * browser in background
     */
    public static void handleNotificationIntent(Context context, Intent intent) {
        PushMessage message = fromIntent(intent);
        if (matchesFilter(context, message.filter)) {
            postNotification(context, message);
        }
    }

    /**
     * * browser in background
     */
    private static void postNotification(final Context context, final PushMessage message) {
        buildNotification(context, message);
    }

    private static void buildNotification(final Context context, final PushMessage message) {
        // The id is in seconds and doubles as the PendingIntent request code, so two notifications
        // posted within the same second share an id, and the later one replaces the earlier.
        int notificationId = (int) (System.currentTimeMillis() / 1000);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.push_notification_default_icon);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);


        builder.setContentTitle(message.title);
        builder.setContentText(message.summary);

        Intent browserIntent = new Intent();
        // Opens the app's activity with the URL, plus the appid and pushMID extras that
        // PushHandler.trackPushAction reads back.
        browserIntent.setClassName(context, "com.mx.garralia.MxBrowserActivity");
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.putExtra("url", message.url);
        String appid = null;
        // Platform 1 maps to the Umeng appid and 2 to the MI appid; any other value stores a null
        // appid.
        if (message.getPlatform() == 1) {
            appid = UMENG_ATTACH_APPID;
        } else if (message.getPlatform() == 2) {
            appid = MI_ATTACH_APPID;
        }
        browserIntent.putExtra("appid", appid);
        browserIntent.putExtra("pushMID", message.getPushId());

        // FLAG_ONE_SHOT allows this PendingIntent to be sent only once.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, browserIntent, PendingIntent.FLAG_ONE_SHOT));

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notification);


    }

    /**
     * 判断消息是否符合过滤条件 如果filter条件有一项不符合，返回false
     */
    public static boolean matchesFilter(Context context, PushMessage.PushFilter filter) {
        // Starts as a match, and each failed condition clears it; while PushManager has no client
        // yet, every message matches.
        boolean match = true;
        PushUtils.isMainProcess(context);
        PushClient client = PushManager.getInstance().getClient();
        if (client != null) {
            // match language
            String domain = filter.domain;
            // An empty domain defaults to cn and is written back into the filter, so later reads
            // of the same filter also see cn.
            if (TextUtils.isEmpty(domain)) {
                domain = "cn";
                filter.domain = domain;
            }
            String language = getLanguageCode(context);
            if (!domain.equals(language)) {
                match = false;
            }

            //match channel 没有此参数的消息，所有通道的用户都能收到
            String channel = filter.channel;
            if (!TextUtils.isEmpty(channel)) {
                // A null channel id from the client never equals a non-empty channel, so such a
                // message is rejected.
                String currentChannelId = client.getChannelId();
                LogUtils.warn(TAG, "channelId: " + currentChannelId);
                if (!channel.equals(currentChannelId)) {
                    match = false;
                }
            }

            //match account
            String account = filter.userAccount;
            // The account is compared with the client's alias, not with the value given to
            // setUserAccount, and only if the earlier checks passed.
            if (match && !TextUtils.isEmpty(account)) {
                String currentAccount = client.getAlias();
                if (!account.equals(currentAccount)) {
                    match = false;
                }
            }

            //match openapp days
            int unOpenAppDays = filter.unOpenAppDays;
            if (match && unOpenAppDays > 0) { //有值时需要进行判断, null/0不做判断
                int currentOpenAppDays = client.getOpenDays(); //距上次打开的天数
                // For example, unOpenAppDays 7 with 3 days since the last open returns false,
                // while 7 or more days passes.
                if (currentOpenAppDays < unOpenAppDays) {
                    return false;
                }
            }
        }
        return match;
    }


    /**
     * 解析出PushMessage
     */
    public static PushMessage parseMessage(String json) {
        // Each field is read in its own try block, so a missing or mistyped key leaves only that
        // field at 0 or null and logs the exception. Only an unparsable string makes the result
        // null.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PushMessage message = null;
        if (jsonObject != null) {
            int messageType = 0; //消息类型
            try {
                messageType = jsonObject.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = null; //标题
            try {
                body = jsonObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String summary = null; //摘要
            try {
                summary = jsonObject.getString("summary");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String iconUrl = null;
            try {
                iconUrl = jsonObject.getString("iconUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String openUrl = null;  //用于打开的URL
            try {
                openUrl = jsonObject.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String domain = null;
            try {
                domain = jsonObject.getString("domain");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int unOpenAppDays = 0;
            try {
                unOpenAppDays = jsonObject.getInt("unOpenAppDays");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String channel = null;
            try {
                channel = jsonObject.getString("channel");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String userAccount = null;
            try {
                userAccount = jsonObject.getString("userAccount");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            message = new PushMessage(messageType, body, summary, iconUrl, openUrl);

            // A filter is attached to every parsed message, even when all its fields are empty.
            PushMessage.PushFilter filter = new PushMessage.PushFilter();
            filter.setDomain(domain);
            filter.setUnOpenAppDays(unOpenAppDays);
            filter.setChannel(channel);
            filter.setUserAccount(userAccount);
            message.setFilter(filter);
        }
        return message;
    }


    /**
     * Explicit intent to PushReceiver. Every message and filter field except timestamp is copied
     * under the keys that fromIntent reads back.
     */
    private static Intent buildIntent(Context context, PushMessage message, String action) {
        Intent intent = new Intent(context, PushReceiver.class);
        intent.setAction(action);
        intent.putExtra("pushMID", message.getPushId());
        intent.putExtra("type", message.type);
        intent.putExtra("title", message.title);
        intent.putExtra("summary", message.summary);
        intent.putExtra("url", message.url);
        intent.putExtra("iconUrl", message.iconUrl);
        intent.putExtra("platform", message.platform);


        if (message.filter != null) {
            intent.putExtra("domain", message.filter.domain);
            intent.putExtra("channel", message.filter.channel);
            intent.putExtra("userAccount", message.filter.userAccount);
            intent.putExtra("unOpenAppDays", message.filter.unOpenAppDays);
        }

        return intent;
    }

    private static PushMessage fromIntent(Intent intent) {
        PushMessage message = new PushMessage();
        message.pushId = intent.getStringExtra("pushMID");
        // Defaults for missing extras: platform 1, type 0 and unOpenAppDays 0; string fields stay
        // null.
        message.platform = intent.getIntExtra("platform", 1);
        message.type = intent.getIntExtra("type", 0);
        message.title = intent.getStringExtra("title");
        message.summary = intent.getStringExtra("summary");
        message.url = intent.getStringExtra("url");
        message.iconUrl = intent.getStringExtra("iconUrl");

        PushMessage.PushFilter filter = new PushMessage.PushFilter();
        filter.setChannel(intent.getStringExtra("channel"));
        filter.setUserAccount(intent.getStringExtra("userAccount"));
        filter.setUnOpenAppDays(intent.getIntExtra("unOpenAppDays", 0));
        // A null domain here becomes cn later in matchesFilter.
        filter.domain = intent.getStringExtra("domain");

        message.filter = filter;
        return message;
    }

    private static String getLanguageCode(Context context) {
        Locale systemLocale = context.getResources().getConfiguration().locale;
        String lanaguage = systemLocale.getLanguage();
        String country = "";
        // Only the language part of the locale is checked, with contains. For example, zh_TW gives
        // cn and en_US gives com, so a filter domain of cn matches only Chinese-language devices.
        if (lanaguage.contains("zh")) {
            country = "cn";
        } else {
            country = "com";
        }
        return country;

    }

}
