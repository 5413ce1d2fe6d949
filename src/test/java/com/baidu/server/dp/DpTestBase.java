/*
 * Shared base for the dynamic permission tests. Before each test it clears the persisted
 * permission files, installs a system package and app A, starts the service, and makes A look like
 * the caller by faking its running process and the binder and process ids. Helpers let tests send
 * package broadcasts, pick out UBC broadcasts by metric id, and wait for the next permission
 * dialog. Others step the clock and touch dialog views on the dialog's own thread.
 */
package com.baidu.server.dp;

import static com.baidu.server.dp.DynamicPermissionManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Process;
import android.widget.TextView;

import com.baidu.service.StartHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

/** Shared setup: app A (uid 10050, pid 4242) running and holding mapped permissions, then the start. */
abstract class DpTestBase {
    static final String A = "com.ex.a", SYS = "com.ex.sys";
    static final int UID = 10050, PID = 4242;
    Application app;
    DynamicPermissionManager dpm;

    @Before
    public void startService() {
        File dir = new File("/data/system");
        dir.mkdirs();
        // These files hold permission state between starts; deleting them means each test begins
        // with no stored decisions.
        for (String f : new String[] {"dynamic_perms", "dynamic_perms.bak", "dynamic_pi"}) {
            new File(dir, f).delete();
        }
        install(SYS, 1000, true);
        // A requests five permissions, each marked granted, and both packages are in place before
        // the start.
        install(A, UID, false, CALL_PHONE, SEND_SMS, "android.permission.READ_SMS",
                "android.permission.READ_CALL_LOG", "android.permission.ACCESS_FINE_LOCATION");
        app = StartHelper.start();
        dpm = DynamicPermissionManager.getInstance();
        ActivityManager.RunningAppProcessInfo rp =
                new ActivityManager.RunningAppProcessInfo(A, PID, new String[] {A});
        // A process of A at PID lets the manager turn the calling pid into a package; the check
        // tests show a caller at another pid is denied.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(rp));
        // The calling uid and pid are set on both the binder and the process, since different
        // checks read one or the other.
        caller(UID);
        ShadowBinder.setCallingPid(PID);
        ShadowProcess.setUid(UID);
        ShadowProcess.setPid(PID);
    }

    PackageInfo install(String pkg, int uid, boolean system, String... perms) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // Each package gets a signature made from its own name, so no two packages share one.
        pi.signatures = new Signature[] {new Signature(pkg.getBytes())};
        pi.requestedPermissions = perms;
        pi.requestedPermissionsFlags = new int[perms.length];
        Arrays.fill(pi.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pi.applicationInfo.nonLocalizedLabel = "Label of " + pkg;
        // Uses RuntimeEnvironment's application because install runs in startService before app is
        // assigned.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(pi);
        return pi;
    }

    static void caller(int uid) {
        // Tests switch to uid 1000 before changing stored permissions, then back to UID.
        ShadowBinder.setCallingUid(uid);
    }

    void packageBroadcast(String action, String pkg, int uid) {
        // Idles so registered receivers have handled the broadcast before the test goes on.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, uid));
        StartHelper.idle();
    }

    /** The UBC broadcasts sent so far with the given metric id. */
    List<Intent> ubc(long metricId) {
        List<Intent> ret = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // An intent without a METRICID extra reads as 0, so it matches only metric id 0.
            if ("yi.intent.action.UBC_SUBMITDATA".equals(i.getAction())
                    && i.getLongExtra("METRICID", 0) == metricId) {
                ret.add(i);
            }
        }
        return ret;
    }

    /** Waits for a dialog other than the one given to show, running the service's loopers. */
    static Dialog nextDialog(Dialog previous) throws InterruptedException {
        // Up to 500 rounds of idling and sleeping 10 ms, about five seconds. The latest dialog
        // stays the previous one until a new one shows, hence the identity and showing checks.
        for (int i = 0; i < 500; i++) {
            StartHelper.idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != previous && d.isShowing()) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    /** Lets the given seconds pass, second by second, running what falls due. */
    static void later(int seconds) {
        // A task that reposts itself one second ahead runs only once per idle, so stepping one
        // second at a time with an idle after each lets every repost fall due in turn.
        for (int i = 0; i < seconds; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            StartHelper.idle();
        }
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Runs r on the thread that shows the dialog, as a touch would. */
    static void onDialogThread(Dialog d, Runnable r) {
        // post runs the task on the thread owning the view's handler, and the idle then runs it.
        d.getWindow().getDecorView().post(r);
        StartHelper.idle();
    }

    static void click(Dialog d, int id) {
        onDialogThread(d, () -> d.findViewById(id).performClick());
    }
}
