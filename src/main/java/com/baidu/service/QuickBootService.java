/*
 * A binder service, registered as "QuickBootService", that runs a fast power-on flow from a
 * pseudo-off state. Power-key presses, charger changes and a power-off alarm become messages on a
 * background HandlerThread. Its handler shows a notice, runs a charging animation, or performs the
 * quick boot: boot animation, broadcasts, then waiting for notifyQuickBootComplete. mWorkState
 * bits record which of these is active, and mLock guards changes to them. enableQuickBootService
 * must run before the notify methods do anything. After a quick boot the handler thread parks on
 * mPauseLock until the next enable wakes it.
 */
package com.baidu.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.SystemVibrator;
import android.util.Slog;

public class QuickBootService extends IQuickBootService.Stub{

    public static final String TAG = "QuickBootService";

    private static final int QUICKBOOT_VIBRATE_MS = 500;// milliseconds
    /**
     * Poll period of the completion wait in startQuickBoot, so the boot animation runs at least
     * this long.
     */
    private static final int STOP_BOOT_ANIM_DELAY = 5 * 1000;//5s
    private static final int CHARGER_ANIM_DISPLAY_TIME = 6 * 1000; // milliseconds

    // QuickBootService Thread messages
    private static final int MSG_QB_BOOT = 1;
    private static final int MSG_CHARGER = 2;
    private static final int MSG_NOTICE  = 3;

    //Following consts are the construction options we can use.
    private final int START_CHARGE = 1;
    private final int STOP_CHARGE  = 0;
    private final int NOTICE_SHOW  = 1;
    private final int NOTICE_CLOSE = 0;

    private final int BOOT_POWEROFF_ALARM = 1;
    private final String ACTION_QUICKBOOT_POWEROFF_ALARM = "android.intent.action.ACTION_QUICKBOOT_POWEROFF_ALARM";

    /**
     * Bits of mWorkState: 1 booting, 2 charging, 4 notice; STATE_MASK is 7, all three.
     */
    private static final int QUICK_BOOTING_BIT    = 1;//booting quickboot
    private static final int CHARGER_RUNNING_BIT  = 2;//device charging
    private static final int NOTICE_SHOWING_BIT   = 1<<2;//showing Notice

    private static final int STATE_MASK = QUICK_BOOTING_BIT | CHARGER_RUNNING_BIT | NOTICE_SHOWING_BIT;

    private static final String POWEROFF_ALARM_TYPE = "poweroff_alarm_type";

    /**
     * Set by enableQuickBootService and cleared when a quick boot finishes; while false, the
     * notify methods return at once.
     */
    private boolean mEnabled = false;
    private boolean mDeviceCharged = false;
    /**
     * Stays -1 until a level in 0..100 is reported; startCharger broadcasts whatever value it
     * holds.
     */
    private int mBatteryLevel = -1;

    /**
     * Written by notifyQuickBootComplete on a binder thread and polled on the handler thread, so
     * it must be volatile for the poll to see the change.
     */
    private volatile boolean mQuickBootCompleted = false;
    private Object  mLock = new Object();
    /**
     * The handler thread waits on this after a quick boot; enableQuickBootService notifies it to
     * resume.
     */
    private Object  mPauseLock = new Object();

    private Context mContext;

    private int mWorkState;

    private HandlerThread mQuickBootThread;

    private PowerManager.WakeLock mChargerWakeLock;
    private PowerManager.WakeLock mLongPressWakeLock;
    private PowerManager.WakeLock mNoticeWakeLock;

    private Handler mHandler;

