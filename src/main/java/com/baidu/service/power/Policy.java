/*
 * Binder-exposed power-saving policy that pairs one trigger with its actions. Applying it
 * serializes the trigger and its first actions to JSON, registers that task with the "Ifttt"
 * system service, then prepares the actions and the trigger; unapplying reverses these steps. When
 * an action fires, doAction branches on the policy id: screen-off saves the mobile-data state and
 * schedules an auto-clean alarm, screen-on restores them, battery-low switches to or offers super
 * mode, and battery-ok returns to normal mode. State shared between these separate policy objects,
 * such as the saved data status, the alarm PendingIntent, the open dialog and the super-mode
 * reason, lives in the PowerModeManager singleton. setTrigger must come before setHandler,
 * applyPolicy and getTrigger, which all dereference mTrigger.
 */
package com.baidu.service.power;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.R;
import com.baidu.ifttt.IIftttService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy extends IPolicy.Stub {
    private static final String TAG = "SmartPowerService";
    private static final int AUTO_CLEAN_DELAY_MS = 60 * 1000; // 1 minute
    /**
     * Values put in the "result" extra of the ACTION_LOW_BATTERY_ANSWER broadcast: OK or cancel,
     * each with or without the remember box checked.
     */
    public static final int OK_AND_CHECK = 0;
    public static final int OK_NOT_CHECK = 1;
    public static final int CANCEL_AND_CHECK = 2;
    public static final int CANCEL_NOT_CHECK = 3;
    /**
     * Values of the "battery_low_prompt" system setting: 0 enters super mode without asking, 1
     * (the default when unset) shows the dialog, and 2 makes the low-battery action do nothing.
     */
    public static final int ENTER_LOW_BATTERY_AUTO = 0;
    public static final int ENTER_LOW_BATTERY_PROMPT = 1;
    public static final int DO_NOT_ENTER_LOW_BATTERY = 2;

    int mId;
    String mName;
    boolean mIsActive;
    boolean mVisibility;
    Trigger mTrigger;
    Profile mProfile;
    /**
     * Actions in insertion order; the map below indexes the same actions by their type as a
     * string, so a second action of the same type replaces the first in the map while both stay in
     * the list.
     */
    List<Action> mActions = new ArrayList<Action>();
    HashMap<String, Action> mActionMap = new HashMap<String, Action>();
    /**
     * The only action type doAction handles; any other type falls through the switch with no
     * effect.
     */
    static final int ACTION_TYPE_APPLY_PROFILE = 0;
    /**
     * Guards applyPolicy so a repeated call does not register the same task twice.
     */
    boolean isApplied = false;

    static final String TASK_TRIGGER = "trigger";
    static final String TASK_ACTION = "actions";

    /**
     * A positive value sends doAction down the screen-off and battery-low branches, while zero
     * sends it to the screen-on and battery-ok branches; it also names the policy that
     * onTriggerChanged notifies.
     */
    int mRecoveryId = 0;
    Profile mRecoveryProfile;
    private Handler mHandler;
    /**
     * Set over binder and persisted through storePolicys; doAction only reads them for the
     * screen-off and screen-on policies.
     */
    boolean mDisableData = false;
    boolean mAutoClean = false;
    /**
     * Created on the first low-battery sound and reused after that; mSoundPoolId holds the sample
     * loaded most recently.
     */
    private SoundPool mSoundPool;
    private int mSoundPoolId;

    public void applyPolicy(Context ctx) {
        Log.d(TAG, "applyPolicy.mTrigger = " + mTrigger + ",mAction = " +
               mActions + ", applied = " + isApplied);
        // Registration with the service comes before the actions and trigger are prepared;
        // isApplied flips only if none of these steps throws.
        if (!isApplied) {
            String task = generateIftttTask();
            registerIftttTask(ctx, task);
            for (Action a : mActions) {
                a.prepare(ctx, this);
            }
            mTrigger.prepare(ctx);
            isApplied = true;
        }
    }

    public void unapplyPolicy(Context ctx) {
        Log.d(TAG, "unapplyPolicy.mTrigger = " + mTrigger + ",mAction = " +
               mActions + ", applied = " + isApplied);
        // Unlike applyPolicy there is no isApplied check, so stop runs on the actions and trigger
        // even if the policy was never applied.
        String task = generateIftttTask();
        unregisterIftttTask(ctx, task);
        for (Action a : mActions) {
            a.stop(ctx);
        }
        mTrigger.stop(ctx);
        isApplied = false;
        // Clearing the flag here pairs with enterBatteryLow setting it to 1.
        if (mId == PowerConstant.BATTERY_LOW_POLICY_ID) {
            // reset low battery flag
            Settings.System.putInt(ctx.getContentResolver(), "battery_in_recovery", 0);
        }
    }

    /**
     * Builds {"trigger": <trigger json>, "actions": [<action 0>, <action 1 if present>]}; actions
     * past the second are left out. An empty action list throws IndexOutOfBoundsException, since
     * only JSONException is caught, and on a JSONException the partly filled object is still
     * returned.
     */
    private String generateIftttTask() {
        JSONObject json = new JSONObject();
        try {
            JSONObject triggerJson = mTrigger.generateJson();
            json.put(TASK_TRIGGER, triggerJson);

            JSONArray actionJson = new JSONArray();
            actionJson.put(mActions.get(0).generateJson());
            if (mActions.size() > 1) {
                actionJson.put(mActions.get(1).generateJson());
            }
            json.put(TASK_ACTION, actionJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    private void registerIftttTask(Context ctx, String task) {
        Log.d(TAG, "register ifttt task: " + task);
        // The service is looked up by name on each call; a RemoteException is printed and
        // swallowed, so applyPolicy carries on preparing actions.
        IBinder binder = ServiceManager.getService("Ifttt");
        IIftttService service = IIftttService.Stub.asInterface(binder);
        try {
            service.registerTask4Str(task);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void unregisterIftttTask(Context ctx, String task) {
        // Same lookup and swallowed RemoteException as registerIftttTask.
        IBinder binder = ServiceManager.getService("Ifttt");
        IIftttService service = IIftttService.Stub.asInterface(binder);
        try {
            service.unregisterTask4Str(task);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void setTrigger(Trigger trigger) {
        mTrigger = trigger;
        // Back-links the trigger so it can call into this policy.
        mTrigger.setPolicy(this);
    }

    void addAction(Action action) {
        mActions.add(action);
        mActionMap.put(String.valueOf(action.mType), action);
        // The last added action with a positive recovery id wins; actions with zero or negative
        // ids leave the current value.
        if (action.mRecoveryId > 0) {
            mRecoveryId = action.mRecoveryId;
        }
    }

    void setProfile(Profile profile) {
        mProfile = profile;
    }

    /**
     * mTrigger must already be set, or the last step throws NullPointerException.
     */
    void setHandler(Handler handler) {
        mHandler = handler;
        for (Action a : mActions) {
            a.setHandler(handler);
        }
        mTrigger.setHandler(handler);
    }

    void doAction(final Context context, int type) {
        Log.d(TAG, "doAction! policy id " + mId + " doAction(). type = " + type);
        PowerModeManager manager = PowerModeManager.getInstance();
        ArrayList<PowerMode> modeList = manager.getPowerModeList();
        // Index 0 is taken as normal mode and index 1 as super mode, so the list must hold at
        // least two entries.
        final PowerMode normalMode = modeList.get(0);
        final PowerMode superMode = modeList.get(1);
        switch (type) {
        case ACTION_TYPE_APPLY_PROFILE:
            if (mRecoveryId > 0) { // have recovery policy
                if (mId == PowerConstant.SCREEN_OFF_POLICY_ID) { // screen off policy
                    // apply recovery policy
                    manager.applyRecoveryPolicy(context, mRecoveryId);
                    // The previous data state is saved in the manager before data is turned off,
                    // so the screen-on policy, a different Policy object, can restore it; if data
                    // was already off, false is saved and nothing is switched.
                    if (mDisableData) {
                        boolean isMobileDataEnabled = ProfileUtil.getMobileData(context);
                        Log.d(TAG, "shutdown mobile data: isMobileDataEnabled=" + isMobileDataEnabled);
                        manager.setPreDataStatus(isMobileDataEnabled);
                        if (isMobileDataEnabled) {
                            ProfileUtil.setMobileData(context, false);
                        }
                    }
                    // The foreground package is recorded now, one minute before the alarm fires;
                    // it may be stored as null when no task is running.
                    if (mAutoClean) {
                        String foregroundPackage = getForegroundPackageName(context);
                        manager.setForegroundPackage(foregroundPackage);
                        startAlarm(context);
                    }
                } else if (mId == PowerConstant.BATTERY_LOW_POLICY_ID) { // low battery policy
                    Log.d(TAG, "low battery policy trigger!!!");
                    // A missing setting defaults to prompting; a stored 2 matches neither branch,
                    // so nothing happens.
                    int prompt = Settings.System.getInt(context.getContentResolver(),
                                "battery_low_prompt", ENTER_LOW_BATTERY_PROMPT);
                    if(prompt == ENTER_LOW_BATTERY_AUTO) {
                        enterBatteryLow(context);
                    } else if (prompt == ENTER_LOW_BATTERY_PROMPT) {
                        // No dialog appears while super mode is already active. The threshold is
                        // read on the calling thread, so the callbacks need only the captured
                        // final value.
                        if (!superMode.mIsActive) {
                            final TriggerCondition condition = mTrigger.mCondition;
                            final int value = condition.mData1;
                            // look up the top apps, then show the low battery dialog and play the sound
                            new AsyncTask<Void, Void, ArrayList<String>>(){
                                @Override
                                protected ArrayList<String> doInBackground(Void... params) {
                                    return PowerStatsUtil.getTopApp(context);
                                }

                                @Override
                                protected void onPostExecute(ArrayList<String> result) {
                                    Log.d(TAG, "onPostExecute " + result);
                                    showAlertDialog(context, value, result);
                                    playLowBatterySound(context);
                                }
                            }.execute();
                        }
                    }
                }
            } else {
                if (mId == PowerConstant.SCREEN_ON_POLICY_ID) { 
                    // restore mobile data and cancel auto clean
                    if (mDisableData) {
                        // Data is turned back on only if it was on at screen off and super mode is
                        // not active; the saved status is cleared either way, so a later screen-on
                        // does not turn data on again.
                        boolean preDataStatus = manager.getPreDataStatus();
                        Log.d(TAG, "open mobile data: preDataStatus=" + preDataStatus);
                        if (preDataStatus) {
                            if(!superMode.mIsActive){
                                ProfileUtil.setMobileData(context, true);
                            }
                        }
                        manager.setPreDataStatus(false);
                    }
                    if (mAutoClean) {
                        // Cancels the alarm that startAlarm stored in the manager, so a screen-on
                        // within the minute stops the pending auto clean.
                        cancelAlarm(context);
                    }
                } else if (mId == PowerConstant.BATTERY_OK_POLICY_ID) {
                    // unapply super mode, apply normal mode
                    superMode.unapplyMode(context);
                    normalMode.applyMode(context);
                }
            }
            break;
        }
    }

    /**
     * Passes this policy's trigger to the trigger of its recovery policy, looked up by
     * mRecoveryId; does nothing when the id is zero or the lookup returns null.
     */
    void onTriggerChanged() {
        Log.d(TAG, "onTriggerChanged");
        PowerModeManager manager = PowerModeManager.getInstance();
        if (mRecoveryId > 0) {
            Policy recoveryPolicy = manager.getPolicy(mRecoveryId);
            if (recoveryPolicy != null) {
                recoveryPolicy.onPolicyChanged(mTrigger);
            }
        }
    }

    void onPolicyChanged(Trigger trigger) {
        Log.d(TAG, "onPolicyChanged policy = " + mId
                + ",trigger = " + trigger);
        if (mTrigger != null) {
            mTrigger.notifyChanged(trigger);
        }
    }

    /**
     * With normal mode active it applies recovery, sets battery_in_recovery to 1, swaps to super
     * mode, shows a toast and records low battery as the reason; otherwise it acts only when the
     * stored reason is low battery.
     */
    void enterBatteryLow(Context context) {
        PowerModeManager manager = PowerModeManager.getInstance();
        ArrayList<PowerMode> modeList = manager.getPowerModeList();
        PowerMode normalMode = modeList.get(0);
        PowerMode superMode = modeList.get(1);
        //NORMAL_MODE, unapply all normal mode, apply SuperMode
        if (normalMode.isActive()) {
            // apply recovery policy
            manager.applyRecoveryPolicy(context, mRecoveryId);
            // mark in low battery mode
            Settings.System.putInt(context.getContentResolver(),
                    "battery_in_recovery", 1);
            normalMode.unapplyMode(context);
            superMode.applyMode(context);
            String notification = context.getString(
                        R.string.low_battery_toast);
            showToast(context, notification);
            // This reason is what a later enterBatteryLow call checks in its else branch.
            manager.setSuperReason(
                    PowerConstant.CAUSED_BY_LOW_BATTERY);
        } else {
            // get super mode apply reason
            int superReason = manager.getSuperReason();
            if (superReason == PowerConstant.CAUSED_BY_LOW_BATTERY) {
                // super mode was applied because of low battery, apply policy recovery;
                // if the user clicked super mode, policy recovery is not executed
                manager.applyRecoveryPolicy(context, mRecoveryId);
                Settings.System.putInt(context.getContentResolver(),
                        "battery_in_recovery", 1);
            }
        }
    }

    /**
     * value appears in the title as a percentage, for example 15 becomes "15%"; result is the
     * top-app list from the background task and may be null.
     */
    void showAlertDialog(final Context context, final int value, final ArrayList<String> result) {
        Log.d(TAG, "show low battery alert dialog");
        View v = View.inflate(context, R.layout.super_mode_dialog, null);
        final PowerModeManager manager = PowerModeManager.getInstance();
        // Fetched up front so cancel-with-remember can also unapply the battery-ok policy.
        final Policy policyOk = manager.getPolicy(PowerConstant.BATTERY_OK_POLICY_ID);
        TextView desc = (TextView) v.findViewById(android.R.id.message);
        final TextView tips = (TextView) v.findViewById(R.id.tips);
        final RelativeLayout batteryInfo = (RelativeLayout) v.findViewById(R.id.battery_info);
        TextView batteryAppsButton = (TextView) v.findViewById(R.id.battery_apps_button);
        TextView batteryApps = (TextView) v.findViewById(R.id.battery_apps);
        final CheckBox rememberOrNot = (CheckBox) v.findViewById(R.id.remember_or_not);
        String percent = Integer.toString(value) + "%";
        String title = context.getString(R.string.low_battery_dialog_title, percent);

        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setCancelable(true);
        ab.setTitle(title);
        ab.setView(v);
        ab.setIconAttribute(android.R.attr.alertDialogIcon);
        ab.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        Intent intent = new Intent(PowerConstant.ACTION_LOW_BATTERY_ANSWER);
                        // Cancel with remember sets the prompt setting to 2, marks this policy
                        // inactive, persists that, and unapplies both this policy and the
                        // battery-ok policy; a plain cancel changes nothing but the broadcast
                        // result.
                        if (rememberOrNot.isChecked()) {
                            intent.putExtra("result", CANCEL_AND_CHECK);
                            //CANCEL_AND_REMEMBER, turn off and remember
                            Settings.System.putInt(context.getContentResolver(),
                                    "battery_low_prompt", DO_NOT_ENTER_LOW_BATTERY);
                            mIsActive = false;
                            if (manager != null) {
                                manager.storePolicys();
                            }
                            unapplyPolicy(context);
                            policyOk.unapplyPolicy(context);
                        } else {
                            intent.putExtra("result", CANCEL_NOT_CHECK);
                            //user do not want now
                        }
                        context.sendBroadcast(intent);
                    }
                }
        );

        ab.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        Intent intent = new Intent(PowerConstant.ACTION_LOW_BATTERY_ANSWER);
                        // With remember set, later low-battery events skip the dialog and enter
                        // super mode directly through the auto branch of doAction.
                        if (rememberOrNot.isChecked()) {
                            intent.putExtra("result", OK_AND_CHECK);
                            //OK_AND_REMEMBER, turn on and remember
                            Settings.System.putInt(context.getContentResolver(),
                                    "battery_low_prompt", ENTER_LOW_BATTERY_AUTO);
                        } else {
                            intent.putExtra("result", OK_NOT_CHECK);
                        }

                        // The mode switch happens before the answer broadcast is sent.
                        enterBatteryLow(context);
                        context.sendBroadcast(intent);
                    }
                }
        );

        final boolean hasResult;
        // The apps are joined with spaces, for example ["A","B"] gives "A B "; a null or empty
        // list hides the battery info block.
        if (result != null && result.size() > 0) {
            hasResult = true;
            StringBuilder sb = new StringBuilder();
            for (String s: result) {
                sb.append(s).append(" ");
            }
            batteryApps.setText(sb.toString());
            batteryInfo.setVisibility(View.VISIBLE);
        } else {
            hasResult = false;
            batteryInfo.setVisibility(View.GONE);
        }

        // Checking remember swaps the app list for the tips text; hasResult keeps the app block
        // hidden when there was nothing to show.
        rememberOrNot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tips.setVisibility(View.VISIBLE);
                    if (hasResult) {
                        batteryInfo.setVisibility(View.GONE);
                    }
                } else {
                    tips.setVisibility(View.GONE);
                    if (hasResult) {
                        batteryInfo.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        desc.setText(R.string.low_battery_dialog_desc);

        final AlertDialog d = ab.create();
        // Opens the system battery usage screen in a new task, which is required when starting
        // from a non-activity context, and then closes the dialog.
        batteryAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings",
                        "com.android.settings.fuelgauge.PowerUsageSummary");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                d.dismiss();
            }
        });

        // Clears the manager's dialog reference whenever the dialog closes, whether by a button,
        // the app link or cancel.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                manager.setDialog(null);
            }
        });

        // The system alert window type lets the dialog appear without an activity window; it has
        // to be set before show.
        d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        d.show();
        // Stored after show, so the manager holds the dialog currently on screen.
        manager.setDialog(d);
    }

    private void playLowBatterySound(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        // Plays only when power sounds are enabled (on when unset) and a low-battery sound path is
        // configured.
        if (Settings.System.getInt(cr, Settings.System.POWER_SOUNDS_ENABLED, 1) == 1) {
            String soundPath = Settings.System.getString(cr,
                    Settings.System.LOW_BATTERY_SOUND);
            if (soundPath != null) {
                try {
                    if (mSoundPool == null) {
                        mSoundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
                    }
                    // Loading is asynchronous; the listener plays mSoundPoolId at full volume,
                    // without looping, once loading completes.
                    mSoundPoolId = mSoundPool.load(soundPath, 1);
                    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        public void onLoadComplete(SoundPool soundPool, int sampleId,
                                int status) {
                            mSoundPool.play(mSoundPoolId, 1.0f, 1.0f, 0, 0, 1.0f);
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Play low battery sound error: " + e);
                }
            }
        }
    }

    private void showToast(Context context, String notification) {
        Toast toast = Toast.makeText(
                context, notification, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Sets a one-shot RTC alarm, which does not wake the device, for ACTION_AUTO_CLEAN one minute
     * from now; the PendingIntent is kept in the manager so that cancelAlarm, running on the
     * screen-on policy object, can cancel it.
     */
    private void startAlarm(Context context) {
        Log.d(TAG, "startAlarm");
        PowerModeManager manager = PowerModeManager.getInstance();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(PowerConstant.ACTION_AUTO_CLEAN, null);
        // Request code 0 and no flags mean an identical intent yields a matching PendingIntent, so
        // repeated calls reschedule the same alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + AUTO_CLEAN_DELAY_MS, pi);
        manager.setPendingIntent(pi);
    }

    private void cancelAlarm(Context context) {
        Log.d(TAG, "cancelAlarm");
        PowerModeManager manager = PowerModeManager.getInstance();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = manager.getPendingIntent();
        // Does nothing when no alarm is recorded, for example on a screen-on that had no
        // auto-clean screen-off before it.
        if (pendingIntent != null) {
            am.cancel(pendingIntent);
            manager.setPendingIntent(null);
        }
    }

    private String getForegroundPackageName(Context ctx) {
        String foregroundPackage = null;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested; the method returns null when the list is empty.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.size() > 0) {
            ActivityManager.RunningTaskInfo topTask = tasks.get(0);
            ComponentName cn = topTask.topActivity;
            foregroundPackage = cn.getPackageName();
        }
        return foregroundPackage;
    }

    public boolean isActive() throws RemoteException {
        return mIsActive;
    }

    public boolean isDisableData() throws RemoteException {
        return mDisableData;
    }

    public boolean isAutoClean() throws RemoteException {
        return mAutoClean;
    }

    public boolean isVisible() throws RemoteException {
        return mVisibility;
    }

    public int getId() throws RemoteException {
        return mId;
    }

    public String getName() throws RemoteException {
        return mName;
    }

    /**
     * Each setter here persists all policies through the manager right away.
     */
    public void setActive(boolean active) throws RemoteException {
        mIsActive = active;
        PowerModeManager manager = PowerModeManager.getInstance();
        if (manager != null) {
            manager.storePolicys();
        }
    }

    /**
     * Returns null when no profile is attached.
     */
    public IBinder getProfile() throws RemoteException {
        if (mProfile != null) {
            return mProfile.asBinder();
        }
        return null;
    }

    /**
     * Throws NullPointerException if no trigger was set.
     */
    public IBinder getTrigger() throws RemoteException {
        return mTrigger.asBinder();
    }

    /**
     * Persisted immediately, as in setActive.
     */
    public void setDisableData(boolean active) throws RemoteException {
        mDisableData = active;
        PowerModeManager manager = PowerModeManager.getInstance();
        if (manager != null) {
            manager.storePolicys();
        }
    }

    public void setAutoClean(boolean active) throws RemoteException {
        mAutoClean = active;
        PowerModeManager manager = PowerModeManager.getInstance();
        if (manager != null) {
            manager.storePolicys();
        }
    }
}
