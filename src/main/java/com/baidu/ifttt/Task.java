/*
 * A task pairs one Trigger with a set of Actions and an optional source string, built from JSON
 * and turned back into JSON by toJson. The JSON is also its Parcel form: writeToParcel writes
 * getJsonString() and CREATOR re-parses it through the string constructor. Context and Handler set
 * on the task are pushed down to its trigger, and the context to its actions, including ones
 * attached later.
 */
package com.baidu.ifttt;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.ifttt.action.Action;
import com.baidu.ifttt.trigger.Trigger;
import com.baidu.ifttt.util.Jsonable;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task extends Jsonable implements Parcelable {
    private Context mContext;
    private Trigger mTrigger;
    private HashSet<Action> mActions;
    private Handler mHandler;
    /**
     * Public and read or written directly; null when the JSON has no "source".
     */
    public String mSource;

    public Task(String param) {
        mActions = new HashSet<Action>();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(param);
            // If "trigger" is missing, the exception is caught but jsonObject is already set, so
            // actions and source are still read with mTrigger left null.
            mTrigger = Trigger.createTrigger(jsonObject.getJSONObject(
                    "trigger").toString());
        } catch (JSONException e) {
        }
        // Unparsable input leaves an empty task
        if (jsonObject == null) {
            return;
        }
        try {
            // A missing array leaves the set empty, which IftttService.registerTask rejects;
            // entries for which createAction returns null are skipped.
            JSONArray jsonArray = jsonObject.getJSONArray("actions");
            for (int i = 0; i < jsonArray.length(); i++) {
                Action action = Action.createAction(jsonArray.get(i).toString());
                if (action != null)
                    mActions.add(action);
            }
        } catch (JSONException e) {
        }
        try {
            mSource = jsonObject.getString("source");
        } catch (JSONException e) {
        }
    }

    public void setContext(Context context) {
        mContext = context;
        if (mTrigger != null) {
            mTrigger.setContext(context);
        }

        Iterator<Action> it = mActions.iterator();
        while (it.hasNext()) {
            Action action = it.next();
            action.setContext(mContext);
        }
    }

    /**
     * Only the trigger receives the handler; actions do not.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
        if (mTrigger != null)
            mTrigger.setHandler(handler);
    }

    /**
     * A trigger set after setContext or setHandler still receives them.
     */
    public void setTrigger(Trigger trigger) {
        mTrigger = trigger;
        if (mContext != null)
            trigger.setContext(mContext);
        if (mHandler != null)
            trigger.setHandler(mHandler);
    }

    public Trigger getTrigger() {
        return mTrigger;
    }

    /**
     * An action added after setContext gets the context at once; if added before, a later
     * setContext covers it.
     */
    public void addAction(Action action) {
        mActions.add(action);
        if (mContext != null)
            action.setContext(mContext);
    }

    /**
     * Returns the live set, so changes by the caller affect this task.
     */
    public HashSet<Action> getActions() {
        return mActions;
    }

    public boolean equals(Task task) {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON crosses the Parcel, so context and handler are lost and must be set again
        // on the receiving side, as IftttService.registerTask does.
        dest.writeString(getJsonString());
    }

    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in.readString());
        }

        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null trigger and an empty actions list are left out rather than written, and the
            // constructor tolerates both being absent.
            if (mTrigger != null)
                jsonObject.put("trigger", mTrigger.toJson());
            JSONArray jsonArray = new JSONArray();
            Iterator<Action> it = mActions.iterator();
            while (it.hasNext())
                jsonArray.put(it.next().toJson());
            if (jsonArray.length() > 0)
                jsonObject.put("actions", jsonArray);
            // With org.json, putting a null value removes the key, so a null source is simply
            // omitted.
            jsonObject.put("source", mSource);
            return jsonObject;
        } catch (JSONException e) {
            // A JSONException yields null rather than a partial object.
            return null;
        }
    }

}
