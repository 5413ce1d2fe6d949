/*
 * Fires on a cron schedule. The "time" field holds a cron expression, which Spring's
 * CronSequenceGenerator parses in the default time zone. registerTrigger registers a receiver for
 * an action string unique to this instance, then sets a one-shot wakeup alarm at the next matching
 * time. When the alarm broadcast arrives, onTrigger is posted to the handler, and buildExtraData
 * re-arms the alarm from the last fire time. setContext and setHandler must come before
 * registerTrigger.
 */
package com.baidu.ifttt.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.springframework.scheduling.support.CronSequenceGenerator;

import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmTrigger extends Trigger {
    private String ALARMACTION = "com.baidu.ifttt.alarm";
    private String mAction = null;
    private String mCronStr ;
    private CronSequenceGenerator mCron;
    private Date mTriggerDate = null;
    private PendingIntent mAlarmSender;
    
    public AlarmTrigger(JSONObject json) {
        super(json);
        try {
            mCronStr = json.getString("time");
        } catch (JSONException e) {
        }
        // A timestamp plus a random UUID makes the action unique per instance, so two alarm
        // triggers never catch each other's broadcasts.
        mAction = ALARMACTION + System.currentTimeMillis() + "." + UUID.randomUUID().toString();
        try {
            // An invalid expression throws IllegalArgumentException and leaves mCron null, and
            // registerTrigger then does nothing.
            mCron = new CronSequenceGenerator(mCronStr, TimeZone.getDefault());
        } catch (IllegalArgumentException iae) {
        }
    }

    @Override
    public void registerTrigger() {
        if (mCron == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(mAction);
        mContext.registerReceiver(mReceiver, filter);
        
        Intent intent = new Intent(mAction);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(mContext.getPackageName());
        // The request code is always 0, but the per-instance action keeps the PendingIntents of
        // different triggers distinct.
        mAlarmSender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Clears any earlier alarm for this PendingIntent, so only one stays pending.
        am.cancel(mAlarmSender);
        // The first registration counts from now, and later ones count from the last fire time.
        // For example, with "0 0 8 * * *" at 07:30 the alarm is set for 08:00 today; re-arming
        // from 08:00 gives 08:00 the next day.
        if (mTriggerDate == null) {
            mTriggerDate = new Date();
        }
        mTriggerDate = mCron.next(mTriggerDate);
        // set is one-shot, so repeated firing depends on buildExtraData calling registerTrigger
        // again.
        am.set(AlarmManager.RTC_WAKEUP, mTriggerDate.getTime(), mAlarmSender);
    }
    
    // Re-arms the alarm for the next cron occurrence.
    @Override
    protected boolean buildExtraData() {
        // Unregistering first stops the receiver from being registered a second time. Unlike the
        // base version, this method builds no Bundle, so it never assigns mExtra.
        unRegisterTrigger();
        registerTrigger();
        return true;
    }

    @Override
    public void unRegisterTrigger() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(mAlarmSender);
        // Fails when the receiver was never registered, for instance when mCron was null; that
        // exception is ignored.
        try {
            mContext.unregisterReceiver(mReceiver);
        }catch(Exception e) {
            
        }
    }
    
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("time", mCronStr);
            return json;
        } catch (JSONException e) {
        }
        return null;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posting runs onTrigger on the handler's thread rather than inside onReceive.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTrigger();
                }
            });
        }
    };
}
