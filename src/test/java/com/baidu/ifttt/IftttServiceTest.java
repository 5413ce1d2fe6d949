/*
 * Drives the service registered as "Ifttt" through IIftttService, using tasks written as JSON with
 * one trigger and a list of actions. Each test registers tasks, causes the trigger with a
 * broadcast, a fired alarm or a content change, idles with StartHelper.idle(), then counts the
 * broadcasts the shadow application recorded. The assertions show that trigger type 0 waits for a
 * broadcast action, type 1 for a content URI and type 2 for a cron time, and that action type 0
 * starts an activity while type 1 sends a broadcast. Tests that go through StartHelper.remote make
 * the calls cross a binder, so Task must parcel correctly.
 */
package com.baidu.ifttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.ServiceManager;

import com.baidu.service.StartHelper;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class IftttServiceTest {
    /**
     * ON_EVENT fires on a "t.EVENT" broadcast; FIRE broadcasts "t.FIRED".
     */
    private static final String ON_EVENT = "{\"type\":0,\"intent\":{\"action\":\"t.EVENT\"}}";
    private static final String FIRE = "{\"type\":1,\"intent\":{\"action\":\"t.FIRED\"}}";

    private Application app;
    private IIftttService ifttt;

    @Before
    public void setUp() {
        app = StartHelper.start();
        ifttt = IIftttService.Stub.asInterface(ServiceManager.getService("Ifttt"));
    }

    /**
     * actions is pasted inside the array as it is, so several comma-separated objects give several
     * actions and "" gives an empty array.
     */
    private static String task(String trigger, String actions) {
        return "{\"trigger\":" + trigger + ",\"actions\":[" + actions + "]}";
    }

    /**
     * Counts every broadcast with that action since the application started, so the totals add up
     * across the steps of one test.
     */
    private int fired(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) n++;
        }
        return n;
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling lets the service's receivers and actions run before the assertions.
        StartHelper.idle();
    }

    private int receivers() {
        // Counts receivers matching "t.EVENT", which shows whether tasks with the same trigger
        // share one receiver and whether it is removed.
        return shadowOf(app).getReceiversForIntent(new Intent("t.EVENT")).size();
    }

    @Test
    public void broadcastTriggerRunsActionsAndSharesTrigger() throws Exception {
        // first has two actions, a "t.FIRED" broadcast and a "t.SHOW" activity start.
        String first = task(ON_EVENT, FIRE + ",{\"type\":0,\"intent\":{\"action\":\"t.SHOW\"}}");
        String second = task(ON_EVENT, "{\"type\":1,\"intent\":{\"action\":\"t.TWO\"}}");
        assertTrue(ifttt.registerTask4Str(first));
        send("t.EVENT");
        assertEquals(1, fired("t.FIRED"));
        assertEquals("t.SHOW", shadowOf(app).getNextStartedActivity().getAction());

        assertTrue(ifttt.registerTask4Str(second));
        // A second task on the same trigger adds no receiver; one receiver serves both tasks.
        assertEquals(1, receivers());
        send("t.EVENT");
        // The totals add up: t.FIRED is 2, one from each of the two events.
        assertEquals(2, fired("t.FIRED"));
        assertEquals(1, fired("t.TWO"));

        // Unregistering by an equal JSON string removes only first, so t.FIRED stays at 2 while
        // t.TWO rises to 2.
        assertTrue(ifttt.unregisterTask4Str(first));
        send("t.EVENT");
        assertEquals(2, fired("t.FIRED"));
        assertEquals(2, fired("t.TWO"));
        assertTrue(ifttt.unregisterTask4Str(second));
        assertEquals(0, receivers());
        // A second unregister of a task that is already gone returns false.
        assertFalse(ifttt.unregisterTask4Str(second));
    }

    @Test
    public void badTasksAreRefused() throws Exception {
        // In order: JSON that does not parse, no trigger, unknown trigger type 3, an empty action
        // list and unknown action type 5; none may leave a receiver behind.
        assertFalse(ifttt.registerTask4Str("not json"));
        assertFalse(ifttt.registerTask4Str("{\"actions\":[" + FIRE + "]}"));
        assertFalse(ifttt.registerTask4Str(task("{\"type\":3}", FIRE)));
        assertFalse(ifttt.registerTask4Str(task(ON_EVENT, "")));
        assertFalse(ifttt.registerTask4Str(task(ON_EVENT, "{\"type\":5}")));
        assertEquals(0, receivers());
    }

    @Test
    public void alarmTriggerFiresAndRearms() throws Exception {
        // The cron string has six fields with seconds first, so "0 0 12 * * *" means 12:00:00
        // every day.
        assertTrue(ifttt.registerTask4Str(task("{\"type\":2,\"time\":\"0 0 12 * * *\"}", FIRE)));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar noon = Calendar.getInstance();
        // At or after noon the next match is tomorrow; for example at 13:05 on the 5th, the
        // expected time is 12:00:00.000 on the 6th.
        if (noon.get(Calendar.HOUR_OF_DAY) >= 12) noon.add(Calendar.DAY_OF_MONTH, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(noon.getTimeInMillis(), alarm.triggerAtTime);
        // getNextScheduledAlarm takes the alarm out of the shadow's list, so null here proves
        // exactly one alarm was set.
        assertNull(alarms.getNextScheduledAlarm());

        // Sending the PendingIntent by hand acts as the alarm going off; the service must run the
        // actions and arm the next noon, one day later.
        alarm.operation.send();
        StartHelper.idle();
        assertEquals(1, fired("t.FIRED"));
        noon.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(noon.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
        // A new but equal JSON string unregisters the task and must cancel the alarm that was
        // armed.
        assertTrue(ifttt.unregisterTask4Str(task("{\"type\":2,\"time\":\"0 0 12 * * *\"}", FIRE)));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void alarmTriggerWithBadCronArmsNothing() throws Exception {
        IIftttService remote = IIftttService.Stub.asInterface(
                StartHelper.remote(ServiceManager.getService("Ifttt")));
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // Minute 75 is out of range, so registering must arm no alarm and add no receiver; the
        // return value is not checked.
        String t = task("{\"type\":2,\"time\":\"0 75 9 * * *\"}", FIRE);
        remote.registerTask4Str(t);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        remote.unregisterTask4Str(t);
    }

    @Test
    public void providerTriggerRunsOnChangeUntilUnregistered() throws Exception {
        // Watching the items URI, a change to the child URI items/1 must still run the task.
        String t = task("{\"type\":1,\"uri\":\"content://t.provider/items\"}", FIRE);
        Uri item = Uri.parse("content://t.provider/items/1");
        assertTrue(ifttt.registerTask4Str(t));
        app.getContentResolver().notifyChange(item, null);
        StartHelper.idle();
        assertEquals(1, fired("t.FIRED"));
        assertTrue(ifttt.unregisterTask4Str(t));
        app.getContentResolver().notifyChange(item, null);
        StartHelper.idle();
        assertEquals(1, fired("t.FIRED"));
    }

    @Test
    public void taskCrossesTheBinderWhole() throws Exception {
        IIftttService remote = IIftttService.Stub.asInterface(
                StartHelper.remote(ServiceManager.getService("Ifttt")));
        String t = task(ON_EVENT, FIRE);
        // The Task is parceled across the binder and must arrive with its trigger and actions
        // intact.
        assertTrue(remote.registerTask(new Task(t)));
        send("t.EVENT");
        assertEquals(1, fired("t.FIRED"));
        assertTrue(remote.unregisterTask(new Task(t)));
        assertEquals(0, receivers());
        Parcel p = Parcel.obtain();
        // A direct parcel round trip: mSource read back must equal the JSON's "source" value.
        new Task("{\"source\":\"s\"}").writeToParcel(p, 0);
        // The position is rewound so the read starts where the write began.
        p.setDataPosition(0);
        assertEquals("s", Task.CREATOR.createFromParcel(p).mSource);
    }
}