    private final BroadcastReceiver mPoweroffAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_QUICKBOOT_POWEROFF_ALARM.equals(intent.getAction())) {
                // Skips the alarm if a quick boot is already running or the service was never
                // enabled; removeMessages drops any queued boot so only one runs, and arg1 makes
                // it an alarm boot.
                if ((mWorkState & QUICK_BOOTING_BIT) == 0 && mHandler != null) {
                    mLongPressWakeLock.acquire();
                    Message msg = Message.obtain();
                    msg.what = MSG_QB_BOOT;
                    msg.arg1 = BOOT_POWEROFF_ALARM;
                    mHandler.removeMessages(MSG_QB_BOOT);
                    //send message directly to start QuickBoot.
                    mHandler.sendMessage(msg);
                }

                Slog.d(TAG, "poweroff alarm alert!!!");
            }
        }
    };

    /**
     * The HandlerThread is only created here; the first enableQuickBootService starts it and
     * builds mHandler on its looper.
     */
    private QuickBootService(Context context) {
        Slog.d(TAG, "QuickBootService created!");
        mContext = context;
        mQuickBootThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mChargerWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ".mChargerWakeLock");
        mLongPressWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ".mLongPressWakeLock");
        mNoticeWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ".mNoticeWakeLock");
        // a request that replaces a pending one acquires again, and its one handling releases
        mChargerWakeLock.setReferenceCounted(false);
        mLongPressWakeLock.setReferenceCounted(false);
        mNoticeWakeLock.setReferenceCounted(false);
        mContext.registerReceiver(mPoweroffAlarmReceiver, new IntentFilter(ACTION_QUICKBOOT_POWEROFF_ALARM));
    }

    //QuickBoot Service Enabled slot
    public void enableQuickBootService(int alarmType, long when) {
        Slog.d(TAG, "enable QuickBootService");
        synchronized (mLock) {
            if (mEnabled) {
                Slog.d(TAG, "QuickBootService already enabled!");
                return;
            }
            mEnabled = true;
            // Clears every state bit, including QUICK_BOOTING_BIT, which startQuickBoot leaves set
            // after it finishes.
            mWorkState &= ~STATE_MASK;
            // WAITING means the thread is parked in handleStartQuickBoot, so it is woken and the
            // existing handler reused instead of starting the thread again.
            if (mQuickBootThread.getState() == Thread.State.WAITING) {
                synchronized (mPauseLock) {
                    mPauseLock.notify();
                }
            } else {
                mQuickBootThread.start();
                if (mHandler == null) {
                    // getLooper blocks until the just-started thread has prepared its looper, so
                    // the handler is bound to it.
                    mHandler = new Handler(mQuickBootThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            switch(msg.what) {
                            case MSG_QB_BOOT:
                                handleStartQuickBoot(msg.arg1 == BOOT_POWEROFF_ALARM);
                                break;
                            case MSG_CHARGER:
                                handleCharger(msg.arg1 == START_CHARGE);
                                break;
                            case MSG_NOTICE:
                                handleShowNotice(msg.arg1 == NOTICE_SHOW);
                                break;
                            }
                        }
                    };
                }
            }
            setPoweroffAlarm(alarmType, when);
            // If a charger was already connected while disabled, charging is scheduled 3000 ms
            // later; removeMessages keeps only one pending start.
            if (mDeviceCharged) {
                synchronized (mHandler) {
                    mChargerWakeLock.acquire();
                    Message msg = Message.obtain();
                    msg.what = MSG_CHARGER;
                    msg.arg1 = START_CHARGE;
                    mHandler.removeMessages(MSG_CHARGER);
                    mHandler.sendMessageDelayed(msg, 3000);//delay before starting charging
                }
            }
        }
    }

    /**
     * Types 0..2 keep their type and power-on time; any other type is stored as 3 with no time,
     * e.g. type 5 sets nothing. A valid type with when 0 also schedules nothing.
     */
    private void setPoweroffAlarm(int alarmType, long when) {
        Slog.d(TAG, "setPoweroffAlarm!!");

        Intent i = new Intent(ACTION_QUICKBOOT_POWEROFF_ALARM);
        long poweronTime = 0;
        if (alarmType < 0 || alarmType > 2) {
            //other alarm types
            i.putExtra(POWEROFF_ALARM_TYPE, 3);
        } else {
            i.putExtra(POWEROFF_ALARM_TYPE, alarmType);
            poweronTime = when;
        }
        // FLAG_CANCEL_CURRENT with request code 0 replaces the intent from any earlier enable, so
        // the newest alarm settings are used.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0,
                i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // alarm type 4: platform-specific power-off wakeup alarm, set only with a power-on time
        if (poweronTime != 0) {
            am.set(4,
                    poweronTime, sender);
        }
    }

    public void notifyPowerLongPress() {
        Slog.d(TAG, "Power Key Long Press hanppened!");
        if (!mEnabled) {
            Slog.d(TAG, "QuickBootService haven't enabled! We will do nothing!");
            return;
        }
        synchronized (mHandler) {
            // Repeated long presses coalesce into one queued boot; handleStartQuickBoot releases
            // the wake lock, and the default arg1 of 0 makes it a non-alarm boot.
            if ((mWorkState & QUICK_BOOTING_BIT) == 0) {
                mLongPressWakeLock.acquire();
                Message msg = Message.obtain();
                msg.what = MSG_QB_BOOT;
                mHandler.removeMessages(MSG_QB_BOOT);
                mHandler.sendMessage(msg);
            }
        }
    }

    public void notifyPowerShortPress() {
        Slog.d(TAG, "Power key Short Press happened!");
        if (!mEnabled) {
            Slog.d(TAG, "QuickBootService haven't enabled! We will do nothing!");
            return;
        }

        // Without a charger, a short press only closes a notice that is showing; with one, it
        // restarts the charging animation unless it is running or a boot is under way.
        if (!mDeviceCharged) {
            synchronized (mHandler) {
                if ((mWorkState & NOTICE_SHOWING_BIT) != 0) {
                    Message msg = Message.obtain();
                    msg.what = MSG_NOTICE;
                    msg.arg1 = NOTICE_CLOSE;
                    mHandler.removeMessages(MSG_NOTICE);
                    mHandler.sendMessage(msg);
                }
            }
        } else {
            synchronized (mHandler) {
                if ((mWorkState & CHARGER_RUNNING_BIT) == 0 && (mWorkState & QUICK_BOOTING_BIT) == 0) {
                    mChargerWakeLock.acquire();
                    Message msg = Message.obtain();
                    msg.what = MSG_CHARGER;
                    msg.arg1 = START_CHARGE;
                    mHandler.removeMessages(MSG_CHARGER);
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    public void notifyPowerPressOnce() {
        Slog.d(TAG, "Power key is pressed once!");
        if (!mEnabled) {
            Slog.d(TAG, "QuickBootService haven't enabled! We will do nothing!");
            return;
        }
        synchronized (mHandler) {
            // Shows the notice only when none is showing and no boot is running; closeNotice
            // releases the wake lock taken here.
            if ((mWorkState & NOTICE_SHOWING_BIT) == 0 && (mWorkState & QUICK_BOOTING_BIT) == 0) {
                mNoticeWakeLock.acquire();
                Message msg = Message.obtain();
                msg.what = MSG_NOTICE;
                msg.arg1 = NOTICE_SHOW;
                mHandler.removeMessages(MSG_NOTICE);
                mHandler.sendMessage(msg);
            }
        }
    }

    public void notifyBatteryStatus(int batteryLevel, boolean charged) {
        // Out-of-range levels are ignored, e.g. 150 leaves the previous value.
        if (batteryLevel >= 0 && batteryLevel <=100)
            mBatteryLevel = batteryLevel;
        // Only a change in charger state acts, and mDeviceCharged is updated even while disabled
        // so a later enable can start charging.
        if (mDeviceCharged != charged) {
            mDeviceCharged = charged;
            if (!mEnabled) {
                Slog.d(TAG, "QuickBootService haven't enabled! We will do nothing!");
                return;
            }
            synchronized (mHandler) {
                if (charged) {//plug in
                    if ((mWorkState & CHARGER_RUNNING_BIT) == 0 && (mWorkState & QUICK_BOOTING_BIT) == 0) {
                        mChargerWakeLock.acquire();
                        Message msg = Message.obtain();
                        msg.what = MSG_CHARGER;
                        msg.arg1 = START_CHARGE;
                        mHandler.removeMessages(MSG_CHARGER);
                        mHandler.sendMessage(msg);
                    }
                } else {//unPlug
                    if ((mWorkState & CHARGER_RUNNING_BIT) != 0) {
                        Message msg = Message.obtain();
                        msg.what = MSG_CHARGER;
                        msg.arg1 = STOP_CHARGE;
                        mHandler.removeMessages(MSG_CHARGER);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    public void notifyQuickBootComplete() {
        mQuickBootCompleted = true;
    }

    /**
     * Runs on the handler thread; after the boot it blocks that thread on mPauseLock, so queued
     * messages wait until enableQuickBootService notifies.
     */
    private void handleStartQuickBoot(boolean isAlarmBoot) {
        startQuickBoot(isAlarmBoot);
        mLongPressWakeLock.release();

        //OK now go to hang up QuickBootThread
        if (mQuickBootThread.isAlive()) {
            synchronized (mPauseLock) {
                try {
                    mPauseLock.wait();
                } catch (InterruptedException e) {
                    Slog.d(TAG, "mQuickBootThread can not blocked: " + e);
                }
            }
        }
    }

    private void startQuickBoot(boolean isAlarmBoot) {
        // mLock is held for the whole boot, including the sleeps and the wait, so
        // enableQuickBootService blocks until the boot ends.
        synchronized(mLock) {
            // Set first so the notify methods stop queueing charger or notice work once boot
            // begins.
            mWorkState |= QUICK_BOOTING_BIT;

            if ((mWorkState & NOTICE_SHOWING_BIT) != 0) {
                Slog.d(TAG, "Now the Notice is showing, we should close it first!");
                closeNotice();
                //make sure the screen is off then we start quickboot(can not break current animation)
                setScreenOn(false);
            }
            if ((mWorkState & CHARGER_RUNNING_BIT) != 0) {
                Slog.d(TAG, "Now the charging animation is displaying, we should turn it off first!");
                stopCharger();
            }
            SystemVibrator vibrator = new SystemVibrator(mContext);
            try {
                vibrator.vibrate(QUICKBOOT_VIBRATE_MS);
            } catch (Exception e) {
                Slog.d(TAG, "Failed to vibrate to befor turn on system!!");
            }
            try {
                Slog.d(TAG, "Delay 1s to wait the Screen off");
                Thread.sleep(1000);
            } catch (Exception e) {
                Slog.d(TAG, "Thread can not sleep: " + e);
            }
            //start boot anim
            startBootAnim();
            //send broadcast
            mQuickBootCompleted = false;
            Intent QbIntent = new Intent("android.intent.action.ACTION_QUICKBOOT_BOOT");
            QbIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            QbIntent.putExtra("alarmboot", isAlarmBoot);
            mContext.sendBroadcast(QbIntent);
            setScreenOn(true);
            //wait for completion
            while (true) {
                try {
                    Thread.sleep(STOP_BOOT_ANIM_DELAY);
                } catch (Exception e) {
                    Slog.d(TAG, "Thread can not sleep: " + e);
                }
                if (mQuickBootCompleted)
                    break;
            }
            //stop bootanim
            stopBootAnim();
            //reset stats
            mEnabled = false;
            mQuickBootCompleted = false;
            Intent QbCompleteIntent = new Intent("android.intent.action.ACTION_QUICKBOOT_BOOT_COMPLETE");
            QbCompleteIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            mContext.sendBroadcast(QbCompleteIntent);
        }
    }

    private void startBootAnim() {
        Slog.d(TAG, "Start the boot animation");
        // Setting service.bootanim.exit to "0" comes before the start request, and ctl.start asks
        // init to start the bootanim service.
        SystemProperties.set("service.bootanim.exit", "0");
        SystemProperties.set("ctl.start", "bootanim");
    }

    private void stopBootAnim() {
        try {
            IBinder flinger = ServiceManager.getService("SurfaceFlinger");
            if (flinger != null) {
                Slog.d(TAG, "Stop the boot animation");
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                // Sends SurfaceFlinger's first-call transaction with the ISurfaceComposer token
                // and no reply; if SurfaceFlinger isn't registered nothing is sent.
                flinger.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, 0);
                data.recycle();
            }
        } catch (RemoteException ex) {
            Slog.d(TAG, "Boot complete: SurfaceFlinger is dead!!");
        }
    }

    private void handleCharger(boolean charger) {
        if (charger) {
            startCharger();
        } else {
            stopCharger();
        }
    }

    private void startCharger() {
        synchronized (mLock) {
            // mChargerWakeLock, taken by whoever queued this, stays held until stopChargerLocked
            // releases it.
            mWorkState |= CHARGER_RUNNING_BIT;

            if ((mWorkState & NOTICE_SHOWING_BIT) != 0) {
                closeNotice();
            }
            Intent ChargerIntent = new Intent("android.intent.action.ACTION_QUICKBOOT_START_CHARGE");
            ChargerIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            ChargerIntent.putExtra(BatteryManager.EXTRA_LEVEL, mBatteryLevel);
            mContext.sendBroadcast(ChargerIntent);
            setScreenOn(true);//TODO add condition to ensure the screen is on.

            // Schedules the animation to stop by itself after 6 s.
            mHandler.postDelayed(mStopChargerAnim, CHARGER_ANIM_DISPLAY_TIME);
        }
    }

    private void stopCharger() {
        synchronized (mLock) {
            stopChargerLocked();
            setScreenOn(false);//TODO now we just turn screen off rudely.
        }
    }

    /**
     * Callers must hold mLock. Removing the pending auto-stop keeps an old timer from cutting a
     * later charge short.
     */
    private void stopChargerLocked() {
        mWorkState &= ~CHARGER_RUNNING_BIT;
        mChargerWakeLock.release();
        mHandler.removeCallbacks(mStopChargerAnim);
        Intent unChargerIntent = new Intent("android.intent.action.ACTION_QUICKBOOT_STOP_CHARGE");
        unChargerIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        mContext.sendBroadcast(unChargerIntent);
    }

    private final Runnable mStopChargerAnim = new Runnable() {
        public void run() {
            stopCharger();
        }
    };

    private void handleShowNotice(boolean show) {
        if (show) {
            showNotice();
        } else {
            closeNotice();
            setScreenOn(false);//TODO now we just turn off screen rudely, may need to refine this.
        }
    }

    /**
     * A running charger is stopped without turning the screen off, since the notice turns it on
     * right after.
     */
    private void showNotice() {
        synchronized (mLock) {
            mWorkState |= NOTICE_SHOWING_BIT;
            if ((mWorkState & CHARGER_RUNNING_BIT) != 0) {
                Slog.d(TAG, "Now the charging animation is displaying, we should turn it off first!");
                stopChargerLocked();
            }
            //send intent to call noticeBootPager
            Intent showIntent = new Intent("android.intent.action.ACTION_QUICKBOOT_BOOT_NOTICE");
            showIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            mContext.sendBroadcast(showIntent);
            //make sure the screen is on.
            setScreenOn(true);
        }
    }

    /**
     * Clears only the bit and releases the wake lock; callers decide whether to turn the screen
     * off.
     */
    private void closeNotice() {
        synchronized (mLock) {
            mWorkState &= ~NOTICE_SHOWING_BIT;
        }
        mNoticeWakeLock.release();
    }

    /**
     * Only broadcasts the request; FLAG_RECEIVER_REGISTERED_ONLY limits it to receivers registered
     * at runtime.
     */
    private void setScreenOn(boolean on) {
        if (on) {
            Intent screenOnIntent =new Intent("android.intent.action.ACTION_QUICKBOOT_SCREENON");
            screenOnIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            mContext.sendBroadcast(screenOnIntent);
        } else {
            Intent screenOffIntent = new Intent("android.intent.action.ACTION_QUICKBOOT_SCREENOFF");
            screenOffIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            mContext.sendBroadcast(screenOffIntent);
        }
    }

    /**
     * Entry point with the signature YiServiceLoader looks up by reflection; it creates the one
     * instance and registers it with ServiceManager.
     */
    public static void main(Context context) {
        Slog.d(TAG, "Start the QuickBootService!!");
        QuickBootService service = new QuickBootService(context);
        ServiceManager.addService("QuickBootService", service);
    }
}
