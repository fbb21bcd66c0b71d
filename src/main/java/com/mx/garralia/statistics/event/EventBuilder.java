/*
 * Collects the fields of one analytics event through chained setters and turns them into a flat
 * JSON object. A caller gets an instance from create, sets page type, module, data type, time
 * range and extra data, then hands it to the sender, which reads getAction and toString. Free-form
 * pairs go either straight into the top-level object through addField, or into a nested map that
 * becomes the data string through addDataField.
 */
package com.mx.garralia.statistics.event;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder {

	/**
	 * Free-form top-level keys are written first, so a fixed key with the same name set later in
	 * toJsonObject overwrites them.
	 */
	private Map<String, String> fields;
	private String pageType;
	private String module;
	private String timeRange;
	private String dataType;
	private String platform;
	private String extraData;
	/**
	 * Command code passed along with the event; the constructor sets it to 1.
	 */
	private int action;
	private Map<String, String> dataMap;
	private String origin = "";
	private String enableFlag = "";
	private String value = "";

	private EventBuilder() {
		action = 1;
		this.init();
	}

	/**
	 * Resets the platform and both maps, so calling it again discards any fields already added.
	 */
	public void init() {
		platform = DeviceInfo.getPlatformType();
		fields = new LinkedHashMap<String, String>(6, 0.5f);
		dataMap = new LinkedHashMap<String, String>(6, 0.5f);
	}

	public static EventBuilder create() {
		return new EventBuilder();
	}

	public EventBuilder setPageType(String pageType) {
		this.pageType = pageType;
		return this;
	}

	public EventBuilder withPageType(String pageType) {
		return setPageType(pageType);
	}

	public EventBuilder withModule(String module) {
		return setModule(module);
	}
	
	public EventBuilder setEnableFlag(String flag) {
		this.enableFlag = flag;
		return this;
	}

	public EventBuilder withDataType(String dataType) {
		return setDataType(dataType);
	}

	public EventBuilder setOrigin(String origin) {
		this.origin = origin;
		return this;
	}

	public EventBuilder setModule(String module) {
		this.module = module;
		return this;
	}

	public EventBuilder setTimeRange(String address) {
		this.timeRange = address;
		return this;
	}

	public EventBuilder setDataType(String notificationid) {
		this.dataType = notificationid;
		return this;
	}

	public int getAction() {
		return action;
	}

	public EventBuilder setAction(int action) {
		this.action = action;
		return this;
	}

	/**
	 * Empty keys and null values are skipped silently. A repeated key replaces the earlier value
	 * but keeps its first position in the LinkedHashMap.
	 */
	public EventBuilder addField(String key,String value){
		if(TextUtils.isEmpty(key)){
			return this;
		}
		if(value!=null){
			fields.put(key, value);
		}
		return this;
	}
	
	public EventBuilder addDataField(String key, String data){
		if(TextUtils.isEmpty(key)){
			return this;
		}
		if(data != null) {
			dataMap.put(key, data);
		}
		return this;
	}

	public EventBuilder setExtraData(String extendData) {

		this.extraData = extendData;
		 
		return this;
	}

	/**
	 * Returns null when no data fields were added, which lets toJsonObject fall back to extraData.
	 */
	public String getDataJson() {
		
		String json = null;
		if(dataMap.size() > 0) {
			JSONObject jsonObject = new JSONObject(dataMap);
			json = jsonObject.toString();
		}
		return json;
	}

	/**
	 * Every fixed key is always present. Null or empty values become "", and the fields themselves
	 * are overwritten with "". A failed put is only printed, so the remaining keys are still
	 * written.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObject;
		if (fields.size() > 0) {
			jsonObject = new JSONObject(fields);
		} else {
			jsonObject = new JSONObject();
		}

		if (TextUtils.isEmpty(pageType)) {
			pageType = "";
		}

		try {
			jsonObject.put(UeipConstants.KEY_MODULE_NAME, pageType);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}


		if (TextUtils.isEmpty(module)) {
			module = "";
		}
		try {
			jsonObject.put(UeipConstants.KEY_ANCHOR_TAG, module);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (TextUtils.isEmpty(platform)) {
			platform = "";
		}
		try {
			jsonObject.put(UeipConstants.KEY_PLATFORM, platform);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (TextUtils.isEmpty(timeRange)) {
			timeRange = "";
		}
		try {
			jsonObject.put(UeipConstants.KEY_TIME_RANGE, timeRange);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (TextUtils.isEmpty(dataType)) {
			dataType = "";
		}
		try {
			jsonObject.put(UeipConstants.KEY_DATA_TYPE, dataType);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {	
			String extendDate = getDataJson();
			// Data fields take priority over extraData. For example, with addDataField("a","1")
			// and extraData "x", data holds the string {"a":"1"} and "x" is dropped.
			if(!TextUtils.isEmpty(extendDate)) {
				jsonObject.put("data", extendDate);
			} else if (!TextUtils.isEmpty(extraData)) {
				jsonObject.put("data", extraData);
			} else {
				jsonObject.put("data", "");
			}
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		try {
			jsonObject.put(UeipConstants.KEY_O,
					origin);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		try {
			jsonObject.put(UeipConstants.KEY_VALUE,
					value);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		try {
			jsonObject.put(UeipConstants.KEY_ENABLE,
					enableFlag);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public String toString() {
		JSONObject msg = toJsonObject();
		return msg.toString();
	}

}
