/*
 * Binder-exposed condition holding two integer thresholds that its trigger tests with onCheck.
 * Setting either value notifies the linked trigger, which passes the change on to its policy, and
 * then saves all policies.
 */
package com.baidu.service.power;

import android.os.RemoteException;

public abstract class TriggerCondition extends ITriggerCondition.Stub {

    int mId;
    int mType;
    int mData1;
    int mData2;
    private Trigger mTrigger;

    public int getId() throws RemoteException {
        return mId;
    }

    public int getType() throws RemoteException {
        return mType;
    }

    /**
     * The order is store, notify, save; without a PowerModeManager instance the save is skipped
     * and the value lives only in memory.
     */
    public void setData1(int data) throws RemoteException {
        mData1 = data;
        notifyTrigger();
        PowerModeManager manager = PowerModeManager.getInstance();
        if (manager != null) {
            manager.storePolicys();
        }
    }

    public void setData2(int data) throws RemoteException {
        mData2 = data;
        notifyTrigger();
        PowerModeManager manager = PowerModeManager.getInstance();
        if (manager != null) {
            manager.storePolicys();
        }
    }

    public int getData1() throws RemoteException {
        return mData1;
    }

    public int getData2() throws RemoteException {
        return mData2;
    }

    void setTrigger(Trigger trigger) {
        mTrigger = trigger;
    }

    private void notifyTrigger() {
        if (mTrigger != null) {
            mTrigger.onConditionChanged();
        }
    }

    /*
     * check if the condition is met for the given value, for example the
     * battery level in a battery level trigger.
     *
     * @return true if triggered, otherwise false.
     */
    public abstract boolean onCheck(int value);
}
