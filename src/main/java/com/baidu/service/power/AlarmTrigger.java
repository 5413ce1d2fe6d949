package com.baidu.service.power;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trigger whose IFTTT counterpart is an alarm trigger firing at the cron time mTime.
 */
public abstract class AlarmTrigger extends Trigger {
    String mTime;

    JSONObject generateJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(IFTTT_TASK_TRIGGER_TYPE, IFTTT_TRIGGER_TYPE_ALARM);
            json.put(IFTTT_TASK_TRIGGER_ATTR_ALARM_TIME, mTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
