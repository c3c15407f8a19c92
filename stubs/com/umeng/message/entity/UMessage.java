/*
 * Stand-in for the push SDK's message: ids and extras read from the message's JSON.
 */
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {

    public String message_id;
    public String task_id;
    public Map<String, String> extra;
    private final JSONObject raw;

    /**
     * This stub reads only the ids and extra; the push SDK's UMessage also fills fields such as
     * title and text.
     */
    public UMessage(JSONObject raw) throws JSONException {
        this.raw = raw;
        message_id = raw.optString("msg_id");
        task_id = raw.optString("task_id");
        JSONObject extras = raw.optJSONObject("extra");
        if (extras != null) {
            extra = new HashMap<String, String>();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.getString(key));
            }
        }
    }

    public JSONObject getRaw() {
        return raw;
    }
}
