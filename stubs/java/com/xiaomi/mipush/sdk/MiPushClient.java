// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk.MiPushClient), which no registry serves.
// Commands are answered as the MI push service answers them: the result is broadcast to the app's
// PushMessageReceiver (action RECEIVE_MESSAGE, package of the app) as a MiPushCommandMessage.
// The registration id is made once from the app id and kept; alias, account and topic bindings
// are kept in preferences.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_SET_ACCOUNT = "set-account";
    public static final String COMMAND_UNSET_ACCOUNT = "unset-account";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";

    private static final String PREFS = "mipush_standin";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_ALIASES = "aliases";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final String KEY_TOPICS = "topics";

    /** The MIUI system push service; when installed, MI push runs through it. */
    private static final String XMSF_PACKAGE = "com.xiaomi.xmsf";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * In the Xiaomi SDK the MI push service issues the registration id. Here the id is made on the
     * device from appId and a random UUID, and appKey is never read.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = prefs(context);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.nameUUIDFromBytes((appId + ":" + UUID.randomUUID()).getBytes()).toString();
            prefs.edit().putString(KEY_REG_ID, regId).apply();
        }
        sendResult(context, COMMAND_REGISTER, regId);
    }

    public static boolean shouldUseMIUIPush(Context context) {
        try {
            context.getPackageManager().getPackageInfo(XMSF_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setAlias(Context context, String alias, String category) {
        bind(context, KEY_ALIASES, alias, true);
        sendResult(context, COMMAND_SET_ALIAS, alias);
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        bind(context, KEY_ACCOUNTS, userAccount, true);
        sendResult(context, COMMAND_SET_ACCOUNT, userAccount);
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        bind(context, KEY_ACCOUNTS, userAccount, false);
        sendResult(context, COMMAND_UNSET_ACCOUNT, userAccount);
    }

    public static void subscribe(Context context, String topic, String category) {
        bind(context, KEY_TOPICS, topic, true);
        sendResult(context, COMMAND_SUBSCRIBE_TOPIC, topic);
    }

    private static void bind(Context context, String key, String value, boolean add) {
        SharedPreferences prefs = prefs(context);
        Set<String> values = new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        prefs.edit().putStringSet(key, values).apply();
    }

    /**
     * Each command is answered at once with result code 0, and any category argument is ignored.
     * The real client sends commands to the push service, which answers later and can report an
     * error code.
     */
    private static void sendResult(Context context, String command, String argument) {
        android.content.Intent intent = new android.content.Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND,
                new MiPushCommandMessage(command, Arrays.asList(argument), 0));
        context.sendBroadcast(intent);
    }
}
