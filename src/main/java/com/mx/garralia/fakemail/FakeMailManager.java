/*
 * Keeps one shared client for a remote mail-alias service and runs each request on a TaskManager
 * background task. It can fetch the user's info, save an alias address and query a page of
 * aliases. Every request sends headers built at call time from the stored user id and the
 * account's device id and key. Each JSON reply is parsed into a plain holder and handed to a
 * listener, with null standing for a failed request or unreadable reply. requestMail stores the id
 * used by later headers, and the listeners must be set before the results they receive arrive.
 */
package com.mx.garralia.fakemail;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 假邮相关
 */
public class FakeMailManager {
	private final String tag = "FakeMailManager";

	/**
	 * Created lazily by getInstance; reset drops it, so the next call builds a fresh manager with
	 * the default id and no listeners.
	 */
	private static FakeMailManager instance = null;

	/**
	 * JSON keys shared by request building, reply parsing and FakeMailInfo's JSON round trip.
	 */
	private final String codeKey = "code";
	private final String msgKey = "msg";

	private final String nameKey = "name";
	private final String realKey = "real";
	private final String pinKey = "pin";
	private final String fwdKey = "fwd";
	private final String activeKey = "active";

	private final String uidKey = "uid";
	private final String aliasKey = "alias";
	private final String enableKey = "enable";

	private final String totalKey = "total";
	private final String namesKey = "names";

	/**
	 * Receives user info, address list and update results; addListener gets save results only when
	 * saveAddress is called with isAdd true.
	 */
	private FakeMailResultListener listener = null;
	private FakeMailUpdateListener addListener = null;
	/**
	 * Sent as the fmail-id header on every request and copied into parsed user info; requestMail
	 * replaces it.
	 */
	private String userId = "99999999";

	private FakeMailManager() {

	}

	public static FakeMailManager getInstance() {
		if (instance == null) {
			instance = new FakeMailManager();
		}
		return instance;
	}

	public static void reset() {
		instance = null;
	}

	public void setListener(FakeMailResultListener listener) {
		this.listener = listener;
	}

	public void setAddListener(FakeMailUpdateListener listener) {
		this.addListener = listener;
	}

	public String getId() {
		return userId;
	}

	/**
	 * fromJson and toJson use the uid key, while parseMailInfo fills userId from the stored id
	 * instead of the reply.
	 */
	public class FakeMailInfo {
		public String userId;
		public String name;
		/**
		 * 真实地址
		 */
		public String realEmail;
		/**
		 * 密码
		 */
		public String pinCode;
		public String forwardAddress;
		public int code;
		public String message;
		public boolean active;

		public String toString() {
			String str = "UserId:" + userId + "\n Name" + name + " \nReal Email" + realEmail + " \n Pin Code:" + pinCode + " \n Forward:" + forwardAddress + " \n code:" + code + " \n Message:" + message + " \n active:"
					+ active;
			return str;
		}

