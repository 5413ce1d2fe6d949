/*
 * Checks the shipped power policies end to end: how their triggers register broadcast receivers
 * through the Ifttt service, what screen off and on do, how battery low, OK and full are handled,
 * what the low battery dialog shows and answers, which apps auto clean stops, and how the top
 * power-consuming apps are ranked. Each test sends broadcasts to the application and drains the
 * loopers with PowerTests.idle, sometimes also moving the clock on with later. Battery readings
 * are ACTION_BATTERY_CHANGED intents carrying level and plugged extras. Power usage comes from a
 * BatteryUsageStats handed to the shadow battery stats manager.
 */
package com.baidu.service.power;

import static com.baidu.service.power.PowerTests.app;
import static com.baidu.service.power.PowerTests.later;
import static com.baidu.service.power.PowerTests.mode;
import static com.baidu.service.power.PowerTests.policy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryConsumer;
import android.os.BatteryUsageStats;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.android.internal.R;
import com.baidu.security.sysop.YiProcessManager;
import com.baidu.shadows.ShadowBatteryStatsManager;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PowerPolicysTest {

    /**
     * Counts the receivers the application has registered for an action; the tests use it to see
     * whether a policy's trigger is hooked up.
     */
    private static int receivers(String action) {
        return shadowOf(app).getReceiversForIntent(new Intent(action)).size();
    }

    /**
     * Sends a broadcast, drains the loopers, then moves the clock on by one second and drains
     * again, so work a policy posts with a short delay also runs.
     */
    private static void send(String action) {
        app.sendBroadcast(new Intent(action));
        PowerTests.idle();
        later(1000);
    }

    /**
     * Simulates a battery reading with only level and plugged filled in; plugged 0 means running
     * on battery.
     */
    private static void battery(int level, int plugged) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("plugged", plugged));
        PowerTests.idle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void policyTaskIsRegisteredWithIftttAndRemoved() throws Exception {
        ISmartPowerService s = PowerTests.start();
        // Policy 0, active from the start, listens to both screen-off actions; unapplying it
        // removes both receivers, and applying it again brings back exactly one of each.
        assertEquals(1, receivers("android.intent.action.SCREEN_OFF_SMARTPM"));
        assertEquals(1, receivers("com.baidu.smartpm.ACTION_SCREEN_OFF"));
        s.unapplyPolicy(0);
        assertEquals(0, receivers("android.intent.action.SCREEN_OFF_SMARTPM"));
        assertEquals(0, receivers("com.baidu.smartpm.ACTION_SCREEN_OFF"));
        s.applyPolicy(0);
        assertEquals(1, receivers("android.intent.action.SCREEN_OFF_SMARTPM"));
        assertEquals(1, receivers("com.baidu.smartpm.ACTION_SCREEN_OFF"));
        // an inactive policy is not applied
        s.applyPolicy(3);
        // Policy 3 ships inactive, so applying it leaves its battery-OK receiver unregistered.
        assertEquals(0, receivers("com.baidu.smartpm.TRIGGER_BATTERY_OK"));
    }

    @Test
    public void screenOffTurnsDataOffAndSetsTheCleanAlarmScreenOnUndoesBoth() throws Exception {
        ISmartPowerService s = PowerTests.start();
        // With both options on for policy 0, screen off must turn data off and schedule the clean
        // alarm.
        policy(s, 0).setDisableData(true);
        policy(s, 0).setAutoClean(true);
        ProfileUtil.setMobileData(app, true);
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(ProfileUtil.getMobileData(app));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The clean alarm is due about 60000 ms after screen off; the 5000 ms tolerance covers the
        // 1000 ms that send moves the clock on.
        assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 5000);
        assertEquals(PowerConstant.ACTION_AUTO_CLEAN,
                shadowOf(alarm.operation).getSavedIntent().getAction());
        // Screen on turns data back on and cancels the pending clean alarm.
        send(Intent.ACTION_SCREEN_ON);
        assertTrue(ProfileUtil.getMobileData(app));
        assertNull(alarms().peekNextScheduledAlarm());

        // data that was off stays off; so does data under super mode
        ProfileUtil.setMobileData(app, false);
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_SCREEN_ON);
        assertFalse(ProfileUtil.getMobileData(app));
        ProfileUtil.setMobileData(app, true);
        send(Intent.ACTION_SCREEN_OFF);
        // Entering super mode between screen off and on: the screen-on step must not undo super
        // mode's data setting.
        s.applyMode(PowerConstant.SUPER_MODE_ID);
        send(Intent.ACTION_SCREEN_ON);
        assertFalse(ProfileUtil.getMobileData(app));
    }

    @Test
    public void batteryLowByPromptSettingAndBatteryOk() throws Exception {
        ISmartPowerService s = PowerTests.start();
        // A battery_low_prompt of 2 makes a low reading do nothing: no mode change and no dialog.
        Settings.System.putInt(app.getContentResolver(), "battery_low_prompt", 2);
        // Level 10 on battery is below the shipped threshold of 20, so the battery-low policy is
        // triggered.
        battery(10, 0);
        assertFalse(mode(s, 1).isActive());
        assertNull(ShadowDialog.getLatestDialog());

        // Level 50 brings the battery back above the threshold before the next low reading.
        battery(50, 0);
        Settings.System.putInt(app.getContentResolver(), "battery_low_prompt", 0);
        // super mode turned on by the user is not left when the battery is OK again
        s.applyMode(PowerConstant.SUPER_MODE_ID);
        battery(10, 0);
        battery(50, 0);
        assertTrue(mode(s, 1).isActive());

        s.applyMode(PowerConstant.NORMAL_MODE_ID);
        // With the prompt setting 0 and normal mode active, a low reading switches straight to
        // super mode and shows the low battery toast.
        battery(10, 0);
        assertTrue(mode(s, 1).isActive());
        assertEquals(app.getString(R.string.low_battery_toast), ShadowToast.getTextOfLatestToast());
        // Unlike the case above, super mode entered on a low reading is left again when the level
        // climbs to 50.
        battery(50, 0);
        assertTrue(mode(s, 0).isActive());
        assertFalse(mode(s, 1).isActive());
    }

    /**
     * A high reading followed by a low one makes a fresh drop below the threshold; with
     * battery_low_prompt unset the policy asks through the dialog returned here.
     */
    private static AlertDialog lowBatteryDialog() {
        battery(50, 0);
        battery(10, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Walks the sent broadcasts from the newest and returns the result extra of the last
     * low-battery answer, -1 when it lacks one; if no such broadcast was sent, get(-1) throws.
     */
    private static int answer() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; ; i--) {
            if (PowerConstant.ACTION_LOW_BATTERY_ANSWER.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("result", -1);
            }
        }
    }

    @Test
    public void batteryLowDialogNamesTopAppsAndAnswers() throws Exception {
        ISmartPowerService s = PowerTests.start();
        // Runs AsyncTask work at once on the calling thread, so it has finished before the dialog
        // is inspected.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Uid 10050 is the only consumer, at 90, so its app holds the whole share and is listed.
        installApp("com.game", "Game", 10050);
        BatteryUsageStats.Builder b = new BatteryUsageStats.Builder(new String[0]);
        b.getOrCreateUidBatteryConsumerBuilder(10050)
                .setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, 90);
        ShadowBatteryStatsManager.setBatteryUsageStats(b.build());

        AlertDialog d = lowBatteryDialog();
        // The title carries the threshold, 20%, not the current level of 10.
        assertEquals(app.getString(R.string.low_battery_dialog_title, "20%"), shadowOf(d).getTitle());
        // Each listed app label is followed by a space.
        assertEquals("Game ", ((TextView) d.findViewById(R.id.battery_apps)).getText().toString());
        // The remember box toggles the two views: checked shows the tips and hides the battery
        // info, unchecked shows the info again.
        d.findViewById(R.id.remember_or_not).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.tips).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.battery_info).getVisibility());
        d.findViewById(R.id.remember_or_not).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.battery_info).getVisibility());
        // The apps button opens the settings power usage summary and dismisses the dialog.
        d.findViewById(R.id.battery_apps_button).performClick();
        assertEquals("com.android.settings.fuelgauge.PowerUsageSummary",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(d.isShowing());
        // a battery back above the threshold takes the dialog away
        d = lowBatteryDialog();
        // Level 30 is above the threshold of 20.
        battery(30, 0);
        assertFalse(d.isShowing());

        d = lowBatteryDialog();
        // Accepting with the remember box unchecked answers OK_NOT_CHECK and turns super mode on.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PowerTests.idle();
        assertEquals(Policy.OK_NOT_CHECK, answer());
        assertTrue(mode(s, 1).isActive());

        // Back to normal mode before raising the dialog again.
        s.applyMode(PowerConstant.NORMAL_MODE_ID);
        d = lowBatteryDialog();
        // Checking remember and then cancelling answers CANCEL_AND_CHECK, writes
        // battery_low_prompt 2, deactivates policy 2, unregisters its battery-low receiver and
        // leaves super mode off.
        d.findViewById(R.id.remember_or_not).performClick();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PowerTests.idle();
        assertEquals(Policy.CANCEL_AND_CHECK, answer());
        assertEquals(2, Settings.System.getInt(app.getContentResolver(), "battery_low_prompt"));
        assertFalse(policy(s, 2).isActive());
        assertEquals(0, receivers("com.baidu.smartpm.TRIGGER_BATTERY_LOW"));
        assertFalse(mode(s, 1).isActive());
    }

    @Test
    public void batteryFullWhilePluggedShowsTheToastAndPlaysTheSound() throws Exception {
        PowerTests.start();
        // ShadowMediaPlayer plays only sources it has media info for, so the notification sound
        // file is given a length of 1000 ms.
        String castor = "/system/media/audio/ui/Castor.ogg";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(castor),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records each MediaPlayer created, so the one the service builds can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A nonzero notification volume and battery_full_prompt 1 are both in place before the
        // battery reports full.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        Settings.System.putInt(app.getContentResolver(), "battery_full_prompt", 1);
        TimeZone zone = TimeZone.getDefault();
        // the sound plays between 9:00 and 23:00 only
        int hour = LocalTime.now(ZoneOffset.UTC).getHour();
        // Shifts the default zone so local time is 12:00, inside the window: at UTC hour 17 the
        // offset is 12 - 17 = -5 hours, and 17 - 5 = 12.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - hour)));
        try {
            // Full but unplugged shows no toast.
            battery(100, 0);
            assertNull(ShadowToast.getTextOfLatestToast());
            // behind the keyguard the toast waits for the screen to come on
            shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
            battery(100, 1);
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the zone even if an assertion fails, so later tests see the real zone.
            TimeZone.setDefault(zone);
        }
        // Screen on releases the held toast; the first recorded player is the one built for the
        // sound, and it is playing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        PowerTests.idle();
        assertEquals(app.getString(R.string.charge_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(castor), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
    }

    /**
     * Installs a package whose application info carries the uid and label, and maps the uid back
     * to the package, so lookups by uid find the package and its label.
     */
    private static void installApp(String pkg, String label, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    @Test
    public void autoCleanStopsUnlockedAppsButTheForegroundOne() throws Exception {
        PowerTests.start();
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Four cached processes with pids 100 to 103 and uids 10100 to 10103; each package but
        // com.bg also runs a service named after it with the suffix .S.
        String[] pkgs = {"com.bg", "com.svc", "com.fg", "com.locked"};
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>();
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (int i = 0; i < pkgs.length; i++) {
            installApp(pkgs[i], pkgs[i], 10100 + i);
            ActivityManager.RunningAppProcessInfo p =
                    new ActivityManager.RunningAppProcessInfo(pkgs[i], 100 + i, new String[] {pkgs[i]});
            p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            procs.add(p);
            if (i > 0) {
                ActivityManager.RunningServiceInfo rs = new ActivityManager.RunningServiceInfo();
                rs.pid = 100 + i;
                rs.process = pkgs[i];
                rs.service = new ComponentName(pkgs[i], pkgs[i] + ".S");
                services.add(rs);
            }
        }
        shadowOf(am).setProcesses(procs);
        shadowOf(am).setServices(services);
        // com.locked is locked through the process manager and com.fg is marked as the foreground
        // package, so neither may be stopped.
        YiProcessManager.getInstance(app).lockApp("com.locked");
        PowerModeManager.getInstance().setForegroundPackage("com.fg");

        // Without FORCE_STOP_PACKAGES nothing is force stopped; once it is granted, com.bg, which
        // runs no service, is killed as a background package, while com.svc is force stopped and
        // its service stopped.
        shadowOf(app).denyPermissions(Manifest.permission.FORCE_STOP_PACKAGES);
        app.sendBroadcast(new Intent(PowerConstant.ACTION_AUTO_CLEAN));
        PowerTests.idle();
        assertFalse(shadowOf(am).isPackageForceStopped("com.svc"));
        shadowOf(app).grantPermissions(Manifest.permission.FORCE_STOP_PACKAGES);
        app.sendBroadcast(new Intent(PowerConstant.ACTION_AUTO_CLEAN));
        PowerTests.idle();
        assertEquals("com.bg", shadowOf(am).getBackgroundPackage());
        assertTrue(shadowOf(am).isPackageForceStopped("com.svc"));
        assertEquals("com.svc.S", shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(am).isPackageForceStopped("com.fg"));
        assertFalse(shadowOf(am).isPackageForceStopped("com.locked"));
    }

    @Test
    public void topAppsAreThoseAboveTwentyPercentMostFirstAtMostThree() throws Exception {
        PowerTests.start();
        // App0 to App3 consume 30, 50, 15 and 5, a total of 100, so only App1 at 50% and App0 at
        // 30% pass the 20% cut, largest first.
        BatteryUsageStats.Builder b = new BatteryUsageStats.Builder(new String[0]);
        double[] power = {30, 50, 15, 5};
        for (int i = 0; i < power.length; i++) {
            installApp("com.app" + i, "App" + i, 10000 + i);
            b.getOrCreateUidBatteryConsumerBuilder(10000 + i)
                    .setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, power[i]);
        }
        // wifi, another user's app and a uid without packages
        b.getOrCreateUidBatteryConsumerBuilder(Process.WIFI_UID)
                .setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, 500);
        b.getOrCreateUidBatteryConsumerBuilder(UserHandle.getUid(10, 10000))
                .setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, 500);
        // The wifi uid and the user 10 uid, each at 500, are left out of both the list and the
        // total; counted in, App1 would have 50 of 1100, under 20%.
        ShadowBatteryStatsManager.setBatteryUsageStats(b.build());
        assertEquals(Arrays.asList("App1", "App0"), PowerStatsUtil.getTopApp(app));

        // Second round: App0 25, App1 35, App2 17.5, plus uid 10300 with no package at 25.5, a
        // total of 103.
        b = new BatteryUsageStats.Builder(new String[0]);
        for (int i = 0; i < 3; i++) {
            b.getOrCreateUidBatteryConsumerBuilder(10000 + i)
                    .setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, power[i] / 2 + 10);
        }
        // less than 1 mAh above App0's 25
        b.getOrCreateUidBatteryConsumerBuilder(10300)
                .setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, 25.5);
        ShadowBatteryStatsManager.setBatteryUsageStats(b.build());
        // Uid 10300 has no package, so it is listed by its number; it ranks above App0 although
        // they differ by less than 1, so the values are compared exactly; App2, at about 17%, is
        // left out.
        assertEquals(Arrays.asList("App1", "10300", "App0"), PowerStatsUtil.getTopApp(app));

        // less than 1 mA·s apart
        b = new BatteryUsageStats.Builder(new String[0]);
        for (int i = 0; i < 2; i++) {
            b.getOrCreateUidBatteryConsumerBuilder(10000 + i)
                    .setConsumedPower(BatteryConsumer.POWER_COMPONENT_CPU, (i + 1) / 7200.0);
        }
        ShadowBatteryStatsManager.setBatteryUsageStats(b.build());
        assertEquals(Arrays.asList("App1", "App0"), PowerStatsUtil.getTopApp(app));
    }
}
