// Stand-in for the Umeng push SDK 2.x (com.umeng.message.entity.UMessage), which no registry serves.
// A push message as the Umeng channel hands it on: the top level carries msg_id, task_id and
// display_type, the "body" object carries title, text and custom.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {

    public String msg_id;
    public String task_id;
    public String display_type;
    public String title;
    public String text;
    public String custom;

    public UMessage(JSONObject json) throws JSONException {
        msg_id = json.getString("msg_id");
        task_id = json.optString("task_id");
        display_type = json.optString("display_type");
        JSONObject body = json.getJSONObject("body");
        title = body.optString("title");
        text = body.optString("text");
        custom = body.optString("custom");
    }
}
