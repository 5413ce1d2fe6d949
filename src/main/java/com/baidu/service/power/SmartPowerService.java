/*
 * Runs a system binder service that watches battery and screen events, plays a sound and shows a
 * toast once per full charge, dismisses the low-battery dialog once the level reaches that
 * policy's threshold, and stops apps on an auto-clean broadcast. main builds the service and
 * publishes it. The constructor starts a background HandlerThread whose handler goes to
 * PowerModeManager, so triggers can post broadcasts there. Binder calls read modes and policies
 * from that manager and apply or unapply them.
 */
package com.baidu.service.power;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.android.internal.R;
import com.baidu.security.sysop.CleanableAppInfo;
import com.baidu.security.sysop.YiProcessManager;
import com.baidu.security.sysop.YiRunningState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmartPowerService extends ISmartPowerService.Stub {
    public static final String TAG = "SmartPowerService";
    private Context mContext;
    private PowerModeManager mManager;
    private Handler mHandler;
    BroadcastReceiver mReceiver;
    YiProcessManager mYiProcessManager = null;
    private ArrayList<CleanableAppInfo> mAllAppsList = null;
    KeyguardManager mKeyguardManager;
    /**
     * mBatteryFull, mIsPlayed and mIsShown describe one full-charge episode: each is set once the
     * level reaches 100, and all three are cleared together by an update below 100, so the sound
     * and toast can come again next time.
     */
    boolean mBatteryFull = false;
    boolean mIsPlayed = false;
    boolean mIsShown = false;
    /**
     * Plug source from the last battery update; 0 means on battery, and both the sound and the
     * toast require a non-zero value.
     */
    private int mPlugged = 0;

    /**
     * Shows the charge-complete toast once while the battery is full and plugged in.
     */
    private void showToast(Context context) {
        // Reached from both screen-on and full-battery updates; mIsShown keeps the two paths from
        // showing the toast twice in one episode.
        if (!mIsShown && mBatteryFull && mPlugged != 0) {
            String chargeComplete = context.getString(R.string.charge_complete);
            Toast toast = Toast.makeText(context, chargeComplete, Toast.LENGTH_LONG);
            toast.show();
            mIsShown = true;
        }
    }

    /**
     * Runs on the service's background thread and broadcasts the Intent carried in msg.obj; other
     * message codes are ignored. Being static, it keeps its own Context.
     */
    static class ThreadHandler extends Handler {
        private Context mContext;

        public ThreadHandler(Looper looper, Context ctx) {
            super(looper);
            mContext = ctx;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_SEND_BROADCAST:
                Log.d(TAG, "receiver message. send broadcast. ");
                Intent intent = (Intent) msg.obj;
                mContext.sendBroadcast(intent);
                break;
            default:
                break;
            }

        }

    }

    private static final int START_TIME_DEFAULT = 9 * 60;
    private static final int END_TIME_DEFAULT = 23 * 60;

    private SmartPowerService(Context context) {
        mContext = context;

        // The window is start hour, start minute, end hour, end minute, here 09:00 to 23:00; this
        // replaces the -1 values from the field initializer, which runs before this body.
        mTriggerTime[0] = 9;
        mTriggerTime[1] = 0;
        mTriggerTime[2] = 23;
        mTriggerTime[3] = 0;
        // The manager receives this handler, so the thread must be started before createInstance.
        HandlerThread thread = new HandlerThread("SmartPowerService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mHandler = new ThreadHandler(thread.getLooper(), context);
        mManager = PowerModeManager.createInstance(context, mHandler);

        Log.d(TAG, "SmartPowerService create!!!");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "receive broadcast! action = " + intent.getAction());
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // monitor the event of screen on, if battery is full, show
                    // toast.
                    showToast(context);
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    mPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    Log.d(TAG, "batteryLevel = " + batteryLevel);
                    // Repeated updates at 100 play and show nothing more because both helpers
                    // check their flags. While the keyguard restricts input the toast waits for
                    // the next screen-on.
                    if (batteryLevel >= 100) {
                        mBatteryFull = true;
                        playRingtone();
                        if (!mKeyguardManager.inKeyguardRestrictedInputMode()) {
                            showToast(context);
                        }
                    } else {
                        mBatteryFull = false;
                        mIsPlayed = false;
                        mIsShown = false;
                    }
                    handleLowBatteryDialog(batteryLevel);
                } else if (PowerConstant.ACTION_AUTO_CLEAN.equals(action)) {
                    Log.d(TAG, "receive ACTION_AUTO_CLEAN !!");
                    doAutoClean(mContext);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(PowerConstant.ACTION_AUTO_CLEAN);
        // Only senders holding FORCE_STOP_PACKAGES reach this receiver, which covers the
        // auto-clean action.
        context.registerReceiver(mReceiver, filter, android.Manifest.permission.FORCE_STOP_PACKAGES, null);

        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Dismisses the dialog the manager holds once the level is at or above the low-battery
     * policy's mData1; with a threshold of 15, level 15 dismisses it and 14 leaves it. Nothing
     * happens without a dialog or that policy.
     */
    private void handleLowBatteryDialog(int batteryLevel) {
        AlertDialog dialog = mManager.getDialog();
        if (dialog != null) {
            Policy p = mManager.getPolicy(PowerConstant.BATTERY_LOW_POLICY_ID);
            if (p != null) {
                Trigger trigger = p.mTrigger;
                TriggerCondition tc = trigger.mCondition;
                int triggerValue = tc.mData1;
                if (batteryLevel >= triggerValue) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Checks whether hour:minute lies in [start, end) in minutes since midnight. When start is
     * later than end the window wraps: 22:00 (1320) to 07:00 (420) accepts 01:00 (60). For 09:00
     * to 23:00 (540 to 1380), 22:59 passes and 23:00 fails; equal ends accept nothing.
     */
    private boolean compare(int hour, int minute, int[] triggerTime) {
        int now = hour * 60 + minute;
        int start = triggerTime[0] * 60 + triggerTime[1];
        int end = triggerTime[2] * 60 + triggerTime[3];

        if (start > end) {
            return now >= start || now < end;
        } else {
            return now >= start && now < end;
        }
    }

    private int[] mTriggerTime = {
            -1, -1, -1, -1
    };

    /**
     * Ringtone played when the battery becomes full.
     */
    private static final String RINGTONE_LOCATION = "/system/media/audio/ui/Castor.ogg";

    /**
     * Plays at most once per episode, and only when the battery_full_prompt setting is non-zero,
     * the device is plugged in and the local time is inside mTriggerTime.
     */
    private void playRingtone() {
        Date date = new Date();
        int hour = date.getHours();
        int minute = date.getMinutes();

        int flag = Settings.System.getInt(mContext.getContentResolver(), "battery_full_prompt", 0);
        if (flag != 0 && !mIsPlayed && mPlugged != 0
                && compare(hour, minute, mTriggerTime)) {
            MediaPlayer mp = new MediaPlayer();
            try {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                // A muted notification stream skips playback, yet mIsPlayed is still set below, so
                // raising the volume later brings no sound this episode.
                if(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                    mp.setDataSource(RINGTONE_LOCATION);
                    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    mp.setLooping(false);
                    mp.prepare();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            } catch (IOException e) {
            }
            // When nothing started (muted stream or an IOException), the player is released here;
            // otherwise the completion listener releases it.
            if (!mp.isPlaying())
                mp.release();
            mIsPlayed = true;
        }
    }

    /**
     * Code handled by ThreadHandler; triggers post it with the Intent as obj.
     */
    public static final int MESSAGE_SEND_BROADCAST = 0;

    public static void main(Context context) {
        SmartPowerService sps = new SmartPowerService(context);
        ServiceManager.addService("SmartPowerService", sps);
    }

    /**
     * Appends every mode to the caller's list, keeping existing entries, and returns how many were
     * added; a null list returns 0.
     */
    public int getPowerModeList(List<IBinder> modes) throws RemoteException {

        if (modes == null)
            return 0;

        ArrayList<PowerMode> modeList = mManager.getPowerModeList();
        for (PowerMode mode : modeList) {
            modes.add(mode);
        }
        return modeList.size();
    }

    public int getPolicys(List<IBinder> policys) throws RemoteException {
        if (policys == null)
            return 0;

        ArrayList<Policy> policyList = mManager.getPolicys();
        for (Policy p : policyList) {
            policys.add(p);
        }
        return policyList.size();

    }

    /**
     * Returns the profile of the first mode with this id whose type is normal or super; an unknown
     * id, or any other type, gives null.
     */
    public IBinder getProfile(int id) throws RemoteException {
        ArrayList<PowerMode> list = mManager.getPowerModeList();
        for (PowerMode mode : list) {
            if (mode.getId() == id) {
                // 0: normal mode, 1: super mode
                if (mode.getType() == PowerConstant.TYPE_NORMAL) {
                    return mode.getProfile().asBinder();
                } else if (mode.getType() == PowerConstant.TYPE_SUPER) {
                    return mode.getProfile().asBinder();
                }
            }
        }
        return null;
    }

    /**
     * One pass unapplies each active mode with another id; meeting the requested id already active
     * returns at once without reapplying. Otherwise the requested mode is applied after the pass,
     * and applying the super mode here records a user click as its reason.
     */
    public void applyMode(int id) throws RemoteException {
        ArrayList<PowerMode> list = mManager.getPowerModeList();
        PowerMode target = null;
        for (PowerMode mode : list) {
            if (mode.mIsActive) {
                if (mode.mId == id) {
                    return;
                } else {
                    mode.unapplyMode(mContext);
                }
            }
            if (mode.mId == id) {
                target = mode;
            }
        }
        if (target != null) {
            target.applyMode(mContext);
            // super mode was applied manually
            if (target.mId == PowerConstant.SUPER_MODE_ID) {
                mManager.setSuperReason(PowerConstant.CAUSED_BY_USER_CLICK);
            }
        }
    }

    /**
     * Applies each policy with this id, only if it is active.
     */
    public void applyPolicy(int id) {
        ArrayList<Policy> policys = mManager.getPolicys();
        for (Policy p : policys) {
            if (p.mId == id && p.mIsActive) {
                p.applyPolicy(mContext);
            }
        }
    }

    public void unapplyPolicy(int id) {
        ArrayList<Policy> policys = mManager.getPolicys();
        for (Policy p : policys) {
            if (p.mId == id) {
                p.unapplyPolicy(mContext);
            }
        }
    }

    /**
     * Stops the cleanable apps except the foreground package and locked apps. If fetching the list
     * throws, it stays null and nothing is stopped.
     */
    private void doAutoClean(Context context) {
        mYiProcessManager = YiProcessManager.getInstance(context);
        mAllAppsList = null;
        try {
            mAllAppsList = mYiProcessManager.getCleanableApps();
            Log.d(TAG, "mAllAppsList=" + mAllAppsList);
        } catch (NullPointerException e) {
            Log.e(TAG, "mYiProcessManager.getCleanableApps NullPointerException");
        } catch (Exception e) {
            Log.e(TAG, "mYiProcessManager.getCleanableApps exception " + e.toString());
        }

        if (mAllAppsList == null) {
            return;
        }

        // don't kill foreground app.
        String runningPackageName = mManager.getForegroundPackage();
        Log.d(TAG, "runningPackageName=" + runningPackageName);

        // keep the one-key widget alive.
        for (CleanableAppInfo info : mAllAppsList) {
            Log.d(TAG, "app package name : " + info.mPackageInfo.packageName + " app lock state : " + info.mIsLocked);
            if (info.mPackageInfo.packageName.equalsIgnoreCase("com.baidu.onekeywidget")) {
                lockApp(info);
            }
        }

        // A null entry ends the whole pass, as does any exception; packages already stopped stay
        // stopped.
        try {
            for (CleanableAppInfo appInfo : mAllAppsList) {
                if (appInfo == null) {
                    return;
                }
                if (!appInfo.mIsLocked) {
                    for (YiRunningState.MergedItem item : appInfo.items) {
                        Log.d(TAG, "packageName=" + item.mPackageInfo.packageName + ",background=" + item.mBackground);
                        if (runningPackageName != null && runningPackageName.equals(item.mPackageInfo.packageName))
                            continue;
                        // Items with services, or not marked background, get each service stopped
                        // and then a force-stop; the rest only lose their background process.
                        // Locks are checked again by package name.
                        if (item.mServices != null && item.mServices.size() > 0 || !item.mBackground) {
                            if (!mYiProcessManager.appIsLocked(item.mPackageInfo.packageName)) {
                                ArrayList<YiRunningState.ServiceItem> services = item.mServices;

                                int count = services.size();
                                for (int i = 0; i < count; i++) {
                                    YiRunningState.ServiceItem si = services.get(i);
                                    Log.d(TAG, "YiProcessManager.cleanApp(), stopService("
                                            + si.mRunningService.service + ")");
                                    mYiProcessManager.stopService(si.mRunningService.service);
                                }

                                Log.d(TAG, "YiProcessManager.cleanApp(), forceStopPackage("
                                        + item.mPackageInfo.packageName + ")");
                                mYiProcessManager.forceStopPackage(item.mPackageInfo.packageName);
                            }
                        } else {
                            if (!mYiProcessManager.appIsLocked(item.mPackageInfo.packageName)) {
                                Log.d(TAG, "YiProcessManager.cleanApp(), stopBackgroundAppProcess("
                                        + item.mPackageInfo.packageName + ")");
                                mYiProcessManager.stopBackgroundAppProcess(item.mPackageInfo.packageName);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "mYiProcessManager.cleanAllAppsRunnable exception " + e.toString());
        }
    }

    /**
     * Needs mYiProcessManager set, which doAutoClean does first; the local flag mirrors the lock
     * for the current pass.
     */
    public void lockApp(CleanableAppInfo appInfo) {

        mYiProcessManager.lockApp(appInfo.mPackageInfo.packageName);
        appInfo.mIsLocked = true;

    }
}
