/*
 * Starts an activity from a stored Intent when run. The Intent is read from and written to the
 * "intent" JSON field through JsonUtil, on top of the base type and conditions.
 */
package com.baidu.ifttt.action;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.ifttt.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAction extends Action{
    private Intent mIntent;
    
    
    public ActivityAction(Intent intent) {
        super(ACTION_TYPE_ACTIVITY);
        mIntent = intent;
        
    }
    
    /**
     * A missing "intent" object throws here rather than being ignored, and createAction catches
     * that and returns null.
     */
    public ActivityAction(JSONObject json) throws JSONException {
        super(json);
        JSONObject jsonIntent = json.getJSONObject("intent");
        mIntent = JsonUtil.Intent4Json(jsonIntent.toString());
    }

    @Override
    public void doAction(Bundle extra) {
        // mContext can be any Context, and starting an activity from a non-Activity context
        // requires this flag.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(mIntent);
    }
    
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("intent", JsonUtil.Intent2Json(mIntent));
            return json;
        } catch (JSONException e) {
        }
        return null;
    }
}
