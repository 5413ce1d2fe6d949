/*
 * Debounces screen-off and screen-on broadcasts. Each broadcast posts a new ActionRunnable on the
 * inherited mHandler with a 1000 ms delay. Before that, the previous pending runnable is cancelled
 * and its wake lock released, so only the last event in a burst runs. When it runs, the runnable
 * sends the inherited mIntent if that intent's action starts with the screen action it received
 * and that direction is not already reported. The static flags then flip, so repeated events in
 * the same direction are suppressed until the opposite one is reported.
 */
package com.baidu.service.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * 主要用于处理KeyGuard的Trigger事件:主要是为了去抖，OFF 开始的广播和 ON 开始的广播 都可能去除重。
 */
class KeyguardTrigger extends  BroadcastTrigger {
        
	/**
	 * These flags are static and shared by every instance. After a SCREEN_OFF is reported, further
	 * SCREEN_OFF runs send nothing until a SCREEN_ON is reported.
	 */
	static  boolean mScreenOnReport = false;
	static  boolean mScreenOffReport = false;
	/**
	 * Holds the most recently posted runnable, which the next broadcast cancels.
	 */
	Runnable mLastRunnable;
	
	static final int EVENT_DELAY = 1000; //MS
	
	BroadcastReceiver mReceiver;
	
	@Override
	void prepare(final Context context) {
		Log.d("SmartPowerService", "KeyguardTrigger.prepare().");
		mReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(final Context context, final Intent intent) {
				
				Log.d("SmartPowerService", "receive broadcast! action = " + intent.getAction());	
				
				final ActionRunnable runnable = new ActionRunnable(context, intent.getAction());
				
				Log.d("SmartPowerService", "mLastRunnable = " + mLastRunnable);
				if (mLastRunnable != null) {
					// Locks on the same object that run() locks on, so cancelling and running do
					// not interleave. If the runnable already ran, removeCallbacks has no effect
					// and releaseWakeLock skips because the lock is no longer held.
					synchronized(mLastRunnable) {
						mHandler.removeCallbacks(mLastRunnable);
						((ActionRunnable)mLastRunnable).releaseWakeLock();
					}
				}
				
				mLastRunnable = runnable;
				// Holds a wake lock from posting until the runnable runs or is cancelled, so the
				// device stays awake through the delay.
				runnable.acquireWakeLock();
				mHandler.postDelayed(runnable, EVENT_DELAY);
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		
		context.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Changes from other triggers are ignored.
	 */
	@Override
	void notifyChanged(Trigger trigger) {
	}

	
	@Override
	void stop(Context context) {
		// Errors from unregistering are swallowed.
		if (mReceiver != null) {
			try {
				context.unregisterReceiver(mReceiver);
			} catch (Exception e){
				
			}
		}
	}
	
	class ActionRunnable implements Runnable {
	   
		Context mContext;
		String mAction;
		public PowerManager.WakeLock mWakeLock;
		
		public ActionRunnable(final Context context, final String action) {
			mContext = context;
			mAction = action;
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// Each runnable owns its own wake lock, so cancelling one never releases another's.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartPowerService");
		}
		
		public void releaseWakeLock() {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
		
		public void acquireWakeLock() {
			mWakeLock.acquire();
		}
		
	    public void run() {
	    	synchronized(this) {
	    		String action = mIntent.getAction();
	    	    Log.d("SmartPowerService", "trigger intent action = " + action);
	    	    Log.d("SmartPowerService", "mAction = " + mAction + ", screenOnReport = " + mScreenOnReport + ", screenOffReport = " + mScreenOffReport);
	    	    if (mAction.equals(Intent.ACTION_SCREEN_OFF)) {
	    	    
	    	    	// For example, OFF, ON, OFF arriving within one second runs only the last OFF.
	    	    	// It sends mIntent only if mScreenOffReport was false, then marks OFF as
	    	    	// reported and clears ON.
	    	    	if (!mScreenOffReport && mIntent.getAction().startsWith(mAction)) {
			    		mContext.sendBroadcast(mIntent);
			    		mScreenOffReport = true;
				    	mScreenOnReport = false;
	    	    	}
	    	    } else if (mAction.equals(Intent.ACTION_SCREEN_ON)) {
	    	
	    	    	if (!mScreenOnReport && mIntent.getAction().startsWith(mAction)) {
			    		mContext.sendBroadcast(mIntent);
			    		mScreenOnReport = true;
				    	mScreenOffReport = false;
	    	    	}
	    	    }
	    	    Log.d("SmartPowerService", " screenOnReport = " + mScreenOnReport + ", mScreenOffReport = " + mScreenOffReport);
	    	    // Released whether or not anything was sent.
	    	    releaseWakeLock();
	    	}
	    }
	}
    
}
