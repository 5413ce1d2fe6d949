/*
 * Defines an action that a trigger runs, stored as JSON with an integer "type" and an optional
 * "conditions" array. Subclasses implement doAction. The base class holds the conditions, passes
 * its Context down to them, and combines their doCheck results. createAction reads "type" and
 * builds the matching subclass from the same JSON object. toJson writes the type and conditions,
 * and each subclass then adds its own fields.
 */
package com.baidu.ifttt.action;

import android.content.Context;
import android.os.Bundle;

import com.baidu.ifttt.condition.Condition;
import com.baidu.ifttt.util.Jsonable;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Action extends Jsonable {

    public static final String TAG = "Ifttt";

    /**
     * Type codes stored under "type". createAction builds only the activity and broadcast kinds
     * and returns null for every other code.
     */
    public static final int ACTION_TYPE_ACTIVITY = 0;
    public static final int ACTION_TYPE_BROADCAST = 1;
    public static final int ACTION_TYPE_YISCREEN = 2;
    public static final int ACTION_TYPE_YITEXT = 201;
    public static final int ACTION_TYPE_SMS = 3;
    public static final int ACTION_TYPE_SWITCH = 4;
    public static final int ACTION_TYPE_FILE = 5;

    public int mType;

    protected HashSet<Condition> mConditions = new HashSet<Condition>();
    protected Context mContext;

    public Action(int type) {
        mType = type;
    }

    /**
     * Each field is read in its own try block. A missing "type" leaves mType at 0, which is
     * ACTION_TYPE_ACTIVITY, while the conditions still load. A missing "conditions" array leaves
     * the set empty.
     */
    public Action(JSONObject json) {
        try {
            mType = json.getInt("type");
        } catch (JSONException e) {
        }
        try {
            JSONArray jsonConditions = json.getJSONArray("conditions");
            for (int i = 0; i < jsonConditions.length(); i++) {
                mConditions.add(Condition.createCondition(jsonConditions.get(i)
                        .toString()));
            }
        } catch (JSONException e) {
        }
    }

    public void setContext(Context c) {
        mContext = c;
        for (Condition con : mConditions) {
            con.setContext(mContext);
        }
    }

    public abstract void doAction(Bundle extra);

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", mType);
            JSONArray jsonConditions = new JSONArray();
            for (Condition con : mConditions) {
                jsonConditions.put(con.toJson());
            }
            // The key is left out when there are no conditions, so such an action serializes as
            // its type alone.
            if (jsonConditions.length() > 0) {
                json.put("conditions", jsonConditions);
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public void addCondition(Condition con) {
        mConditions.add(con);
    }

    public boolean doCheck(Bundle extra) {
        // Starts at true, so an action with no conditions always passes. Once one condition fails,
        // && short-circuits and later conditions are not checked.
        boolean ret = true;
        for (Condition con : mConditions) {
            ret = ret && con.doCheck(extra);
        }
        return ret;
    }

    /**
     * Actions of the same type still differ when their full JSON text differs, for example when
     * they hold different intents.
     */
    public boolean equals(Action action) {
        return (this.mType == action.mType && this.getJsonString().equals(
                action.getJsonString()));
    }

    public static Action createAction(String actionJson) {
        JSONObject json;
        try {
            json = new JSONObject(actionJson);
            int actionType = json.getInt("type");
            switch (actionType) {
                case ACTION_TYPE_ACTIVITY:
                    return new ActivityAction(json);
                case ACTION_TYPE_BROADCAST:
                    return new BroadcastAction(json);
                default:
                    return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }
}