		/**
		 * If a put fails, the error is logged and the partly filled object is still returned.
		 */
		public JSONObject toJson() {
			JSONObject object = new JSONObject();
			try {
				object.put(uidKey, userId);
				object.put(nameKey, name);
				object.put(realKey, realEmail);
				object.put(pinKey, pinCode);
				object.put(fwdKey, forwardAddress);
				object.put(activeKey, active);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return object;
		}

		/**
		 * Only keys present in the object overwrite fields, so absent keys keep their earlier
		 * values; a type error stops at that key and leaves earlier fields already set.
		 */
		public void fromJson(JSONObject object) {
			try {
				if (object.has(uidKey)) {
					userId = object.getString(uidKey);
				}
				if (object.has(nameKey)) {
					name = object.getString(nameKey);
				}
				if (object.has(realKey)) {
					realEmail = object.getString(realKey);
				}
				if (object.has(pinKey)) {
					pinCode = object.getString(pinKey);
				}
				if (object.has(fwdKey)) {
					forwardAddress = object.getString(fwdKey);
				}
				if (object.has(activeKey)) {
					active = object.getBoolean(activeKey);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public class FakeAddress {
		public String aliasName;
		public boolean enabled;

		public String toString() {
			String str = " \n aliasName:" + aliasName + " \n Enable:" + enabled;
			return str;
		}
	}

	public class AddressList {
		/**
		 * Starts empty; parseAddressList replaces it only when the reply has a names array.
		 */
		List<FakeAddress> addresses = new ArrayList<FakeAddress>();
		int code;
		String message;
		int total;

		public String toString() {
			String value = " \n code:" + code + " \n Message:" + message + "\n mTotal:" + total;
			if (addresses != null) {
				for (int i = 0; i < addresses.size(); i++) {
					value += addresses.get(i).toString();
				}
			}

			return value;
		}
	}

	public class ApiResult {
		int code;
		String message;

		public String toString() {
			String value = " \n code:" + code + " \n Message:" + message;
			return value;
		}
	}

	/**
	 * Rebuilt for each request, so it picks up the current id and account key rather than a cached
	 * copy.
	 */
	private HashMap<String, String> buildHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("fmail-id", getId());
		headers.put("fmail-app", AppEnvironment.productCode);
		headers.put("fmail-c", AccountManager.getInstance().getDeviceId());
		headers.put("fmail-k", AccountManager.getInstance().getKey());
		return headers;
	}

	/**
	 * 请求假邮信息
	 */
	public void requestMail(final String uId) {
		// Set before the task runs, so parseMailInfo's getId returns this id unless another
		// requestMail call replaces it first.
		userId = uId;
		TaskManager.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				String url = FakeMailConfig.getUserInfoUrl();
				// uId must be decimal text; Integer.valueOf throws on anything else inside the
				// task, and then no listener callback happens.
				url = String.format(url, Integer.valueOf(uId));
				String result = HttpClient.getString(url, buildHeaders());
				LogUtils.info(tag, "requestMail");
				parseMailInfo(result);
			}

		});
	}

	/**
	 * 解析假邮信息
	 * 格式如下： {"code": ..., "msg": "...", "result": {"name": "...", "real":
	 * "...", "pin": "...", "fwd": "...", "active": true } }
	 */
	private void parseMailInfo(String result) {
		// A null reply means the request failed, and the listener gets null, as it does for
		// malformed JSON.
		if (result != null) {
			FakeMailInfo info = new FakeMailInfo();
			info.userId = getId();
			try {
				JSONObject object = new JSONObject(result);
				if (object.has(codeKey)) {
					// Keys missing from the reply leave code at 0 and the other fields null or
					// false.
					info.code = object.getInt(codeKey);
				}
				if (object.has(msgKey)) {
					info.message = object.getString(msgKey);
				}
				if (object.has("result")) {
					JSONObject subObject = object.getJSONObject("result");
					if (subObject.has(nameKey)) {
						info.name = subObject.getString(nameKey);
					}
					if (subObject.has(realKey)) {
						info.realEmail = subObject.getString(realKey);
					}
					if (subObject.has(pinKey)) {
						info.pinCode = subObject.getString(pinKey);
					}
					if (subObject.has(fwdKey)) {
						info.forwardAddress = subObject.getString(fwdKey);
					}
					if (subObject.has(activeKey)) {
						info.active = subObject.getBoolean(activeKey);
					}
				}
			} catch (JSONException exception) {
				exception.printStackTrace();
				// Any parse error throws away the partly filled info, so the listener never sees
				// half a result.
				info = null;
			}

			if (listener != null) {
				listener.onUserInfoResult(info);
			}
		} else if (listener != null) {
			listener.onUserInfoResult(null);
		}
	}

