/*
 * Drives the quick-boot service in process. Each test starts the services fresh and takes the
 * local binder from ServiceManager. It observes the service through the quick-boot broadcasts it
 * sends, the alarms in the shadow AlarmManager, and private wake-lock and thread fields read by
 * reflection. Delayed work runs when the Robolectric clock is moved and the loopers are idled. The
 * boot path runs on a real thread that sleeps, so those tests poll with await and awaitPaused
 * instead.
 */
package com.baidu.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.Vibrator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class QuickBootServiceTest {
    private Application app;
    private IQuickBootService qb;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = StartHelper.start();
        qb = IQuickBootService.Stub.asInterface(ServiceManager.getService("QuickBootService"));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Broadcasts sent during start are dropped, so the lists below hold only what the test
        // itself caused.
        shadowOf(app).clearBroadcastIntents();
    }

    /** The quick-boot broadcasts sent so far, short names. */
    private List<Intent> sent() {
        List<Intent> out = new ArrayList<Intent>();
        // The loop runs over a copy, so broadcasts added meanwhile by the service's own thread
        // cannot disturb it.
        for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            if (i.getAction().startsWith("android.intent.action.ACTION_QUICKBOOT_")) {
                out.add(i);
            }
        }
        return out;
    }

    private List<String> actions() {
        List<String> out = new ArrayList<String>();
        for (Intent i : sent()) {
            // The prefix is 39 characters long, so
            // "android.intent.action.ACTION_QUICKBOOT_SCREENON" becomes "SCREENON".
            out.add(i.getAction().substring(39));
        }
        return out;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : sent()) {
            // The leading underscore stops "BOOT" from matching BOOT_NOTICE or BOOT_COMPLETE. The
            // last match wins, and the result is null when nothing matches.
            if (i.getAction().endsWith("_" + action)) {
                found = i;
            }
        }
        return found;
    }

    private Object field(String name) throws Exception {
        Field f = QuickBootService.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reading a QuickBootService field from qb works only because the in-process asInterface
        // returns the service object itself.
        return f.get(qb);
    }

    private void later(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        StartHelper.idle();
    }

    /** Waits (the service sleeps for real) until the n-th broadcast of action is sent. */
    private void await(String action, int n) throws Exception {
        // The helper polls every 20 ms and fails after 20 s, naming the actions seen so far.
        for (int t = 0; Collections.frequency(actions(), action) < n; t += 20) {
            assertTrue("no " + action + " in " + actions(), t < 20000);
            Thread.sleep(20);
        }
    }

    /** Waits until the quick-boot thread has paused itself after a boot. */
    private void awaitPaused() throws Exception {
        Thread thread = (Thread) field("mQuickBootThread");
        // WAITING means the thread is blocked in a wait, which is how it pauses between boots.
        for (int t = 0; thread.getState() != Thread.State.WAITING; t += 20) {
            assertTrue(t < 20000);
            Thread.sleep(20);
        }
    }

    @Test
    public void enableSetsPowerOffAlarmOnceAndStartsChargerWhenCharging() throws Exception {
        // through the marshalling Proxy, as from another process
        IQuickBootService remote = IQuickBootService.Stub.asInterface(StartHelper.remote(qb.asBinder()));
        remote.notifyBatteryStatus(55, true);
        remote.enableQuickBootService(2, 5000L);
        // A second enable neither adds nor changes the alarm: the single alarm keeps the first
        // call's time of 5000 and its type 2.
        remote.enableQuickBootService(1, 9000L);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm a = alarms.getScheduledAlarms().get(0);
        assertEquals(4, a.type);
        assertEquals(5000L, a.triggerAtTime);
        assertEquals(2, shadowOf(a.operation).getSavedIntent().getIntExtra("poweroff_alarm_type", -1));
        StartHelper.idle();
        // The charger does not start at once when the service is enabled while charging. Moving
        // the clock 3 s starts it.
        assertEquals(asList(), actions());
        later(3);
        assertEquals(asList("START_CHARGE", "SCREENON"), actions());
        // The level reported before enabling is carried in the START_CHARGE broadcast.
        assertEquals(55, last("START_CHARGE").getIntExtra("level", -1));
    }

    @Test
    public void disabledIgnoresPressesAndOtherAlarmTypesSetNoAlarm() throws Exception {
        qb.notifyPowerPressOnce();
        qb.notifyPowerShortPress();
        qb.notifyPowerLongPress();
        qb.notifyBatteryStatus(50, true);
        qb.notifyBatteryStatus(50, false);
        StartHelper.idle();
        // While the service is disabled, presses and battery changes send nothing.
        assertEquals(asList(), actions());
        // Alarm type 7 schedules nothing, while types 1 and 2 do.
        qb.enableQuickBootService(7, 5000L);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void longPressAndPowerOffAlarmBootUntilComplete() throws Exception {
        qb.enableQuickBootService(1, 5000L);
        qb.notifyPowerPressOnce();
        StartHelper.idle();
        qb.notifyPowerLongPress();
        await("BOOT", 1);
        // The press before the long press accounts for the leading BOOT_NOTICE and SCREENON.
        assertEquals(asList("BOOT_NOTICE", "SCREENON", "SCREENOFF", "BOOT", "SCREENON"), actions());
        assertFalse(last("BOOT").getBooleanExtra("alarmboot", true));
        assertEquals(500L, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        // Booting also restarts the boot animation through these two system properties.
        assertEquals("0", SystemProperties.get("service.bootanim.exit"));
        assertEquals("bootanim", SystemProperties.get("ctl.start"));
        qb.notifyQuickBootComplete();
        await("BOOT_COMPLETE", 1);
        awaitPaused();

        // disabled: it can be enabled again, and its power-off alarm boots it
        qb.enableQuickBootService(1, 8000L);
        ScheduledAlarm a = alarms.getNextScheduledAlarm();
        assertEquals(8000L, a.triggerAtTime);
        // The saved PendingIntent is fired by hand, and idling the main looper delivers it to the
        // service.
        a.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        await("BOOT", 2);
        assertTrue(last("BOOT").getBooleanExtra("alarmboot", false));
        qb.notifyQuickBootComplete();
        await("BOOT_COMPLETE", 2);
        awaitPaused();
        qb.enableQuickBootService(1, 8000L); // resumes the thread, so later idles return
    }

    @Test
    public void shortPressShowsChargerWhileChargingElseClosesNotice() throws Exception {
        qb.enableQuickBootService(1, 5000L);
        qb.notifyPowerPressOnce();
        StartHelper.idle();
        qb.notifyPowerShortPress();
        StartHelper.idle();
        // A short press after the notice releases the notice wake lock.
        assertFalse(((PowerManager.WakeLock) field("mNoticeWakeLock")).isHeld());
        qb.notifyBatteryStatus(30, true);
        StartHelper.idle();
        // Six seconds let the charger started by plugging in run out, so the next short press
        // starts it again.
        later(6);
        shadowOf(app).clearBroadcastIntents();
        qb.notifyBatteryStatus(40, true);
        qb.notifyPowerShortPress();
        StartHelper.idle();
        assertEquals(asList("START_CHARGE", "SCREENON"), actions());
        assertEquals(40, last("START_CHARGE").getIntExtra("level", -1));
        later(6);
        // After another six seconds the charger stops on its own and turns the screen off.
        assertEquals(asList("START_CHARGE", "SCREENON", "STOP_CHARGE", "SCREENOFF"), actions());
    }

    @Test
    public void pressOnceShowsNoticeOnceWithWakeLockAndStopsCharger() throws Exception {
        qb.enableQuickBootService(1, 5000L);
        qb.notifyBatteryStatus(30, true);
        qb.notifyPowerPressOnce();
        StartHelper.idle();
        qb.notifyPowerPressOnce();
        StartHelper.idle();
        // A second press does not show the notice again. The first press stops the running charger
        // before the notice appears.
        assertEquals(asList("START_CHARGE", "SCREENON", "STOP_CHARGE", "BOOT_NOTICE", "SCREENON"),
                actions());
        // The notice keeps its wake lock held.
        assertTrue(((PowerManager.WakeLock) field("mNoticeWakeLock")).isHeld());
    }

    @Test
    public void batteryStatusPlugStartsAndUnplugStopsCharger() throws Exception {
        qb.enableQuickBootService(1, 5000L);
        qb.notifyBatteryStatus(30, true);
        StartHelper.idle();
        qb.notifyBatteryStatus(30, false);
        StartHelper.idle();
        assertEquals(asList("START_CHARGE", "SCREENON", "STOP_CHARGE", "SCREENOFF"), actions());
        // Unplugging releases the charger wake lock taken when it started.
        assertFalse(((PowerManager.WakeLock) field("mChargerWakeLock")).isHeld());
    }

    @Test
    public void chargerAskedTwiceBeforeItStartsHoldsNoWakeLockOnceStopped() throws Exception {
        qb.notifyBatteryStatus(30, true);
        qb.enableQuickBootService(1, 5000L); // starts the charger 3 s later
        qb.notifyPowerShortPress(); // starts it at once instead
        StartHelper.idle();
        qb.notifyBatteryStatus(30, false);
        StartHelper.idle();
        assertEquals(asList("START_CHARGE", "SCREENON", "STOP_CHARGE", "SCREENOFF"), actions());
        // The delayed start and the immediate start both ask for the charger, yet one unplug must
        // leave its wake lock released.
        assertFalse(((PowerManager.WakeLock) field("mChargerWakeLock")).isHeld());
    }
}
