package com.baidu.service.power;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trigger that fires by sending mIntent. Its IFTTT counterpart is a broadcast trigger that
 * listens for that intent.
 */
public abstract class BroadcastTrigger extends Trigger {
    Intent mIntent;

    void setIntent(Intent intent) {
        mIntent = intent;
    }

    JSONObject generateJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(IFTTT_TASK_TRIGGER_TYPE, IFTTT_TRIGGER_TYPE_BROADCAST);
            json.put(IFTTT_TASK_TRIGGER_ATTR_BROADCAST_INTENT, JsonUtil.intent2Json(mIntent));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
