package com.mx.garralia.space;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud space of the signed-in user: bytes used and allowed, and when this was fetched (ms).
 * result is 1 for fetched data and -1 when nothing could be fetched.
 */
public class SpaceInfo {
    public int result;
    public long used;
    public long total;
    public long updateTime;

    public SpaceInfo(int result, long used, long total, long updateTime) {
        this.result = result;
        this.used = used;
        this.total = total;
        this.updateTime = updateTime;
    }

    static SpaceInfo fromJson(JSONObject json) {
        return new SpaceInfo(json.optInt("result", 1), json.optLong("used"), json.optLong("total"),
                json.optLong("update_time"));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("result", result);
        json.put("used", used);
        json.put("total", total);
        json.put("update_time", updateTime);
        return json;
    }
}
