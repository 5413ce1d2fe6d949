/*
 * Base for binder-exposed triggers that decide when a policy fires. setCondition links a
 * TriggerCondition back to its trigger, and onConditionChanged passes its changes on to the owning
 * Policy. Subclasses acquire resources in prepare, release them in stop, and may post work through
 * mHandler.
 */
package com.baidu.service.power;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONObject;

public abstract class Trigger extends ITrigger.Stub {
    int mId;
    int mType;
    String mName;
    Policy mPolicy;
    TriggerCondition mCondition;
    static final String IFTTT_TASK_TRIGGER_TYPE = "type";
    static final int IFTTT_TRIGGER_TYPE_BROADCAST = 0;
    static final int IFTTT_TRIGGER_TYPE_PROVIDER = 1;
    static final int IFTTT_TRIGGER_TYPE_ALARM = 2;

    static final String IFTTT_TASK_TRIGGER_ATTR_BROADCAST_INTENT = "intent";
    static final String IFTTT_TASK_TRIGGER_ATTR_ALARM_TIME = "time";
    Handler mHandler;

    /*
     * prepare the trigger. acquire the system resources being needed, for
     * example, register a receiver.
     */
    abstract void prepare(Context context);

    /*
     * stop the trigger, release the system resources acquired in prepare.
     */
    abstract void stop(Context context);

    /**
     * c must be non-null; the back link lets the condition's setters reach onConditionChanged.
     */
    void setCondition(TriggerCondition c) {
        mCondition = c;
        mCondition.setTrigger(this);
    }

    abstract void notifyChanged(Trigger trigger);

    void setHandler(Handler handler) {
        mHandler = handler;
    }

    public int getId() throws RemoteException {
        return mId;
    }

    public int getType() throws RemoteException {
        return mType;
    }

    public IBinder getCondition() throws RemoteException {
        if (mCondition != null) {
            return mCondition.asBinder();
        }
        return null;
    }

    abstract JSONObject generateJson();

    void setPolicy(Policy policy) {
        mPolicy = policy;
    }

    /**
     * Before setPolicy has been called, a condition change is dropped here.
     */
    void onConditionChanged() {
        if (mPolicy != null) {
            mPolicy.onTriggerChanged();
        }
    }
}
