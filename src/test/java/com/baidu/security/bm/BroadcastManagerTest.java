/*
 * Tests, under Robolectric, how the broadcast manager picks auto-launch apps from the declared
 * receivers of installed packages. It checks how their enabled state follows two settings lists
 * and a persisted black list file, how its receiver filter drops receivers of packages not allowed
 * to launch, and how locked and cleaned app lists are kept. Packages are real APKs built by aapt
 * and then parsed, so the receivers the manager sees come from genuine intent filters. Each test
 * starts from deleted list files and empty settings. start() is called again mid-test so the
 * manager comes back knowing only what it persisted.
 */
package com.baidu.security.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.ServiceManager;
import android.provider.Settings;

import com.baidu.security.autolaunch.AutoLaunchAppManager;
import com.baidu.service.StartHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastManagerTest {
    private static final String BOOT = Intent.ACTION_BOOT_COMPLETED;
    private static final String SYS_BLACK = "sys_black_app_list_key";
    private static final String THIRD_WHITE = "third_white_app_list_key";
    /**
     * The list files sit at fixed device paths, so one test's writes would reach the next unless
     * setUp removes them.
     */
    private static final File BLACK = new File("/data/system/bcblist");
    private static final File LOCKED = new File("/data/system/sysopt_lockedlist");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PackageManager pm;
    private BroadcastManager bm;
    private IBroadcastManagerService svc;

    @Before
    public void setUp() {
        // Deletes each list file and its "_backup" twin; since start() reads these files, leaving
        // either behind would carry one test's lists into the next.
        for (File f : new File[] {BLACK, LOCKED}) {
            f.delete();
            new File(f + "_backup").delete();
        }
        put(SYS_BLACK, "");
        put(THIRD_WHITE, "");
        // start() runs after both settings are cleared, so the manager comes up with empty lists.
        start();
    }

    private void start() {
        // Re-fetches all three handles; tests call this a second time to make the manager reload,
        // after which it knows only what it read back from its files.
        pm = StartHelper.start().getPackageManager();
        bm = BroadcastManager.getInstance();
        svc = IBroadcastManagerService.Stub.asInterface(
                ServiceManager.getService("BroadcastManagerService"));
    }

    private static void put(String key, String value) {
        // Idles after writing so that whatever the change triggers has run before the next
        // assertion reads the manager.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), key, value);
        StartHelper.idle();
    }

    /** Builds an APK with one receiver per action (aapt) and installs it as the package manager does. */
    private void install(String pkg, int flags, String... actions) throws Exception {
        // Builds a manifest with one receiver per action, named .R0, .R1 and so on by position,
        // which is why a test can address a.boot's first receiver as a.boot.R0. An action string
        // such as "android.intent.action.PACKAGE_ADDED package" yields a filter with that action
        // plus a data scheme of package.
        StringBuilder m = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\"><application>");
        for (int i = 0; i < actions.length; i++) {
            String[] a = actions[i].split(" "); // an action, then the scheme of its data if any
            m.append("<receiver android:name=\".R" + i + "\"><intent-filter><action android:name=\""
                    + a[0] + "\"/>" + (a.length > 1 ? "<data android:scheme=\"" + a[1] + "\"/>" : "")
                    + "</intent-filter></receiver>");
        }
        File dir = tmp.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        File apk = new File(dir, pkg + ".apk");
        Files.write(manifest.toPath(), m.append("</application></manifest>").toString().getBytes());
        // Runs aapt against the framework resources named by the framework.res system property,
        // and fails the test unless it exits with 0.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                System.getProperty("framework.res"), "-F", apk.getPath()).inheritIO().start().waitFor());
        PackageParser.Package p = new PackageParser().parsePackage(apk, 0);
        // sourceDir points at the built file, and the flags are OR-ed in so that FLAG_SYSTEM or
        // FLAG_PERSISTENT is added on top of what the parser set.
        p.applicationInfo.sourceDir = apk.getPath();
        p.applicationInfo.flags |= flags;
        shadowOf(pm).addPackageInternal(p);
    }

    /**
     * Linear search by package name that returns null when absent, so check() on a missing package
     * fails with a NullPointerException rather than an assertion message.
     */
    private static AutoLaunchAppInfo find(AutoLaunchAppInfo[] apps, String pkg) {
        for (AutoLaunchAppInfo app : apps) {
            if (app.packageName.equals(pkg)) {
                return app;
            }
        }
        return null;
    }

    private static void check(AutoLaunchAppInfo app, int launchFlags, boolean enabled, int appState) {
        assertEquals(launchFlags, app.launchFlags);
        assertEquals(enabled, app.enabled);
        assertEquals(appState, app.appState);
        // launchers must be non-null for every listed app, whatever its flags.
        assertNotNull(app.launchers);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** The activity manager's hook on the declared receivers of a broadcast; returns the packages kept. */
    private List<String> filter(int expected, Intent intent) {
        // Queries by action alone, so every package's receiver is in the list whatever package or
        // data the intent carries. The copy is needed because filterBroadcastReceiver removes
        // entries from the list it is given. In every call here the expected count equals the
        // receivers dropped: 1 where one of two packages is kept, 0 where both stay.
        List<ResolveInfo> receivers = new ArrayList<>(pm.queryBroadcastReceivers(new Intent(intent.getAction()), 0));
        assertEquals(expected, BroadcastManagerService.filterBroadcastReceiver(receivers, null, intent, new ArrayList<>()));
        List<String> kept = new ArrayList<>();
        for (ResolveInfo ri : receivers) {
            kept.add(ri.activityInfo.packageName);
        }
        return kept;
    }

    /**
     * Six packages are installed but only three are listed. Left out are the one with only a
     * custom action, the one with FLAG_PERSISTENT, and the one whose name is the prefix of this
     * test's own package. Expected flags are 1 for the boot receiver alone, 2 for the connectivity
     * receiver, and 3 for the system package holding both boot and user-present receivers. The
     * white list is semicolon separated and may hold unknown names such as x.
     */
    @Test
    public void currentAutoLaunchApps() throws Exception {
        install("a.boot", 0, BOOT);
        install("a.net", 0, ConnectivityManager.CONNECTIVITY_ACTION);
        install("a.sys", ApplicationInfo.FLAG_SYSTEM, BOOT, Intent.ACTION_USER_PRESENT);
        install("a.persistent", ApplicationInfo.FLAG_PERSISTENT, BOOT);
        install("com.baidu.security", 0, BOOT);
        install("a.other", 0, "a.other.ACTION");
        put(THIRD_WHITE, "x;a.net");
        AutoLaunchAppInfo[] apps = bm.getCurrentAutoLaunchApps();
        assertEquals(3, apps.length);
        // a.boot is third-party and not white-listed, so it is listed but disabled, while a.net
        // (white-listed) and a.sys (system) are enabled.
        check(find(apps, "a.boot"), 1, false, 0);
        check(find(apps, "a.net"), 2, true, 0);
        check(find(apps, "a.sys"), 3, true, 0);
        // Black-listing the system package and dropping a.net from the white list disables both on
        // the next read.
        put(SYS_BLACK, "a.sys");
        put(THIRD_WHITE, "x");
        apps = bm.getCurrentAutoLaunchApps();
        assertFalse(find(apps, "a.sys").enabled);
        assertFalse(find(apps, "a.net").enabled);
    }

    @Test
    public void autoLaunchAppInfo() throws Exception {
        install("a.boot", 0, BOOT);
        install("a.other", 0, "a.other.ACTION");
        // null comes back both for a package with no listed action and for one that is not
        // installed.
        check(bm.getAutoLaunchAppInfo("a.boot"), 1, false, 0);
        assertNull(bm.getAutoLaunchAppInfo("a.other"));
        assertNull(bm.getAutoLaunchAppInfo("no.such"));
    }

    @Test
    public void updateAutoLaunchAppInfo() throws Exception {
        install("a.boot", 0, BOOT);
        put(THIRD_WHITE, "a.boot");
        ComponentName r0 = new ComponentName("a.boot", "a.boot.R0");
        // The receiver is disabled and the package stopped first, and the item is expected
        // disabled with appState 1 even though the package is white-listed.
        pm.setComponentEnabledSetting(r0, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        AutoLaunchAppManager.getInstance().setPackageStoppedState("a.boot", true);
        AutoLaunchAppInfo item = bm.getAutoLaunchAppInfo("a.boot");
        check(item, 1, false, 1);
        StartHelper.idle();
        assertFalse(bm.autolaunchSettingEnabled("a.boot"));
        item.enabled = true;
        // Enabling through the update turns the receiver back on, clears the stopped state and
        // writes "a.boot|3" to the black list file.
        bm.updateAutoLaunchAppInfo(item);
        StartHelper.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(r0));
        assertFalse(pm.isPackageStopped("a.boot"));
        assertEquals("a.boot|3", read(BLACK));
        // With the white list cleared and the manager restarted, the setting still reads enabled,
        // so it was reloaded from the file.
        put(THIRD_WHITE, "");
        start();
        assertTrue(bm.autolaunchSettingEnabled("a.boot"));
        item.enabled = false;
        // The array overload disables it again and rewrites the entry as "a.boot|1".
        bm.updateAutoLaunchAppInfo(new AutoLaunchAppInfo[] {item});
        StartHelper.idle();
        assertFalse(bm.autolaunchSettingEnabled("a.boot"));
        assertEquals("a.boot|1", read(BLACK));
    }

    @Test
    public void blackListFileReadAtStart() throws Exception {
        // The main file and its backup disagree. After start, a.one is enabled, a.two (a
        // CRLF-separated entry with no bar) is not, and the main file no longer exists.
        Files.write(BLACK.toPath(), "a.one|0".getBytes());
        Files.write(new File(BLACK + "_backup").toPath(), "a.one|2\r\na.two".getBytes());
        start();
        assertTrue(bm.autolaunchSettingEnabled("a.one"));
        assertFalse(bm.autolaunchSettingEnabled("a.two"));
        assertFalse(BLACK.exists());
    }

    @Test
    public void filterBroadcastReceiver() throws Exception {
        // Both packages have a boot receiver but only a.net is white-listed, so a plain boot
        // broadcast drops a.boot's receiver.
        install("a.boot", 0, BOOT);
        install("a.net", 0, BOOT);
        put(THIRD_WHITE, "a.net");
        assertEquals(Arrays.asList("a.net"), filter(1, new Intent(BOOT)));
        // When the broadcast is aimed at a.boot by setPackage, nothing is dropped; both receivers
        // remain because filter() queries by action only.
        assertEquals(2, filter(0, new Intent(BOOT).setPackage("a.boot")).size());
        AutoLaunchAppInfo item = bm.getAutoLaunchAppInfo("a.boot");
        item.enabled = true;
        // Once a.boot is enabled through the update, a plain broadcast drops nothing.
        bm.updateAutoLaunchAppInfo(item);
        StartHelper.idle();
        assertEquals(2, filter(0, new Intent(BOOT)).size());
    }

    @Test
    public void cleanedAppsAreSilent() throws Exception {
        install("a.net", 0, BOOT);
        install("com.baidu.dialpad", 0, BOOT);
        put(THIRD_WHITE, "a.net;com.baidu.dialpad");
        assertEquals(2, filter(0, new Intent(BOOT)).size());
        // Both overloads record the same package. Once a.net is recorded as cleaned its boot
        // receiver is dropped, while the package isTrustedApp reports true keeps its receiver
        // despite being recorded.
        bm.recordCleanedApp("com.baidu.dialpad");
        bm.recordCleanedApps(new String[] {"a.net", "com.baidu.dialpad"});
        StartHelper.idle();
        assertEquals(Arrays.asList("com.baidu.dialpad"), filter(1, new Intent(BOOT)));
        assertTrue(bm.isTrustedApp("com.baidu.dialpad"));
        assertFalse(bm.isTrustedApp("a.net"));
    }

    @Test
    public void lockedApps() throws Exception {
        // These calls go through the binder interface, and the results are checked only after
        // idle; once p1 and p3 are removed, the file holds exactly "p2".
        svc.addLockedApp("p1");
        svc.addLockedApps(new String[] {"p2", "p3"});
        StartHelper.idle();
        assertEquals(3, svc.getLockedApps().length);
        svc.removeLockedApp("p1");
        svc.removeLockedApps(new String[] {"p3"});
        StartHelper.idle();
        assertEquals("p2", read(LOCKED));
        // After the restart, the list is read back from that file.
        start();
        assertEquals(Arrays.asList("p2"), Arrays.asList(svc.getLockedApps()));
        assertTrue(svc.appIsLocked("p2"));
        assertFalse(svc.appIsLocked("p1"));
    }

    @Test
    public void appWithoutThePermissionChangesNoList() throws Exception {
        // Without FORCE_STOP_PACKAGES, each changing call throws SecurityException, and after idle
        // nothing was kept in memory or written to disk.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.FORCE_STOP_PACKAGES);
        assertThrows(SecurityException.class, () -> svc.addLockedApp("p1"));
        assertThrows(SecurityException.class, () -> svc.addCleanedApps(new String[] {"a.net"}));
        assertThrows(SecurityException.class, () -> svc.updateBlackListItem(new AutoLaunchAppInfo("a.boot", 0, 0)));
        StartHelper.idle();
        assertEquals(0, svc.getLockedApps().length);
        assertFalse(LOCKED.exists() || BLACK.exists());
    }

    @Test
    public void isPackageStopped() throws Exception {
        install("a.boot", 0, BOOT);
        install("a.run", 0, BOOT);
        // isPackageStopped reports the stopped state set through the auto-launch manager, and an
        // unknown package gives false rather than an error.
        AutoLaunchAppManager.getInstance().setPackageStoppedState("a.boot", true);
        assertTrue(bm.isPackageStopped("a.boot"));
        assertFalse(bm.isPackageStopped("a.run"));
        assertFalse(bm.isPackageStopped("no.such"));
    }

    @Test
    public void appsAreListedForEachConcernActionAsItsBroadcastIsSent() throws Exception {
        // Each action gets its own package a.r0, a.r1 and so on, and the action is passed as the
        // assertion message so a failure names the action that was not listed.
        String[] actions = YiProtectedBroadcasts.MAIN_CONCERN_ACTINS;
        for (int i = 0; i < actions.length; i++) {
            // package broadcasts carry a package: uri, media ones a file: uri
            String data = actions[i].contains(".PACKAGE_") ? " package"
                    : actions[i].contains(".MEDIA_") ? " file" : "";
            install("a.r" + i, 0, actions[i] + data);
            assertNotNull(actions[i], bm.getAutoLaunchAppInfo("a.r" + i));
        }
    }
}
