/*
 * Binder service that groups tasks by trigger. Tasks whose triggers compare equal share one
 * registered Trigger, which is registered when its first task arrives and unregistered when its
 * last task leaves. Tasks come in as Task objects or as JSON strings parsed into Task. Each task
 * gets the service's Context and a Handler on the service's own HandlerThread. Register and
 * unregister are synchronized, so the trigger list changes under one caller at a time.
 */
package com.baidu.ifttt;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ServiceManager;
import android.util.Log;

import com.baidu.ifttt.trigger.Trigger;

import java.util.ArrayList;
import java.util.Iterator;

public class IftttService extends IIftttService.Stub {
    public static final String TAG = "Ifttt";
    public static final boolean DEBUG = false;

    private ArrayList<Trigger> mTriggerList = new ArrayList<Trigger>();
    private Handler mHandler = null;
    private Context mContext = null;

    private HandlerThread mLoopThread = new HandlerThread(TAG);

    public static void main(Context context) {
        Log.i(TAG, "Ifttt Service");
        IftttService ifService = new IftttService(context);
        ServiceManager.addService(TAG, ifService);
    }

    @Override
    public synchronized boolean registerTask(Task task) {
        // Context and handler are attached before validation, so even a rejected task is modified.
        task.setContext(mContext);
        task.setHandler(mHandler);
        Trigger trigger = task.getTrigger();
        Iterator<Trigger> it = mTriggerList.iterator();

        // Rejects a task with no trigger or no actions, for example JSON whose every actions entry
        // made createAction return null.
        if (trigger == null || task.getActions().size() == 0)
            return false;
        while (it.hasNext()) {
            Trigger t = it.next();
            if (t.equals(trigger)) {
                // When an equal trigger is already registered, the task joins it and the task's
                // own trigger object goes unused; registerTrigger is not called again.
                t.addTask(task);
                return true;
            }
        }
        trigger.addTask(task);
        trigger.registerTrigger();
        mTriggerList.add(trigger);
        return true;
    }

    @Override
    public synchronized boolean unregisterTask(Task task) {
        // Matching goes through Trigger.equals, so the given task only needs an equal trigger and
        // need not be the registered instance.
        Trigger trigger = task.getTrigger();
        Iterator<Trigger> it = mTriggerList.iterator();
        while (it.hasNext()) {
            Trigger t = it.next();
            if (t.equals(trigger)) {
                t.removeTask(task);
                if (t.getTasksSize() == 0) {
                    t.unRegisterTrigger();
                    it.remove();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean registerTask4Str(String taskJson) {
        // Uses the same Task(String) parsing as Parcel unmarshalling.
        Task task = new Task(taskJson);
        return registerTask(task);
    }

    @Override
    public boolean unregisterTask4Str(String taskJson) {
        Task task = new Task(taskJson);
        return unregisterTask(task);
    }

    public IftttService(Context context) {
        mContext = context;
        // The thread must be started before getLooper, which waits until the looper exists.
        mLoopThread.start();
        mHandler = new Handler(mLoopThread.getLooper());
    }
}
