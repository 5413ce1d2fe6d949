/*
 * Tests the process manager against Robolectric's activity manager shadow, which is fed made-up
 * running processes and services. It covers which apps are listed as cleanable and merged per
 * package, and how cleaning stops services, force-stops packages or kills background processes. It
 * also covers which packages are spared, the locked-app list and its file, memory sizes read from
 * /proc/meminfo, and orphaned processes found by uid. The procs and services lists build up across
 * run() calls and are handed whole to the shadow each time. Pids matter: LIVE is a real process
 * and the GONE range is not, and the manager is expected to treat them differently.
 */
package com.baidu.security.sysop;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.baidu.service.StartHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class YiProcessManagerTest {

    private static final String LOCKED = "/data/system/sysopt_lockedlist";
    /** A pid of a process that stays: this test's own. */
    private static final int LIVE = (int) ProcessHandle.current().pid();
    /** A pid of no process. */
    private static final int GONE = Integer.MAX_VALUE;

    private Application app;
    private ShadowActivityManager am;
    private YiProcessManager pm;
    private final List<RunningAppProcessInfo> procs = new ArrayList<RunningAppProcessInfo>();
    private final List<RunningServiceInfo> services = new ArrayList<RunningServiceInfo>();

    @Before
    public void setUp() throws Exception {
        new File(LOCKED).delete();
        new File(LOCKED + "_backup").delete();
        // Deleting the files does not reset the static list field in LockedAppsController, so it
        // is set to null by reflection; otherwise a list loaded in an earlier test could still be
        // held.
        Field f = Class.forName("com.baidu.security.bm.LockedAppsController")
                .getDeclaredField("mLockedAppList");
        f.setAccessible(true);
        f.set(null, null);
        app = StartHelper.start();
        am = shadowOf(app.getSystemService(ActivityManager.class));
        // pm here is the process manager, not the package manager.
        pm = YiProcessManager.getInstance(app);
    }

    private void install(String pkg, boolean system) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // The label is "L" plus the package name, which the cleanable test reads back as mLabel.
        pi.applicationInfo.nonLocalizedLabel = "L" + pkg;
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** A running process of its own package, installed, with the given services in it. */
    private void run(String pkg, int pid, int importance, boolean system, String... svcs) {
        install(pkg, system);
        // Each process is named after its package and lists only that package; its services share
        // its pid and process name, which ties them to it.
        RunningAppProcessInfo p = new RunningAppProcessInfo(pkg, pid, new String[] {pkg});
        p.importance = importance;
        procs.add(p);
        for (String s : svcs) {
            RunningServiceInfo si = new RunningServiceInfo();
            si.pid = pid;
            si.process = pkg;
            si.service = new ComponentName(pkg, s);
            services.add(si);
        }
        // The whole accumulated lists are set each time, so processes from earlier run() calls
        // stay visible.
        am.setProcesses(procs);
        am.setServices(services);
    }

    private Map<String, CleanableAppInfo> cleanable() {
        Map<String, CleanableAppInfo> m = new HashMap<String, CleanableAppInfo>();
        // Keyed by package, so a second entry for the same package would replace the first; the
        // merge test expects one entry per package.
        for (CleanableAppInfo a : pm.getCleanableApps()) {
            m.put(a.mPackageName, a);
        }
        return m;
    }

    private HashSet<String> stoppedServices() {
        HashSet<String> s = new HashSet<String>();
        // Drains the shadow's queue of stopped-service intents, so a later call returns only
        // services stopped since.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            s.add(i.getComponent().getClassName());
        }
        return s;
    }

    @Test
    public void cleanableAppsAreMergedPerPackageWithoutProtectedOnes() {
        // Pids just below Integer.MAX_VALUE are far above Linux's pid limit and belong to no
        // process; only com.example.a runs at LIVE.
        run("com.example.a", LIVE, IMPORTANCE_SERVICE, false, "S");
        run("com.example.sys", GONE - 1, IMPORTANCE_FOREGROUND, true, "S");
        run("com.example.sysbg", GONE - 2, IMPORTANCE_CACHED, true);
        run("com.baidu.security", GONE - 3, IMPORTANCE_CACHED, false);
        // A second process of com.example.a under another process name is expected to merge into
        // the same entry, giving two items.
        RunningAppProcessInfo remote = new RunningAppProcessInfo("com.example.a:remote", GONE,
                new String[] {"com.example.a"});
        remote.importance = IMPORTANCE_CACHED;
        procs.add(remote);
        am.setProcesses(procs);

        Map<String, CleanableAppInfo> apps = cleanable();

        // The system package in the foreground with a service is listed, but the cached system
        // package with no service is not. The package whose name prefixes this test's package is
        // also left out, and its protection type is expected to be system dependence.
        assertEquals(new HashSet<String>(List.of("com.example.a", "com.example.sys")), apps.keySet());
        CleanableAppInfo a = apps.get("com.example.a");
        assertEquals("Lcom.example.a", a.mLabel);
        assertEquals(2, a.items.size());
        assertTrue(a.mSize > 0);
        // Only a's main process is a real one, and the total is expected to equal a's size alone
        // even though sys is listed too.
        assertEquals(a.mSize, pm.getCleanableSize());
        assertEquals(YiProcessManager.PROTECT_TYPE_SYSTEM_DEPENDENCE,
                pm.getProtectionType("com.baidu.security"));
        assertEquals(YiProcessManager.PROTECT_TYPE_NO_PROTECTION, pm.getProtectionType("com.example.a"));
        // A null name gives no protection rather than an error.
        assertEquals(YiProcessManager.PROTECT_TYPE_NO_PROTECTION, pm.getProtectionType(null));
    }

    @Test
    public void cleanAllStopsAndKillsButLeavesLockedAndInputMethodApps() {
        run("com.example.fg", GONE, IMPORTANCE_FOREGROUND, false, "Fg");
        run("com.example.bg", GONE - 1, IMPORTANCE_CACHED, false);
        run("com.example.locked", GONE - 2, IMPORTANCE_FOREGROUND, false, "Locked");
        run("com.example.ime", GONE - 3, IMPORTANCE_FOREGROUND, false, "Ime");
        // Making com.example.ime the default input method, given in package/.class form, spares it
        // from cleaning.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.ime/.Ime");
        pm.lockApp("com.example.locked");
        StartHelper.idle();

        // The locked app is still listed with mIsLocked set, but cleanAll leaves it out.
        assertTrue(cleanable().get("com.example.locked").mIsLocked);
        HashSet<String> cleaned = new HashSet<String>();
        for (CleanableAppInfo c : pm.cleanAll()) {
            cleaned.add(c.mPackageName);
        }

        assertEquals(new HashSet<String>(List.of("com.example.fg", "com.example.bg")), cleaned);
        // Only the foreground app's service is stopped; the locked and input method apps keep
        // theirs. The foreground app is force-stopped, while the cached app without services has
        // its background processes killed.
        assertEquals(new HashSet<String>(List.of("Fg")), stoppedServices());
        assertTrue(am.isPackageForceStopped("com.example.fg"));
        assertEquals("com.example.bg", am.getBackgroundPackage());
        assertFalse(am.isPackageForceStopped("com.example.locked"));
        assertFalse(am.isPackageForceStopped("com.example.ime"));
    }

    @Test
    public void serviceProcessIsForceStoppedOnlyWhileItStays() {
        // Both are service processes. The one at a pid of no process only has its background
        // processes killed, while the one at LIVE is force-stopped. cleanApp takes either a name
        // or a cleanable info, and returns false for a package with no process listed.
        run("com.example.gone", GONE, IMPORTANCE_SERVICE, false, "S");
        run("com.example.stays", LIVE, IMPORTANCE_SERVICE, false, "S");

        assertTrue(pm.cleanApp("com.example.gone"));
        assertEquals("com.example.gone", am.getBackgroundPackage());
        assertFalse(am.isPackageForceStopped("com.example.gone"));
        assertTrue(pm.cleanApp(cleanable().get("com.example.stays")));
        assertTrue(am.isPackageForceStopped("com.example.stays"));
        assertFalse(pm.cleanApp("com.example.none"));
    }

    @Test
    public void criticalCleanStopsOnlyCriticalWhiteListApps() {
        // cleanAll leaves both packages untouched. cleanCriticalAll then stops only the first
        // package's service and kills its background processes, leaving the second alone.
        run("com.baidu.bsf.service", GONE, IMPORTANCE_SERVICE, false, "Critical");
        run("com.baidu.bsf.system", GONE - 1, IMPORTANCE_SERVICE, false, "White");

        pm.cleanAll();
        assertTrue(stoppedServices().isEmpty());
        assertNull(am.getBackgroundPackage());
        pm.cleanCriticalAll();

        assertEquals(new HashSet<String>(List.of("Critical")), stoppedServices());
        assertEquals("com.baidu.bsf.service", am.getBackgroundPackage());
    }

    @Test
    public void whiteListBackgroundAppsAreKilledButNotListed() {
        // A cached package from the same white list has its background processes killed, yet
        // cleanAll returns an empty list.
        run("com.baidu.bsf.system", GONE, IMPORTANCE_CACHED, false);

        assertTrue(pm.cleanAll().isEmpty());
        assertEquals("com.baidu.bsf.system", am.getBackgroundPackage());
    }

    @Test
    public void protectedAndTrustedAppsAreNotStopped() {
        // These packages need not be installed or running. Stopping and force-stopping are refused
        // for the package prefixing this test's package and for the dialpad package, while the
        // other calls go through.
        pm.stopService(new ComponentName("com.baidu.security", "Protected"));
        pm.forceStopPackage("com.baidu.security");
        pm.forceStopPackage("com.baidu.dialpad");
        pm.stopService(new ComponentName("com.example.a", "S"));
        pm.forceStopPackage("com.example.a");
        pm.stopBackgroundAppProcess("com.example.b");

        assertEquals(new HashSet<String>(List.of("S")), stoppedServices());
        assertFalse(am.isPackageForceStopped("com.baidu.security"));
        assertFalse(am.isPackageForceStopped("com.baidu.dialpad"));
        assertTrue(am.isPackageForceStopped("com.example.a"));
        assertEquals("com.example.b", am.getBackgroundPackage());
    }

    @Test
    public void lockedAppsAreKeptByTheBroadcastManagerService() throws Exception {
        // Locking and unlocking change the list kept by the broadcast manager service; after idle,
        // the list file holds exactly com.example.b.
        pm.lockApps(new String[] {"com.example.a", "com.example.b"});
        pm.unlockApp("com.example.a");
        StartHelper.idle();

        assertArrayEquals(new String[] {"com.example.b"}, pm.getLockedApps());
        assertTrue(pm.appIsLocked("com.example.b"));
        assertFalse(pm.appIsLocked("com.example.a"));
        assertEquals("com.example.b", new String(Files.readAllBytes(Paths.get(LOCKED))));
        pm.unlockApps(new String[] {"com.example.b"});
        // unlockApps empties the list before c is locked, leaving only c.
        pm.lockApp("com.example.c");
        StartHelper.idle();
        assertArrayEquals(new String[] {"com.example.c"}, pm.getLockedApps());
    }

    @Test
    public void memorySizesComeFromProcMeminfo() throws Exception {
        // The first /proc/meminfo line is MemTotal in kB, and stripping all non-digits leaves its
        // number. For example, "MemTotal:  16318592 kB" gives 16318592, so the expected total is
        // that times 1024 bytes.
        long totalKb = Long.parseLong(Files.readAllLines(Paths.get("/proc/meminfo")).get(0)
                .replaceAll("[^0-9]", ""));

        assertEquals(totalKb * 1024, pm.getMemTotalSize());
        assertTrue(pm.getMemFreeSize() > 0 && pm.getMemFreeSize() < pm.getMemTotalSize());
    }

    @Test
    public void orphanedProcessesOfInitAreAttachedToTheirAppsAndCleaned() throws Exception {
        // An app process left behind by its parent, adopted by init, under the first app uid.
        Process sh = new ProcessBuilder("setpriv", "--reuid=10000", "--regid=10000",
                "--clear-groups", "sh", "-c", "sleep 60 >/dev/null 2>&1 & echo $!").start();
        // setpriv starts sh as uid and gid 10000 with no extra groups, which needs the rights to
        // switch uid. sh starts sleep in the background, prints its pid and exits, leaving the
        // sleep without its parent; the one line read is that pid.
        int orphan = Integer.parseInt(
                new BufferedReader(new InputStreamReader(sh.getInputStream())).readLine().trim());
        sh.waitFor();
        try {
            install("com.example.orphan", false);
            // Uid 10000 is mapped to the package so the orphan can be tied to it.
            shadowOf(app.getPackageManager()).setPackagesForUid(10000, "com.example.orphan");

            // Given an empty list, the manager is expected to return one entry for that package
            // that carries the orphan's pid.
            ArrayList<CleanableAppInfo> apps = pm.getOrphanedCleanableInfo(
                    new ArrayList<CleanableAppInfo>());

            assertEquals(1, apps.size());
            assertEquals("com.example.orphan", apps.get(0).mPackageName);
            assertEquals("Lcom.example.orphan", apps.get(0).mLabel);
            assertTrue(apps.get(0).mOrphanedProcessIds.contains(orphan));

            assertTrue(pm.cleanApp(apps.get(0)));
            // Polls up to 50 times at 100 ms, about five seconds, for the kill to take effect.
            for (int i = 0; i < 50 && !ended(orphan); i++) {
                Thread.sleep(100);
            }
            assertTrue(ended(orphan));
        } finally {
            // Kills the sleep if it outlived the test, so it does not linger for its full minute.
            ProcessHandle.of(orphan).ifPresent(ProcessHandle::destroyForcibly);
        }
    }

    /** Gone, or dead and left for its parent to reap (state Z). */
    private static boolean ended(int pid) {
        // /proc/<pid>/stat reads "pid (name) state ...", so the state sits two characters after
        // the last ')'. lastIndexOf is used because the name may itself hold ')'. A missing file
        // throws and counts as ended.
        try {
            String stat = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/stat")));
            return stat.charAt(stat.lastIndexOf(')') + 2) == 'Z';
        } catch (IOException e) {
            return true;
        }
    }
}
