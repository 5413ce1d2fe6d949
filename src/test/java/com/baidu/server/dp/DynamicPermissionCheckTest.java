/*
 * Tests the permission checks for sending SMS, placing calls, and blocking provider and permission
 * checks, together with the dialog that asks the user. A check that needs the user returns
 * PERMISSION_USER at once, and the dialog's answer then sends the message or starts the call.
 * Blocking checks run on threads of their own and wait for the answer. failures counts SMS sent
 * callbacks that report a generic failure, which is how a denial reaches the sender.
 */
package com.baidu.server.dp;

import static com.android.internal.R.id.*;
import static com.baidu.server.dp.DynamicPermissionManager.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;

import com.baidu.service.StartHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSmsManager;

/** Issue 8: SMS, call and blocking checks, and the permission dialog. */
@RunWith(RobolectricTestRunner.class)
public class DynamicPermissionCheckTest extends DpTestBase {
    final Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550000"));
    int failures;

    /** A sent PendingIntent that counts its generic failures. */
    PendingIntent sent(String action) {
        // Each call registers one more receiver, and the PendingIntent broadcasts the action
        // itself, so an action used twice counts each of its failures twice.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                failures += getResultCode() == SmsManager.RESULT_ERROR_GENERIC_FAILURE ? 1 : 0;
            }
        }, new IntentFilter(action));
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    /** Runs a blocking check on a thread of its own. */
    static FutureTask<Integer> async(Callable<Integer> c) {
        // The thread is a daemon so that a check still waiting on an unanswered dialog does not
        // keep the JVM alive, and the test thread stays free to drive the loopers.
        FutureTask<Integer> f = new FutureTask<>(c);
        Thread t = new Thread(f);
        t.setDaemon(true);
        t.start();
        return f;
    }

    static int sync(Callable<Integer> c) throws Exception {
        // Waits at most five seconds. Nothing answers dialogs here, so a dialog showing would end
        // in a timeout; success means the check decided on its own.
        return async(c).get(5, SECONDS);
    }

    static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void smsAsksAndPermitSendsOrDenyFails() throws Exception {
        PendingIntent sent = sent("S");
        // The text, multipart and port-80 data overloads each return PERMISSION_USER. Their
        // dialogs show one at a time in request order, the next only after the previous is
        // answered.
        assertEquals(PERMISSION_USER, dpm.checkSendSmsPermission("5551", null, "hello", sent, null));
        assertEquals(PERMISSION_USER, dpm.checkSendSmsPermission("5552", null,
                new ArrayList<>(Arrays.asList("ab", "cd")), null, null));
        assertEquals(PERMISSION_USER, dpm.checkSendSmsPermission("5553", null, 80, new byte[] {1}, sent, null));
        Dialog d = nextDialog(null);
        assertEquals("Label of com.ex.a wants to send a text message. Allow it?", text(d, dialog_text));
        assertEquals("Send to: 5551", text(d, dialog_phone_num_text));
        assertEquals("Message: hello", text(d, dialog_sms_content_text));
        click(d, permit_btn);
        assertEquals("hello", sms().getLastSentTextMessageParams().getText());
        d = nextDialog(d);
        // Multipart parts are shown joined, so ab and cd become abcd; a data message shows as
        // binary data.
        assertEquals("Message: abcd", text(d, dialog_sms_content_text));
        click(d, permit_btn);
        assertEquals("5552", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        d = nextDialog(d);
        assertEquals("Message: binary data", text(d, dialog_sms_content_text));
        click(d, deny_btn);
        assertNull(sms().getLastSentDataMessageParams());
        // The denied data message was never sent, and its sent intent reported one failure.
        assertEquals(1, failures);
    }

    @Test
    public void smsAllowedOrDeniedWithoutDialog() {
        // Calls from uid 1000 are granted unchecked, and setPermission is always called as uid
        // 1000.
        caller(1000); // the system is not checked
        assertEquals(PERMISSION_GRANT, dpm.checkSendSmsPermission("1", null, "x", sent("S"), null));
        dpm.setPermission(A, SEND_SMS, PERMISSION_GRANT);
        caller(UID);
        assertEquals(PERMISSION_GRANT, dpm.checkSendSmsPermission("1", null, "x", sent("S"), null));
        caller(1000);
        dpm.setPermission(A, SEND_SMS, PERMISSION_DENY);
        caller(UID);
        ArrayList<PendingIntent> sents = new ArrayList<>(Arrays.asList(sent("M1"), sent("M2")));
        // A stored deny fails each part's sent intent, which gives two failures here.
        assertEquals(PERMISSION_DENY, dpm.checkSendSmsPermission("1", null,
                new ArrayList<>(Arrays.asList("a", "b")), sents, null));
        // requests whose dialog cannot open (the package is going away) are denied, one after another
        caller(1000);
        dpm.setPermission(A, SEND_SMS, PERMISSION_USER);
        caller(UID);
        // Removed from the package manager but still mapped to UID, A cannot get a dialog, so both
        // requests are denied later for two more failures.
        shadowOf(app.getPackageManager()).removePackage(A);
        shadowOf(app.getPackageManager()).setPackagesForUid(UID, A);
        assertEquals(PERMISSION_USER, dpm.checkSendSmsPermission("1", null, "x", sent("T1"), null));
        assertEquals(PERMISSION_USER, dpm.checkSendSmsPermission("1", null, "x", sent("T2"), null));
        // a caller whose package cannot be told is denied
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(
                Arrays.asList(new ActivityManager.RunningAppProcessInfo(A, PID + 1, new String[] {A})));
        assertEquals(PERMISSION_DENY, dpm.checkSendSmsPermission("1", null, 9, new byte[1], sent("D"), null));
        // The two idles let the queued denials finish.
        StartHelper.idle();
        StartHelper.idle();
        assertEquals(5, failures);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void callFromPackageWithCallPhoneAsksAndPermitStartsIt() throws Exception {
        // A dial intent is granted outright; only ACTION_CALL is checked.
        assertEquals(PERMISSION_GRANT, dpm.checkCallPermission(new Intent(Intent.ACTION_DIAL, call.getData())));
        assertEquals(PERMISSION_USER, dpm.checkCallPermission(call));
        Dialog d = nextDialog(null);
        assertEquals("Label of com.ex.a wants to make a phone call. Allow it?", text(d, dialog_text));
        assertEquals("Number to call: 5550000", text(d, dialog_phone_num_text));
        click(d, deny_btn);
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW);
        Intent[][] rest = new Intent[1][];
        // For an array, the call is held back and rest[0] receives the other intents, here just
        // the view intent.
        assertEquals(PERMISSION_USER, dpm.checkCallPermission(new Intent[] {view, call}, rest));
        assertArrayEquals(new Intent[] {view}, rest[0]);
        d = nextDialog(d);
        click(d, permit_btn);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(call, started);
        // The permitted call is started with FLAG_ACTIVITY_NEW_TASK, which starting an activity
        // from outside an activity requires.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ShadowProcess.setUid(1000); // the framework's check: the binder caller counts
        assertEquals(PERMISSION_USER, dpm.checkCallPermissionFS(new Intent(call)));
        click(nextDialog(d), permit_btn);
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());

        // A package at uid 10070 that requests no permissions is granted the call without a
        // dialog.
        install("com.ex.n", 10070, false);
        ShadowProcess.setUid(10070);
        assertEquals(PERMISSION_GRANT, dpm.checkCallPermission(call));
    }

    @Test
    public void blockingChecksReturnTheDecision() throws Exception {
        caller(1000);
        // After this, the mms and call_log provider checks and the MMS and location checks come
        // back denied, while icc and media are granted.
        dpm.setPermission(A, new String[] {SMS, CALLLOG, SEND_SMS, LOCATION}, new int[] {1, 1, 1, 1});
        caller(UID);
        assertEquals(PERMISSION_DENY, sync(() -> dpm.checkProviderPermissionSync("mms")));
        assertEquals(PERMISSION_DENY, sync(() -> dpm.checkProviderPermissionSync("call_log")));
        assertEquals(PERMISSION_GRANT, sync(() -> dpm.checkProviderPermissionSync("icc"))); // no contacts held
        assertEquals(PERMISSION_GRANT, sync(() -> dpm.checkProviderPermissionSync("media")));
        // The MMS check denies for 2 and for the string "bad" and grants for 0; these run through
        // sync, so none of them opened a dialog.
        assertEquals(PERMISSION_DENY, sync(() -> checkPermission(CHECK_SEND_MMS, true, 2, "x")));
        assertEquals(PERMISSION_GRANT, sync(() -> checkPermission(CHECK_SEND_MMS, true, 0, "x")));
        assertEquals(PERMISSION_DENY, sync(() -> checkPermission(CHECK_SEND_MMS, true, "bad")));
        assertEquals(PERMISSION_DENY, sync(() -> checkPermission(CHECK_LOCATION, true)));
        // CALL_PHONE has no number to show, so the number row is hidden.
        FutureTask<Integer> f = async(() -> dpm.checkPermissionSync(CALL_PHONE));
        Dialog d = nextDialog(null);
        assertEquals(View.GONE, d.findViewById(dialog_phone_num_text).getVisibility());
        click(d, permit_btn);
        assertEquals(PERMISSION_GRANT, (int) f.get(5, SECONDS));
        caller(1000);
        // After turnOff, a provider check that was denied before is granted.
        dpm.turnOff();
        caller(UID);
        assertEquals(PERMISSION_GRANT, sync(() -> dpm.checkProviderPermissionSync("mms")));
    }

    @Test
    public void dialogDecisionReusedForTenSecondsOrRememberedForGood() throws Exception {
        FutureTask<Integer> f = async(() -> dpm.checkPermissionSync(LOCATION));
        Dialog d = nextDialog(null);
        assertEquals("Label of com.ex.a wants to get your location. Allow it?", text(d, dialog_text));
        // Back does not dismiss the dialog; only a button does.
        d.onBackPressed();
        assertTrue(d.isShowing());
        click(d, permit_btn);
        assertEquals(PERMISSION_GRANT, (int) f.get(5, SECONDS));
        // Within ten seconds the same check reuses the answer without a dialog, while the stored
        // value stays PERMISSION_USER, so the answer was not remembered.
        assertEquals(PERMISSION_GRANT, sync(() -> dpm.checkPermissionSync(LOCATION)));
        assertEquals(PERMISSION_USER, dpm.queryPermission(A, LOCATION));
        // After ten seconds the check asks again.
        later(10);
        f = async(() -> dpm.checkPermissionSync(LOCATION));
        click(d = nextDialog(d), deny_btn);
        assertEquals(PERMISSION_DENY, (int) f.get(5, SECONDS));
        // the package's removal drops the decision
        shadowOf(app.getPackageManager()).removePackage(A);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, A, UID);
        install(A, UID, false, "android.permission.ACCESS_FINE_LOCATION");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, A, UID);
        f = async(() -> dpm.checkPermissionSync(LOCATION));
        d = nextDialog(d);
        CheckBox remember = (CheckBox) d.findViewById(remember_cbx);
        View tips = d.findViewById(remember_tips);
        // The tips view follows the remember box, visible while it is checked and hidden when not;
        // the box is left checked before deny.
        onDialogThread(d, () -> remember.setChecked(true));
        assertEquals(View.VISIBLE, tips.getVisibility());
        onDialogThread(d, () -> remember.setChecked(false));
        assertEquals(View.GONE, tips.getVisibility());
        onDialogThread(d, () -> remember.setChecked(true));
        click(d, deny_btn);
        assertEquals(PERMISSION_DENY, (int) f.get(5, SECONDS));
        // With the box checked, the deny is stored, so after ten seconds the stored value is
        // PERMISSION_DENY and the check denies without a dialog.
        later(10);
        assertEquals(PERMISSION_DENY, dpm.queryPermission(A, LOCATION));
        assertEquals(PERMISSION_DENY, sync(() -> dpm.checkPermissionSync(LOCATION)));
    }

    @Test
    public void denyCountsDownAndDeniesByItselfAtTheEnd() throws Exception {
        assertEquals(PERMISSION_USER, dpm.checkCallPermission(call));
        Dialog d = nextDialog(null);
        // After 18 one-second steps the dialog still shows and the deny button reads Deny(2); one
        // more step closes it without starting the call.
        later(18);
        assertTrue(d.isShowing());
        assertEquals("Deny(2)", text(d, deny_btn));
        later(1);
        assertFalse(d.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The outcome is read from the grant column of the first insert made through the content
        // resolver.
        assertEquals(Integer.valueOf(0x13), shadowOf(app.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsInteger("grant")); // denied by timeout
    }
}
