/*
 * Finds app processes that can be cleaned, merges them per package, and stops or kills them while
 * sparing protected, locked and preserved packages. getCleanableApps rebuilds a YiRunningState
 * snapshot, marks locked entries from a binder service's list, drops protected packages, attaches
 * orphaned processes, and caches the result. It also refreshes the preserved list with the default
 * input method's package. The cleaning entry points pass that result through cleanApp and
 * cleanMergedItem, which move from stopping services to killing background processes and finally
 * to force-stopping the package.
 */
package com.baidu.security.sysop;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.util.MemInfoReader;
import com.baidu.security.bm.BroadcastManager;
import com.baidu.security.bm.IBroadcastManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 ** 进程管理类
 **
 */
public class YiProcessManager {
    
    /**
     * Name used to look up the lock-list binder service in ServiceManager, and the prefix of each
     * "not started" log line.
     */
    private static final String SERVICE_TAG = "BroadcastManagerService";
    private static final String TAG = "YiProcessManager";
    private static final boolean SHOW_LOG = false;
    private final Context mContext;
    private final Context mApplicationContext;
    private static YiProcessManager mInstance = null;
    /**
     * Filled from YiSettings.APP_WHITE_LIST; getProtectionType reports these packages as system
     * dependence, so procsToApps leaves them out of the cleanable list.
     */
    private final HashSet<String> mProtectedApps;
    /**
     * Filled from YiSettings.APP_CRITICAL_LIST; only tryToCleanWhiteListAppCritical reads it, to
     * choose which white-list items to stop.
     */
    private final HashSet<String> mCriticalApps;
    /**
     * Rebuilt by updatePreservedAppsList after each scan and guarded by its own monitor; callers
     * copy it under that lock before cleaning, and cleanApp skips any package it holds.
     */
    private final ArrayList<String> mPreservedApps;
    /**
     * Result of the last getCleanableApps call, guarded by its own monitor; cleanApp(String)
     * searches it first and getCleanableSize sums sizes from it.
     */
    private final ArrayList<CleanableAppInfo> mRecentCleanableApps;

    private final PackageManager mPm;
    private final ActivityManager mAm;
    /**
     * Stays null if every lookup in the constructor failed; the lock methods then only log and
     * return their defaults.
     */
    private IBroadcastManagerService mService = null;
    /**
     * Reset and update run under this object's monitor in getCleanableApps, so two scans do not
     * rebuild it at the same time.
     */
    private final YiRunningState mYiRunningState;

    /**
     * 服务保护类型：不被保护
     */
    public final static int PROTECT_TYPE_NO_PROTECTION = 0;

    /**
     * 服务保护类型：受系统保护
     */
    public final static int PROTECT_TYPE_SYSTEM_DEPENDENCE = 1;

    /**
     * 服务保护类型：被用户保护
     */
    public final static int PROTECT_TYPE_USER_KEEP = 2;

    /**
     * 运行中的服务最大数
     */
    static final int MAX_SERVICES = 150;

    /**
     * kill background process max retry times
     */
    static final int KILL_BACKGROUND_MAX_RETRY_TIMES = 5;

    /**
     * kill background process retry time period, ms
     */
    static final int KILL_BACKGROUND_RETRY_PERIOD = 100;

    private boolean newProcessStatus;
    /**
     * Created and read once in the constructor and read again by each getMemFreeSize call, so
     * getMemTotalSize reports the most recent read.
     */
    MemInfoReader mMemInfoReader;
    /**
     * Copied once from ActivityManager.MemoryInfo.secondaryServerThreshold at construction and
     * never refreshed.
     */
    long mSecondaryServerMem;

    /**
     * get instance of YiProcessManager class
     * 
     * @param context
     * @return instance of YiProcessManager class
     */
    public static YiProcessManager getInstance(Context context) {
        // Lazily creates the single instance from the first caller's context; contexts passed by
        // later callers are ignored.
        if (mInstance == null)
            mInstance = new YiProcessManager(context);
        return mInstance;
    }

