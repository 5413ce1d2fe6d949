/*
 * Builds a Trigger for a type code. The system-broadcast and alarm types get triggers whose
 * prepare, stop and notifyChanged do nothing, and the keyguard type a KeyguardTrigger. The
 * battery-level type registers a receiver that sends mIntent once each time the level moves into
 * the condition's range, and it can be re-checked with another trigger's threshold.
 */
package com.baidu.service.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Message;

public class TriggerFactory {

    static final int TRIGGER_TYPE_SYS_BROADCAST = 0;
    static final int TRIGGER_TYPE_BATTERY_LEVEL = 1;
    static final int TRIGGER_TYPE_KEYGUARD = 2;
    static final int TRIGGER_TYPE_ALARM = 3;

    /**
     * Unknown type codes return null, so callers must check the result.
     */
    static Trigger createTrigger(int type) {
        Trigger t = null;
        switch (type) {
        case TRIGGER_TYPE_SYS_BROADCAST: {
            t = new BroadcastTrigger() {

                @Override
                void prepare(Context context) {
                }

                @Override
                void stop(Context context) {
                }

                @Override
                void notifyChanged(Trigger trigger) {

                }
            };
            break;
        }
        case TRIGGER_TYPE_BATTERY_LEVEL: {
            t = new BroadcastTrigger() {
                private BroadcastReceiver mReceiver;
                // mIsTriggered makes firing edge-based; mBatteryLevel keeps the last level seen, 0
                // before any update, for notifyChanged.
                boolean mIsTriggered;
                int mBatteryLevel;

                @Override
                void prepare(Context context) {
                    Log.d(SmartPowerService.TAG, "trigger.prepare().");
                    mReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                            mBatteryLevel = level;
                            Log.d(SmartPowerService.TAG,
                                    "battery changed! level = " + level
                                            + ", mIsTriggered = "
                                            + mIsTriggered);
                            // Sends once when the condition becomes true and re-arms only after an
                            // update where it is false; if onCheck accepted levels at or below 15,
                            // updates 16, 15, 14, 16, 15 would send twice.
                            if (mCondition.onCheck(level)) {
                                if (!mIsTriggered) {
                                    context.sendBroadcast(mIntent);
                                    mIsTriggered = true;
                                }
                            } else {
                                mIsTriggered = false;
                            }
                        }
                    };

                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                    // ACTION_BATTERY_CHANGED is sticky, so the current level arrives soon after
                    // registering and can fire at once.
                    context.registerReceiver(mReceiver, filter);
                }

                @Override
                void stop(Context context) {
                    // Unregister exceptions are swallowed, so stop does not throw if the receiver
                    // is already gone; clearing mIsTriggered lets a later prepare fire again.
                    if (mReceiver != null) {
                        try {
                            context.unregisterReceiver(mReceiver);
                        } catch (Exception e) {

                        }
                    }
                    mIsTriggered = false;
                }

                @Override
                void notifyChanged(Trigger trigger) {
                    TriggerCondition tc = trigger.mCondition;
                    mCondition.mData1 = tc.mData1;

                    Log.d(SmartPowerService.TAG, "notifyChagned! trigger = " + trigger
                            + ", data1 = " + tc.mData1 + ", mIsTriggered = "
                            + mIsTriggered);
                    if (mCondition.onCheck(mBatteryLevel)) {
                        if (!mIsTriggered) {
                            Message msg = mHandler.obtainMessage(
                                    SmartPowerService.MESSAGE_SEND_BROADCAST, mIntent);
                            mHandler.sendMessageAtFrontOfQueue(msg);
                            mIsTriggered = true;
                        }
                    } else {
                        mIsTriggered = false;
                    }
                }

            };
            break;
        }
        case TRIGGER_TYPE_KEYGUARD: {
            t = new KeyguardTrigger();
            break;
        }
        case TRIGGER_TYPE_ALARM: {
            t = new AlarmTrigger() {

                @Override
                void prepare(Context context) {
                }

                @Override
                void stop(Context context) {
                }

                @Override
                void notifyChanged(Trigger trigger) {
                }
            };
            break;
        }
        default:
            break;
        }
        return t;
    }

}
