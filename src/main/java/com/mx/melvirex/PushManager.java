/*
 * Singleton that owns the active PushClient and a map of extra objects keyed by push id. init does
 * its work only in the main process: it creates the client named by the factory, probes an MI
 * client as well when another type is chosen, and passes open days, alias and account to the
 * client. onAppOpen stores the current time and initializes the client, so it depends on init
 * having created the client first. Open days are computed from the time that onAppOpen last
 * stored.
 */
package com.mx.melvirex;

import android.content.Context;
import android.content.SharedPreferences;

import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.melvirex.util.PushUtils;

import java.util.HashMap;
import java.util.Map;

public class PushManager {

    private static final String TAG = "PushManager";

    private static final PushManager INSTANCE = new PushManager();
    private PushClient client;
    /**
     * PushNotificationDispatcher.dispatch fills this with UMessage objects keyed by msg_id, and
     * PushHandler.trackClick reads them back; no entries are removed here.
     */
    private Map<String, Object> extras ;

    private PushManager() {
        extras = new HashMap<>();

    }

    public final static PushManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String alias, String userAccount) {
        if (PushUtils.isMainProcess(context)) {
            ensureInitialized(context);
            // The client is created only once; later init calls reuse it and only refresh open
            // days, alias and account.
            if (client == null) {
                client = createClient(getClientName(context));
            }
            // 非小米推送时同样创建小米推送客户端并检测其可用性
            if (!getClientName(context).equals(PushClientFactory.PushType.MI)) {
                PushClient xclientMI = createClient(PushClientFactory.PushType.MI);
                xclientMI.isAvailable(context);
            }
            client.isSupported(context);
            client.setOpenDays(daysSinceLastOpen(context));

            if (alias != null){
                client.setAlias(alias);
            }
            if (userAccount != null){
                client.setUserAccount(userAccount);
            }

        }
    }

    private void ensureInitialized(final Context context) {

    }

    public final void putExtra(String key, Object obj){
        extras.put(key, obj);
    }

    public Object getExtra(String key){
        return extras.get(key);
    }

    public int getExtraCount(){
        return extras.size();
    }

    public void onAppOpen(Context context) {
        recordOpenTime(context);
        // Precondition: init must already have set client, because it is used here without a null
        // check.
        client.initialize(context);
    }

    private void recordOpenTime(Context context) {
        SharedPreferences pref = SharedPrefUtils.getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("last_open_app_time", System.currentTimeMillis());
        editor.apply();
    }

    private static int daysSinceLastOpen(Context context) {
        SharedPreferences pref = SharedPrefUtils.getPreferences(context);
        // With no stored time, the default is now, which gives 0 days. For example, a time stored
        // 3.5 days ago gives 302,400,000 ms, and dividing by 86,400,000 leaves 3 because the
        // division truncates.
        long lastOpenTime = pref.getLong("last_open_app_time", System.currentTimeMillis());
        long today = System.currentTimeMillis();
        long interval = today - lastOpenTime;
        long days = interval / (1000 * 3600 * 24);
        return (int) days;
    }

    public String getClientName(Context context) {
        return PushClientFactory.FactoryHolder.getFactory().getPushType(context);
    }

    public PushClient getClient() {
        return client;
    }

    private PushClient createClient(String clientName) {
        return PushClientFactory.FactoryHolder.getFactory().createClient(clientName);
    }

}
