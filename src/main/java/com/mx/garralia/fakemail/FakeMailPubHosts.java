/*
 * Downloads public host settings from the client URL with no headers, on a background task. It
 * merges any mail_domains, api_read and api_write entries into the JSON kept in preferences under
 * FAKEMAIL_PUBHOSTS_REF. Keys missing from the reply keep their stored values. After saving, it
 * posts a FakeMailEvent on the bus.
 */
package com.mx.garralia.fakemail;

import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeMailPubHosts {
	public static final String FAKEMAIL_PUBHOSTS_REF = "FAKEMAIL_PUBHOSTS_REF";
	private final String tag = "FakeMailPubHosts";
	/**
	 * Built once per instance from FakeMailConfig.clientUrl.
	 */
	private final String pubHostsUrl = FakeMailConfig.clientUrl + "/pub/hosts";

	public void fetchPubHosts() {
		TaskManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String result = HttpClient.getString(pubHostsUrl, (HashMap<String, String>) null);
				LogUtils.info(tag, "getPubHosts:" + result + "PubHostsUrl:" + pubHostsUrl);
				savePubHosts(result);
			}
		});
	}

	/**
	 * A null reply, a missing code key or a non-zero code leaves preferences unchanged and posts
	 * no event.
	 */
	private void savePubHosts(String result) {
		if (result == null) {
			return;
		}
		try {
			JSONObject root = new JSONObject(result);
			JSONObject jsonAppPool;
			int code = root.getInt("code");
			if (code == 0) {
				// The stored JSON is read first, so entries not in this reply survive the merge.
				String appPool = AppEnvironment.getInstance().getPreferences().getString(FAKEMAIL_PUBHOSTS_REF, null);
				if (appPool != null) {
					jsonAppPool = new JSONObject(appPool);
				} else {
					jsonAppPool = new JSONObject();
				}
				JSONObject item = root.getJSONObject("result");
				if (item.has("mail_domains")) {
					jsonAppPool.put("mail_domains", item.getJSONArray("mail_domains"));
				}
				if (item.has("api_read")) {
					jsonAppPool.put("api_read", item.getString("api_read"));
				}
				if (item.has("api_write")) {
					jsonAppPool.put("api_write", item.getString("api_write"));
				}
				appPool = jsonAppPool.toString();
				// commit writes before the event is posted, so subscribers that read preferences
				// see the new hosts.
				AppEnvironment.getInstance().getPreferences().edit().putString(FAKEMAIL_PUBHOSTS_REF, appPool).commit();
				BusProvider.getInstance().post(new FakeMailEvent(1));
				LogUtils.info(tag, root.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
