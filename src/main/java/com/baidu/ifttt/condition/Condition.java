/*
 * Base for the checks an Action makes before it runs. It holds an integer type and a Context that
 * the owning action's setContext passes down. Subclasses implement doCheck against the extras
 * Bundle built by the trigger. toJson writes only "type", leaving subclasses to add their own
 * fields. Two conditions are equal under equals(Condition) when their type and full JSON text both
 * match.
 */
package com.baidu.ifttt.condition;

import android.content.Context;
import android.os.Bundle;

import com.baidu.ifttt.util.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Condition extends Jsonable {
    public static final String TAG = "Ifttt";

    public int mType;

    /**
     * Codes stored under "type".
     */
    public static final int YI_CONDITION = 0;
    public static final int DOWNLOAD_CONDITION = 1;

    protected Context mContext;
    protected String mSerializeString;

    public Condition(int type) {
        mType = type;
    }

    /**
     * If "type" is missing, the exception is swallowed and mType stays 0, the same value as
     * YI_CONDITION.
     */
    public Condition(JSONObject json) {
        try {
            mType = json.getInt("type");
        } catch (JSONException e) {
        }
    }

    public void setContext(Context c) {
        mContext = c;
    }

    public boolean equals(Condition con) {
        return (this.mType == con.mType && this.getJsonString().equals(
                con.getJsonString()));
    }

    public abstract boolean doCheck(Bundle extra);

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", mType);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public static Condition createCondition(String conditionJson) {
        JSONObject json;
        try {
            json = new JSONObject(conditionJson);
            json.getInt("type");
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
}