	/**
	 * 解析 {"code": ..., "msg": "..."}
	 */
	private ApiResult parseResult(String result) {
		// Returns null for a null reply or bad JSON; a reply without code or msg gives code 0 and
		// a null message.
		if (result == null) {
			return null;
		}
		ApiResult apiResult = new ApiResult();
		try {
			JSONObject object = new JSONObject(result);
			if (object.has(codeKey)) {
				apiResult.code = object.getInt(codeKey);
			}
			if (object.has(msgKey)) {
				apiResult.message = object.getString(msgKey);
			}
		} catch (JSONException exception) {
			exception.printStackTrace();
			apiResult = null;
		}
		return apiResult;
	}

	/**
	 * 更新地址
	 */
	public void saveAddress(final int uid, final FakeAddress address, boolean isAdd) {
		LogUtils.info(tag, "addAndUpdateFakeAddress");
		// Captured so the background task can pick which listener gets the result.
		final boolean useAddListener = isAdd;
		TaskManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject object = new JSONObject();
				// If a put fails, the body is still sent, without the missing field.
				try {
					object.put(uidKey, uid);
					object.put(aliasKey, address.aliasName);
					object.put(enableKey, address.enabled);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Response response = HttpClient.post(FakeMailConfig.getAddressUpdateUrl(), "application/json", buildHeaders(), object.toString());
				// With no response or a non-2xx status, the body is closed to release the
				// connection and the caller is told with a null result.
				if (response == null || !response.isSuccessful()) {
					if (response != null) {
						try {
							response.body().close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					notifyAddressResult(null, address, useAddListener);
					return;
				}
				String result = null;
				try {
					// string() reads the whole body; if reading fails, result stays null and the
					// finally block still reports it.
					result = response.body().string();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// 读取失败时以 null 回调
					notifyAddressResult(result, address, useAddListener);
				}
			}

		});
	}
	
	/**
	 * The chosen listener must be set; parseResult turns a null reply into a null ApiResult.
	 */
	private void  notifyAddressResult(String result,FakeAddress address,boolean isAdd)
	{
		if (!isAdd) {
			listener.onUpdateAddressResult(parseResult(result), address);
		} else {
			addListener.onUpdateAddressResult(parseResult(result), address);
		}
	}

	/**
	 * 获取地址列表 {"code": ..., "msg": "...", "result": {"total": ...,
	 * "names": [ { "alias": "...", "enable": true }, ... ] } }
	 */
	public void queryAddresses(final int page, final int size, final int status) {
		TaskManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// page, size and status go straight to FakeMailConfig's URL builder.
				String addressUrl = FakeMailConfig.getAddressListUrl(page, size, status);
				String result = HttpClient.getString(addressUrl, buildHeaders());
				parseAddressList(result);
			}
		});
	}

	private void parseAddressList(String result) {
		// listener must be set before queryAddresses, because it is called here without a null
		// check.
		if (result == null) {
			listener.onMailListResult(null);
			return;
		}
		AddressList list = new AddressList();
		try {
			JSONObject object = new JSONObject(result);
			if (object.has(codeKey)) {
				list.code = object.getInt(codeKey);
			}
			if (object.has(msgKey)) {
				list.message = object.getString(msgKey);
			}
			if (object.has("result")) {
				JSONObject subObject = object.getJSONObject("result");
				if (subObject.has(totalKey)) {
					list.total = subObject.getInt(totalKey);
				}
				if (subObject.has(namesKey)) {
					JSONArray itemArray = subObject.getJSONArray(namesKey);
					list.addresses = new ArrayList<FakeAddress>();
					for (int i = 0; i < itemArray.length(); i++) {
						FakeAddress address = new FakeAddress();
						JSONObject subData = itemArray.getJSONObject(i);
						if (subData.has(aliasKey)) {
							address.aliasName = subData.getString(aliasKey);
						}
						if (subData.has(enableKey)) {
							address.enabled = subData.getBoolean(enableKey);
						}
						list.addresses.add(address);
					}
				}
			}
		} catch (JSONException exception) {
			exception.printStackTrace();
			// A JSON error anywhere, including in one array item, discards the whole list and
			// reports null.
			list = null;
		}
		listener.onMailListResult(list);
	}

}