    /**
     * stop the given service
     * 
     * @param cmpName
     */
    public void stopService(ComponentName cmpName) {
        if (cmpName == null)
            return;
        // Services of packages with system-dependence or user-keep protection keep running; this
        // path does not check locked or trusted status.
        int ptype = getProtectionType(cmpName.getPackageName());
        if (ptype != PROTECT_TYPE_SYSTEM_DEPENDENCE
                && ptype != PROTECT_TYPE_USER_KEEP)
            mContext.stopService(new Intent().setComponent(cmpName));
    }

    /**
     * stop all services of the given app
     * 
     * @param pkgName
     */
    public void stopAppServices(String pkgName) {
        if (pkgName == null)
            return;
    }

    /**
     * stop background processes of the given app
     * 
     * @param pkgName
     */
    public void stopBackgroundAppProcess(String pkgName) {
        if (pkgName == null)
            return;
        int ptype = getProtectionType(pkgName);
        // The background kill runs whatever the protection type; protection decides only whether
        // the package is recorded as cleaned.
        mAm.killBackgroundProcesses(pkgName);
        if (ptype != PROTECT_TYPE_SYSTEM_DEPENDENCE
                && ptype != PROTECT_TYPE_USER_KEEP)
            BroadcastManager.getInstance().recordCleanedApp(pkgName);
    }

    /**
     * force stop the given app
     * 
     * @param pkgName
     */
    public void forceStopPackage(String pkgName) {
        if (pkgName == null)
            return;
        int ptype = getProtectionType(pkgName);
        // Force-stops and records the package only when it is unprotected and BroadcastManager
        // does not report it as trusted; otherwise nothing happens.
        if (ptype != PROTECT_TYPE_SYSTEM_DEPENDENCE
                && ptype != PROTECT_TYPE_USER_KEEP
                && !BroadcastManager.getInstance().isTrustedApp(pkgName)) {
            mAm.forceStopPackage(pkgName);
            BroadcastManager.getInstance().recordCleanedApp(pkgName);
        }

    }

