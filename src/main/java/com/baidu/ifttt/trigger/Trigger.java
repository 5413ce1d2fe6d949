/*
 * Base class for triggers that register for an event and, when it fires, run the actions of their
 * attached tasks. createTrigger builds a trigger from JSON. The caller then sets a Context, which
 * also calls initAfterContent, and a Handler, and then registers it. Subclass receivers post
 * onTrigger to that handler. onTrigger fills mExtra through buildExtraData, then runs doAction for
 * each action of each task whose doCheck passes. addTask, removeTask and onTrigger share the
 * trigger's lock.
 */
package com.baidu.ifttt.trigger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.ifttt.Task;
import com.baidu.ifttt.action.Action;
import com.baidu.ifttt.util.Jsonable;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Trigger extends Jsonable {

    public static final String TAG = "Ifttt";


    /**
     * Type codes; createTrigger builds only the broadcast, provider and alarm kinds.
     */
    public static final int TRIGGER_TYPE_BROADCAST = 0;
    public static final int TRIGGER_TYPE_PROVOIDER = 1;
    public static final int TRIGGER_TYPE_CALLOG = 101;
    public static final int TRIGGER_TYPE_ALERM = 2;
    public static final int TRIGGER_TYPE_MEDIA = 3;
    
    protected HashSet<Task> mTasks = new HashSet<Task>();
    protected Bundle mExtra;
    protected Context mContext;
    public int mType;
    protected Handler mHandler;

    public Trigger(int type) {
        mType = type;
    }
    
    
    /**
     * A missing "type" leaves mType at 0, the same value as TRIGGER_TYPE_BROADCAST.
     */
    public Trigger(JSONObject json) {
        
        try {
            mType = json.getInt("type");
        } catch (JSONException e) {
        }
    }

    public void setContext(Context c) {
        mContext = c;
        // The hook runs after mContext is set, so subclasses can use the context in it.
        initAfterContent();
    }

    public void setHandler(Handler h) {
        mHandler = h;
    }
    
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

    public abstract void registerTrigger();

    public abstract void unRegisterTrigger();

    /**
     * The default supplies an empty Bundle. An override that returns false skips every action for
     * that firing.
     */
    protected boolean buildExtraData() {
        mExtra = new Bundle();
        return true;
    }

    protected void initAfterContent() {
    }

    /**
     * Shares its lock with addTask and removeTask, so the task set does not change while this loop
     * runs.
     */
    protected final synchronized void onTrigger() {
        if (!buildExtraData()) {
            return;
        }
        for (Task task : mTasks) {
            for (Action action : task.getActions()) {
                if (action.doCheck(mExtra)) {
                    action.doAction(mExtra);
                }

            }
        }
    }

    public final synchronized void addTask(Task task) {
        mTasks.add(task);
    }

    public final synchronized void removeTask(Task task) {
        mTasks.remove(task);
    }

    public final int getTasksSize() {
        return mTasks.size();
    }

    /**
     * Triggers of the same type still differ when their full JSON text differs.
     */
    public final boolean equals(Trigger t) {
        return (this.mType == t.mType && this.getJsonString().equals(
                t.getJsonString()));

    }

    public static Trigger createTrigger(String triggerJson) {
        JSONObject json;
        try {
            json = new JSONObject(triggerJson);
            int triggerType = json.getInt("type");
            switch (triggerType) {
                case TRIGGER_TYPE_BROADCAST:
                    return new BroadcastTrigger(json);
                case TRIGGER_TYPE_PROVOIDER:
                    return new ProviderTrigger(json);
                case TRIGGER_TYPE_CALLOG:
                    return null; // not support
                case TRIGGER_TYPE_ALERM:
                    return new AlarmTrigger(json);
                // The media type shares the default branch with unknown codes and yields null.
                case TRIGGER_TYPE_MEDIA:
                default:
                    return null;
            }

        } catch (JSONException e) {
            return null;
        }

    }

}
