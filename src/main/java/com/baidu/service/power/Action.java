/*
 * Binds a broadcast intent to a Policy. Callers set the intent, then call prepare, which stores
 * the policy, creates a wake lock and registers a receiver for the intent's action. Each matching
 * broadcast runs the policy with mType while the wake lock is held. stop unregisters the receiver,
 * and generateJson serializes the action as its type plus the intent.
 */
package com.baidu.service.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	static final int ACTION_TYPE_BROADCAST = 1;
	static final String TASK_ACTIONS_TYPE = "type";
	static final String TASK_ACTIONS_BROADCAST_INTENT = "intent";

	BroadcastReceiver mReceiver;
	int mId;
	int mType;
	
	int mValue;
	int mRecoveryId;
	PowerManager.WakeLock mWakeLock;

	Intent mIntent;
	/**
	 * Must be set before prepare, which reads this intent's action to build its filter.
	 */
	void setIntent(Intent intent) {
		mIntent = intent;
	}

	/**
	 * If a put fails, the partly filled object is returned rather than null.
	 */
	JSONObject generateJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(TASK_ACTIONS_TYPE, ACTION_TYPE_BROADCAST);
			json.put(TASK_ACTIONS_BROADCAST_INTENT,
					JsonUtil.intent2Json(mIntent));
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	private Policy mPolicy;
	
	/**
	 * Does nothing until prepare has supplied a policy.
	 */
	void doAction(Context context) {
		if (mPolicy != null) {
			mPolicy.doAction(context,mType);
		}
	}
	
	private Handler mHandler;
	
	void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The wake lock and receiver are created only on the first call and then reused. The filter is
	 * rebuilt from the current intent each time.
	 */
	void prepare(Context context, Policy policy) {
		Log.d("SmartPowerService", "action.prepare()");
		mPolicy = policy;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (mWakeLock == null) {
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartPowerService");
		}
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction(mIntent.getAction());

		if (mReceiver == null) {

			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d("SmartPowerService",
							"receive broadcast, action = " + intent.getAction());

					// Keeps the CPU awake until the policy has finished.
					mWakeLock.acquire();
					doAction(context);
					mWakeLock.release();
				}
			};
		}
		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * Errors from unregistering, such as a receiver that was never registered, are ignored.
	 */
	void stop(Context context) {
		if (mReceiver != null) {
			try {
				context.unregisterReceiver(mReceiver);
			} catch (Exception e) {

			}
		}
	}
}