    /**
     * get list of cleanable apps
     * 
     * @return list of cleanable apps
     */
    public ArrayList<CleanableAppInfo> getCleanableApps() {

        // Rebuilds the snapshot, using the application context when one exists and the stored
        // context otherwise.
        synchronized (mYiRunningState) {
            mYiRunningState.reset();
            if (mApplicationContext != null)
                mYiRunningState.update(mApplicationContext, mAm);
            else
                mYiRunningState.update(mContext, mAm);
        }

        // Two lists come from the snapshot, entries with services and background entries; either
        // may be null, which the zero lengths below handle.
        ArrayList<YiRunningState.MergedItem> procsWithServices = mYiRunningState
                .getCurrentFilteredMergedItems();
        ArrayList<YiRunningState.MergedItem> backgroundProcs = mYiRunningState
                .getCurrentFilteredBackgroundItems();

        int pwsLen = (procsWithServices == null ? 0 : procsWithServices.size());
        int bgpLen = (backgroundProcs == null ? 0 : backgroundProcs.size());

        // A missing lock service gives null, which becomes an empty set, so no entry is marked
        // locked.
        String[] lockedAppsArray = getLockedApps();
        if (lockedAppsArray == null)
            lockedAppsArray = new String[0];
        HashSet<String> lockedApps = new HashSet<String>(lockedAppsArray.length);
        for (String app : lockedAppsArray)
            lockedApps.add(app);

        ArrayList<YiRunningState.MergedItem> appProcItems = new ArrayList<YiRunningState.MergedItem>(pwsLen
                + bgpLen);

        if (pwsLen > 0) {
            // Entries with services are kept even for system apps; only their lock flag is set
            // here.
            for (YiRunningState.MergedItem item : procsWithServices) {
                if (lockedApps.contains(item.mPackageInfo.packageName)) {
                    item.mIsLocked = true;
                }
                appProcItems.add(item);
            }
        }

        if (bgpLen > 0) {
            for (YiRunningState.MergedItem item : backgroundProcs) {
                // Background entries of system apps are skipped and never reach the merged list.
                if (item.mPackageInfo != null
                        && (item.mPackageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    continue;
                // Entries missing a label get one resolved through the package manager before they
                // are merged.
                if (item.mLabel == null || item.mProcess.mLabel == null) {
                    item.mProcess.ensureLabel(mPm);
                    item.update(mContext, true);
                }
                if (item.mPackageInfo != null
                        && item.mPackageInfo.packageName != null
                        && lockedApps.contains(item.mPackageInfo.packageName)) {
                    item.mIsLocked = true;
                }
                appProcItems.add(item);
            }
        }

        // Merging by package also removes protected packages.
        ArrayList<CleanableAppInfo> retVal = procsToApps(appProcItems);

        // Works in place on retVal: orphaned app processes are attached to matching apps or added
        // as new entries.
        getOrphanedCleanableInfo(retVal);

        // The cache is replaced as a whole under its lock, so readers see either the old result or
        // the new one.
        synchronized (mRecentCleanableApps) {
            mRecentCleanableApps.clear();
            if (retVal != null)
                for (CleanableAppInfo app : retVal) {
                    mRecentCleanableApps.add(app);
                }
        }

        // The preserved list is refreshed last, so cleanAll and the cleanApp methods copy a
        // current list right after this call.
        updatePreservedAppsList();

        return retVal;
    }


    /**
     * Merges entries into one CleanableAppInfo per package name. Protection is checked only when a
     * package is not yet in the map. A protected package never gets an entry, so each of its
     * entries meets the same check and is dropped. Example: entries for p, q and p, with p
     * unprotected, yield two apps; p holds two items and the sum of their positive sizes. The
     * result follows HashMap iteration order, not input order, and an empty or null input gives an
     * empty list.
     */
    private ArrayList<CleanableAppInfo> procsToApps(ArrayList<YiRunningState.MergedItem> appProcItems) {

        if (appProcItems != null && appProcItems.size() > 0) {
            HashMap<String, CleanableAppInfo> mergedApps = new HashMap<String, CleanableAppInfo>(
                    appProcItems.size());

            for (YiRunningState.MergedItem item : appProcItems) {
                CleanableAppInfo appInfo = mergedApps
                        .get(item.mPackageInfo.packageName);
                if (appInfo == null) {
                    int ptype = getProtectionType(item.mPackageInfo.packageName);
                    if (ptype != PROTECT_TYPE_SYSTEM_DEPENDENCE
                            && ptype != PROTECT_TYPE_USER_KEEP)
                        mergedApps.put(item.mPackageInfo.packageName,
                                new CleanableAppInfo(item));
                } else {
                    appInfo.addItem(item);
                }
            }

            return new ArrayList<CleanableAppInfo>(mergedApps.values());
        } else {
            return new ArrayList<CleanableAppInfo>();
        }

    }

    private void updatePreservedAppsList() {
        String imeInfo = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        synchronized (mPreservedApps) {
            mPreservedApps.clear();
            if (imeInfo != null && imeInfo.indexOf("/") >= 0) {
                String imePackage = imeInfo.split("/")[0];
                mPreservedApps.add(imePackage);
            }
        }
    }

    /**
     * get total memory of cleanable processes
     * 
     * @return total memory of cleanable processes
     */
    public long getCleanableSize() {

        // Sums the cached result of the last scan, leaving out preserved packages, then adds each
        // of the snapshot's white-list background empty items. Before any scan the cache is empty
        // and only those items count.
        long total = 0;
        synchronized (mRecentCleanableApps) {
            for (CleanableAppInfo appInfo : mRecentCleanableApps) {
                if (!mPreservedApps.contains(appInfo.mPackageName))
                    total += appInfo.mSize;
            }
        }

        ArrayList<YiRunningState.MergedItem> whiteListBackgroundItems = mYiRunningState
                .getCurrentWhiteListBgEmptyItems();

        for (YiRunningState.MergedItem item : whiteListBackgroundItems) {
            total += item.mSize;
        }
        return total;
    }

    /**
     * clean all cleanable apps
     * 
     * @return list of cleaned apps
     */
    public ArrayList<CleanableAppInfo> cleanAll() {
        // Scans again before cleaning, so the work reflects current processes; locked apps are
        // skipped.
        ArrayList<CleanableAppInfo> retVal = new ArrayList<CleanableAppInfo>();
        ArrayList<CleanableAppInfo> apps = getCleanableApps();
        ArrayList<String> preservedApps = null;
        synchronized (mPreservedApps) {
            preservedApps = new ArrayList<String>(mPreservedApps);
        }

        for (CleanableAppInfo app : apps) {
            if (!app.mIsLocked) {
                if (cleanApp(app, preservedApps))
                    retVal.add(app);
            }
        }

        // White-list background items are cleaned after the regular apps and are never added to
        // the returned list.
        tryToCleanWhiteListApp();
        
        return retVal;
    }

    /**
     * clean all cleanable critical apps
     * 
     * @return list of cleaned critical apps
     */
    public ArrayList<CleanableAppInfo> cleanCriticalAll() {
        // Same as cleanAll, then also stops services and background processes of white-list items
        // that belong to critical packages.
        ArrayList<CleanableAppInfo> retVal = new ArrayList<CleanableAppInfo>();
        ArrayList<CleanableAppInfo> apps = getCleanableApps();
        ArrayList<String> preservedApps = null;
        synchronized (mPreservedApps) {
            preservedApps = new ArrayList<String>(mPreservedApps);
        }
        for (CleanableAppInfo app : apps) {
            if (!app.mIsLocked) {
                if (cleanApp(app, preservedApps))
                    retVal.add(app);
            }
        }

        tryToCleanWhiteListApp();
        tryToCleanWhiteListAppCritical();
        return retVal;
    }

    /**
     * clean the given app
     * 
     * @param packageName
     * @return true if cleaned, false otherwise
     */
    public boolean cleanApp(String packageName) {
        // Searches the cached scan first and scans again only on a miss; a package found in
        // neither returns false.
        if (packageName == null) {
            return false;
        }

        CleanableAppInfo appInfo = null;
        synchronized (mRecentCleanableApps) {
            for (CleanableAppInfo app : mRecentCleanableApps) {
                if (app.mPackageName.equals(packageName)) {
                    appInfo = app;
                    break;
                }
            }
        }

        // The fresh scan also replaces the cache and the preserved list before the copy below is
        // taken.
        if (appInfo == null) {
            ArrayList<CleanableAppInfo> currentApps = getCleanableApps();
            for (CleanableAppInfo app : currentApps) {
                if (app.mPackageName.equals(packageName)) {
                    appInfo = app;
                    break;
                }
            }
        }

        ArrayList<String> preservedApps = null;
        synchronized (mPreservedApps) {
            preservedApps = new ArrayList<String>(mPreservedApps);
        }

        boolean retVal = false;

        if (appInfo != null) {
            retVal = cleanApp(appInfo, preservedApps);
        }

        return retVal;
    }

    /**
     * clean the given app
     * 
     * @param app
     * @return true if cleaned, false otherwise
     */
    public boolean cleanApp(CleanableAppInfo app) {
        // Copies the preserved list under its lock so cleaning runs without holding it.
        ArrayList<String> preservedApps = null;
        synchronized (mPreservedApps) {
            preservedApps = new ArrayList<String>(mPreservedApps);
        }

        return cleanApp(app, preservedApps);
    }

    private boolean cleanApp(CleanableAppInfo app,
            ArrayList<String> preservedApps) {

        // Returns true whenever the app is non-null and not preserved, even when lock or
        // protection checks further down refuse individual stops.
        if (app == null)
            return false;
        if (preservedApps != null && preservedApps.contains(app.mPackageName))
            return false;
        for (YiRunningState.MergedItem item : app.items)
            cleanMergedItem(item);

        // Orphaned pids are killed together in one killPids call after the merged items have been
        // handled.
        if (app.mOrphanedProcessIds != null) {
            // kill all recorded processes
            int len = app.mOrphanedProcessIds.size();
            // killPids takes an int array, so the Integer list is unboxed into one.
            int pids[] = new int[len];
            for (int i = 0; i < len; i++)
                pids[i] = app.mOrphanedProcessIds.get(i);
            try {
                ActivityManagerNative.getDefault().killPids(pids, "orphaned",
                        true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * clean the item of the process menu
     * 
     * @param item
     */
    public void cleanMergedItem(YiRunningState.MergedItem item) {
        // Entries with services, or not marked background, take the escalation path below; pure
        // background entries only get a background kill. Locked packages are left alone in both
        // branches.
        if (item == null)
            return;
        if ((item.mServices != null && item.mServices.size() > 0)
                || !item.mBackground) {
            // stop services
            if (!appIsLocked(item.mPackageInfo.packageName)) {
                final ArrayList<YiRunningState.ServiceItem> services = item.mServices;
                final int size = services.size();
                
                for (int i = 0; i < size; i++) {
                    YiRunningState.ServiceItem si = services.get(i);
                    stopService(si.mRunningService.service);
                }

                // Importance values grow as processes become less important, so a value of at
                // least IMPORTANCE_SERVICE marks a service-level or lower process; those get
                // retried kills, and more important ones are force-stopped at once.
                if (item.mProcess != null
                        && item.mProcess.mRunningProcessInfo != null
                        && item.mProcess.mRunningProcessInfo.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                    stopBackgroundAppProcess(item.mPackageInfo.packageName);
                    for (int i = 0; i < size; i++) {
                        YiRunningState.ServiceItem si = services.get(i);
                        stopService(si.mRunningService.service);
                    }

                    // Polls the process PSS up to KILL_BACKGROUND_MAX_RETRY_TIMES (5) times, and a
                    // null or non-positive PSS ends the loop because the process is gone. At
                    // counts 5 to 2 the thread sleeps 100 ms, then repeats the background kill and
                    // service stops. At count 1 the package is force-stopped. A process that stays
                    // alive is therefore force-stopped after four waits, about 400 ms, which
                    // blocks the calling thread.
                    int[] pids = new int[1];
                    pids[0] = item.mProcess.mPid;
                    int count;
                    for (count = KILL_BACKGROUND_MAX_RETRY_TIMES; count > 0; count--) {
                        Debug.MemoryInfo[] memInfos = mAm
                                .getProcessMemoryInfo(pids);
                        if (memInfos[0] == null || memInfos[0].getTotalPss() <= 0)
                            break;
                        if (count <= 1) {
                            forceStopPackage(item.mPackageInfo.packageName);
                        } else {
                            try {
                                Thread.sleep(KILL_BACKGROUND_RETRY_PERIOD);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            stopBackgroundAppProcess(item.mPackageInfo.packageName);
                            for (int i = 0; i < size; i++) {
                                YiRunningState.ServiceItem si = services.get(i);
                                stopService(si.mRunningService.service);
                            }
                        }
                    }
                } else {
                    // Processes more important than service level skip the retries;
                    // forceStopPackage still applies its protection and trusted checks.
                    forceStopPackage(item.mPackageInfo.packageName);
                }
            }
        } else {
            // stop background processes
            if (!appIsLocked(item.mPackageInfo.packageName))
                stopBackgroundAppProcess(item.mPackageInfo.packageName);
        }
    }

    public void tryToCleanWhiteListApp() {
        ArrayList<YiRunningState.MergedItem> whiteListBackgroundItems = mYiRunningState
                .getCurrentWhiteListBgEmptyItems();
        // Holds the list's monitor for the whole walk and cleans only items flagged as background.
        synchronized (whiteListBackgroundItems) {
            for (YiRunningState.MergedItem item : whiteListBackgroundItems) {
                if (item.mBackground) {
                    // Items missing package info or a label are refreshed before cleanMergedItem
                    // reads the package name.
                    if (item.mPackageInfo == null
                            || item.mPackageInfo.packageName == null
                            || item.mLabel == null) {
                        item.mProcess.ensureLabel(mPm);
                        item.update(mContext, true);
                    }
                    cleanMergedItem(item);
                }
            }
        }
    }

    public void tryToCleanWhiteListAppCritical() {
        ArrayList<YiRunningState.MergedItem> whiteListItems = mYiRunningState
                .getCurrentWhiteListItems();
        // Walks the white-list items under the list's monitor and acts only on packages in
        // mCriticalApps.
        synchronized (whiteListItems) {
            for (YiRunningState.MergedItem item : whiteListItems) {
                // stop services before stop background process of critical app
                if (mCriticalApps.contains(item.mPackageInfo.packageName)) {
                    if ((item.mServices != null && item.mServices.size() > 0)
                            || !item.mBackground) {
                        final ArrayList<YiRunningState.ServiceItem> services = item.mServices;
                        final int size = services.size();
                        for (int i = 0; i < size; i++) {
                            YiRunningState.ServiceItem si = services.get(i);
                            // Calls the context directly, so the protection check in stopService
                            // is not applied to these services.
                            mContext.stopService(new Intent().setComponent(si.mRunningService.service));
                        }
                    }
                    // The background kill runs even when the item had no services and was marked
                    // background.
                    stopBackgroundAppProcess(item.mPackageInfo.packageName);
                }
            }
        }
    }

    /**
     * attach app processes whose parent is init to their apps, adding new
     * entries for apps not yet in the list
     */
    public ArrayList<CleanableAppInfo> getOrphanedCleanableInfo(
            ArrayList<CleanableAppInfo> appInfos) {
        CleanableAppInfo info = null;
        int pid = 1;
        // Lists every pid under /proc. A pid counts as orphaned when its parent is init (pid 1)
        // and its uid is at or above FIRST_APPLICATION_UID, which skips system processes.
        int[] childPids = android.os.Process.getPids("/proc", null);
        int uid = -1;

        for (int currPid : childPids) {
            info = null;
            pid = currPid;
            if (pid > 0 && android.os.Process.getParentPid(pid) == 1) {
                uid = android.os.Process.getUidForPid(pid);
                if (uid >= android.os.Process.FIRST_APPLICATION_UID) {
                    String[] pkgs = mPm.getPackagesForUid(uid);
                    // Only the first package of a uid is considered, so with a shared uid the
                    // orphan is tied to pkgs[0].
                    if (pkgs != null && pkgs.length >= 1) {
                        try {
                            // The loop does not break, so if two entries share a package name the
                            // last one receives the pid.
                            for (CleanableAppInfo cur : appInfos) {
                                if (pkgs[0].equals(cur.mPackageName))
                                    info = cur;
                            }
                            if (info != null) {
                                if (info.mOrphanedProcessIds == null)
                                    info.mOrphanedProcessIds = new ArrayList<Integer>();
                                info.mOrphanedProcessIds.add(pid);
                            } else {
                                // An app that has orphans but no regular entry gets a new
                                // CleanableAppInfo with no items and size 0, labelled through the
                                // package manager. If the package is not found, that pid is
                                // skipped.
                                info = new CleanableAppInfo(mPm.getApplicationInfo(pkgs[0], 0));
                                info.mOrphanedProcessIds = new ArrayList<Integer>();
                                info.mOrphanedProcessIds.add(pid);
                                info.mLabel = mPm.getApplicationLabel(
                                        info.mPackageInfo).toString();
                                appInfos.add(info);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Returns the same list it was given, now with the additions.
        return appInfos;
    }

    /**
     * lock the given package
     * 
     * @param packageName
     */
    public void lockApp(String packageName) {
        try {
            // Delegates to the lock service; without it the call only logs, and remote failures
            // are printed and ignored.
            if (null != mService)
                mService.addLockedApp(packageName);
            else
                Log.e(TAG, SERVICE_TAG + " has not been started");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * lock the given packages
     * 
     * @param packageNameArray
     */
    public void lockApps(String[] packageNameArray) {
        try {
            // Same delegation as lockApp, for several packages in one remote call.
            if (null != mService)
                mService.addLockedApps(packageNameArray);
            else
                Log.e(TAG, SERVICE_TAG + " has not been started");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * unlock the given package
     * 
     * @param packageName
     */
    public void unlockApp(String packageName) {
        try {
            // Same delegation as lockApp; a missing service or a remote failure leaves the lock
            // list unchanged.
            if (null != mService)
                mService.removeLockedApp(packageName);
            else
                Log.e(TAG, SERVICE_TAG + " has not been started");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * unlock the given packages
     * 
     * @param packageNameArray
     */
    public void unlockApps(String[] packageNameArray) {
        try {
            // Same delegation as unlockApp, for several packages in one remote call.
            if (null != mService)
                mService.removeLockedApps(packageNameArray);
            else
                Log.e(TAG, SERVICE_TAG + " has not been started");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * get list of locked apps
     * 
     * @return list of locked apps
     */
    public String[] getLockedApps() {
        // Stays null when the service is absent or the call fails; getCleanableApps treats that as
        // no locked apps.
        String[] retVal = null;
        try {
            if (null != mService)
                retVal = mService.getLockedApps();
            else
                Log.e(TAG, SERVICE_TAG + " has not been started");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * determine if the given package is locked
     * 
     * @param packageName
     * @return true if the given package is locked, false otherwise
     */
    public boolean appIsLocked(String packageName) {
        // Stays false when the service is absent or the call fails, so cleanMergedItem then acts
        // as if the package were unlocked.
        boolean retVal = false;
        try {
            if (null != mService)
                retVal = mService.appIsLocked(packageName);
            else
                Log.e(TAG, SERVICE_TAG + " has not been started");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * get the total memory
     * 
     * @return the total memory
     */
    public long getMemTotalSize() {

        // Does not read memory info again; it reports the total from the most recent read.
        return mMemInfoReader.getTotalSize();
    }

    /**
     * get the available free memory
     * 
     * @return the available free memory
     */
    @SuppressWarnings("deprecation")
    public long getMemFreeSize() {

        mMemInfoReader.readMemInfo();
        // Counts cached memory as free as well as truly free memory.
        long freeMem = mMemInfoReader.getFreeSize() + mMemInfoReader.getCachedSize();
        return freeMem;
    }

    List<ActivityManager.RunningServiceInfo> getRunningServices(int type) {
        // Fetches up to MAX_SERVICES (150) services; a null result from the activity manager is
        // passed back as null. FETCH_TYPE_ALL returns the list unchanged.
        List<ActivityManager.RunningServiceInfo> services = mAm
                .getRunningServices(MAX_SERVICES);
        if (services == null)
            return null;

        if (type == FETCH_TYPE_CLEANABLE) {// only keep cleanable services
            int ptype = PROTECT_TYPE_NO_PROTECTION;
            for (Iterator<ActivityManager.RunningServiceInfo> it = services
                    .iterator(); it.hasNext();) {
                final ActivityManager.RunningServiceInfo serviceInfo = it
                        .next();
                // The hosting process name is checked first. The service's own package is checked
                // only when that gave no protection and the names differ, so a service is removed
                // if either one is protected.
                ptype = getProtectionType(serviceInfo.process);
                if (ptype == PROTECT_TYPE_NO_PROTECTION
                        && !serviceInfo.process.equals(serviceInfo.service
                                .getPackageName()))
                    ptype = getProtectionType(serviceInfo.service
                            .getPackageName());
                if (ptype == PROTECT_TYPE_SYSTEM_DEPENDENCE
                        || ptype == PROTECT_TYPE_USER_KEEP) {
                    it.remove();
                }
            }
        }

        return services;
    }

    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(int type) {
        List<ActivityManager.RunningAppProcessInfo> processes = mAm
                .getRunningAppProcesses();
        if (processes == null)
            return null;

        if (type == FETCH_TYPE_CLEANABLE) {
            int ptype = PROTECT_TYPE_NO_PROTECTION;
            for (Iterator<ActivityManager.RunningAppProcessInfo> it = processes
                    .iterator(); it.hasNext();) {
                final ActivityManager.RunningAppProcessInfo processInfo = it
                        .next();
                // A process is removed as soon as any package in its pkgList is protected; the
                // break keeps the iterator from removing it twice.
                for (String pkgName : processInfo.pkgList) {
                    ptype = getProtectionType(pkgName);
                    if (ptype == PROTECT_TYPE_SYSTEM_DEPENDENCE
                            || ptype == PROTECT_TYPE_USER_KEEP) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        return processes;
    }

    /**
     * retrieves the protection type of the given package
     * 
     * @param packageName
     * @return protection type of the given package
     */
    public int getProtectionType(String packageName) {
        // Null gets no protection.
        if (packageName == null) {
            return PROTECT_TYPE_NO_PROTECTION;
        }

        int retVal = PROTECT_TYPE_NO_PROTECTION;
        // Only system dependence is ever returned here, so user-keep tests elsewhere never match a
        // result from this method.
        if (mProtectedApps.size() > 0 && mProtectedApps.contains(packageName)) {
            retVal = PROTECT_TYPE_SYSTEM_DEPENDENCE;
        }

        WallpaperManager wallpaperManager = WallpaperManager
                .getInstance(mContext);
        // getWallpaperInfo is null for a static wallpaper, so only a live wallpaper's package is
        // protected here.
        if (null != wallpaperManager
                && null != wallpaperManager.getWallpaperInfo()) {
            String wallpaperName = wallpaperManager.getWallpaperInfo()
                    .getPackageName();
            if (null != wallpaperName && packageName.equals(wallpaperName)) {
                retVal = PROTECT_TYPE_SYSTEM_DEPENDENCE;
            }
        }

        return retVal;
    }

    private YiProcessManager(Context context) {
        // the service may not be registered yet, so try a few times
        int retryCounter = 10;
        // Up to ten lookups run back to back with no pause; if all fail, mService stays null.
        do {
            mService = IBroadcastManagerService.Stub
                    .asInterface(ServiceManager.getService(SERVICE_TAG));
            retryCounter--;
        } while (mService == null && retryCounter > 0);

        mContext = context;
        mAm = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The application context, when present, supplies the package manager and is preferred for
        // snapshot updates.
        mApplicationContext = mContext.getApplicationContext();
        if (mApplicationContext != null)
            mPm = mApplicationContext.getPackageManager();
        else
            mPm = mContext.getPackageManager();
        // Built after mAm and mPm are assigned and before the package sets and lists below are
        // filled.
        mYiRunningState = new YiRunningState(mContext, this);

        mProtectedApps = new HashSet<String>();
        if (YiSettings.APP_WHITE_LIST != null
                && YiSettings.APP_WHITE_LIST.length > 0) {
            for (String pkg : YiSettings.APP_WHITE_LIST)
                mProtectedApps.add(pkg);
        }

        mCriticalApps = new HashSet<String>();
        if (YiSettings.APP_CRITICAL_LIST != null
                && YiSettings.APP_CRITICAL_LIST.length > 0) {
            for (String pkg : YiSettings.APP_CRITICAL_LIST) {
                mCriticalApps.add(pkg);
            }
        }

        mPreservedApps = new ArrayList<String>();
        mRecentCleanableApps = new ArrayList<CleanableAppInfo>();
        mMemInfoReader = new MemInfoReader();
        // Read here so getMemTotalSize has a value before any call to getMemFreeSize.
        mMemInfoReader.readMemInfo();
        final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        mAm.getMemoryInfo(memInfo);
        mSecondaryServerMem = memInfo.secondaryServerThreshold;
    }

    public PackageManager getPackageManager() {
        return mPm;
    }

    /**
     * FETCH_TYPE_ALL returns the activity manager's list unchanged; FETCH_TYPE_CLEANABLE removes
     * entries with protected packages.
     */
    public final static int FETCH_TYPE_ALL = 0;

    public final static int FETCH_TYPE_CLEANABLE = 1;

}
