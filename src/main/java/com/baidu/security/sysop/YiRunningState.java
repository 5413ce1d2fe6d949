/*
 * Builds lists of running app processes for a cleaning screen from what YiProcessManager returns.
 * update fetches every process and service, then again only the cleanable ones, groups services
 * under their process by pid with merge, and treats a pid found only in the full fetch as
 * protected. Each kept item then gets its label and its PSS size in bytes. The four lists are only
 * ever appended to, so reset must run before each update, and the getters hand out those same
 * lists.
 */
package com.baidu.security.sysop;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 ** 运行中的进程及其服务
 **
 */
public class YiRunningState {

    /**
     * Source of the process and service lists; update queries it twice per pass, once for all
     * entries and once for cleanable ones.
     */
    private final YiProcessManager mProcessManager;
    /** Cleanable processes with services. */
    private final ArrayList<MergedItem> mMergedItems = new ArrayList<MergedItem>();
    /** Cleanable background processes without services. */
    private final ArrayList<MergedItem> mBackgroundItems = new ArrayList<MergedItem>();
    /** Protected processes. */
    private final ArrayList<MergedItem> mWhiteListItems = new ArrayList<MergedItem>();
    /** Protected background processes without services. */
    private final ArrayList<MergedItem> mWhiteListBgEmptyItems = new ArrayList<MergedItem>();

    /**
     * Wraps one running service; merge attaches it to the item whose process has the same pid.
     */
    public static class ServiceItem {
        public RunningServiceInfo mRunningService;
    }

    /**
     * Wraps one running process; mPackageInfo and mLabel stay null until ensureLabel runs.
     */
    public static class ProcessItem {
        public final RunningAppProcessInfo mRunningProcessInfo;
        public final int mPid;
        public ApplicationInfo mPackageInfo;
        public String mLabel;

        ProcessItem(RunningAppProcessInfo info) {
            mRunningProcessInfo = info;
            mPid = info.pid;
        }

        /**
         * Takes the package info and label of the process's first package, or the process name
         * when that package cannot be found.
         */
        public void ensureLabel(PackageManager pm) {
            // Label already resolved, so later calls on the same item do no package lookup.
            if (mLabel != null)
                return;
            try {
                // Assumes pkgList has at least one entry; only the first package names the
                // process, even when several packages share it.
                mPackageInfo = pm.getApplicationInfo(mRunningProcessInfo.pkgList[0], 0);
                mLabel = pm.getApplicationLabel(mPackageInfo).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // On a missing package mPackageInfo stays null, which makes YiRunningState.update
                // drop the item.
                mLabel = mRunningProcessInfo.processName;
            }
        }
    }

    /**
     * One process with the services running in it.
     */
    public static class MergedItem {
        public final ProcessItem mProcess;
        public ApplicationInfo mPackageInfo;
        public String mLabel;
        /** Earliest start of its services, -1 when it has none. */
        public long mActiveSince = -1;
        /** PSS in bytes. */
        public long mSize;
        public boolean mIsLocked;
        public boolean mBackground;
        public final ArrayList<ServiceItem> mServices = new ArrayList<ServiceItem>();

        MergedItem(ProcessItem process) {
            mProcess = process;
        }

        /**
         * Copies the process's label and package info and stores the background flag the caller
         * computed.
         */
        public void update(Context context, boolean background) {
            mProcess.ensureLabel(context.getPackageManager());
            mPackageInfo = mProcess.mPackageInfo;
            mLabel = mProcess.mLabel;
            mBackground = background;
        }
    }

    /**
     * The context is not kept.
     */
    public YiRunningState(Context context, YiProcessManager processManager) {
        mProcessManager = processManager;
    }

    /**
     * Empties all four lists; update only appends, so calling it twice without reset repeats
     * items.
     */
    public void reset() {
        mMergedItems.clear();
        mBackgroundItems.clear();
        mWhiteListItems.clear();
        mWhiteListBgEmptyItems.clear();
    }

    /**
     * For example, pid 100 in both fetches with two services lands in mMergedItems, while pid 200
     * found only in the full fetch, with no services and background importance, lands in both
     * mWhiteListItems and mWhiteListBgEmptyItems.
     */
    public void update(Context context, ActivityManager am) {
        // A process missing from the cleanable fetch is protected.
        SparseArray<MergedItem> all = merge(
                mProcessManager.getRunningAppProcesses(YiProcessManager.FETCH_TYPE_ALL),
                mProcessManager.getRunningServices(YiProcessManager.FETCH_TYPE_ALL));
        SparseArray<MergedItem> cleanable = merge(
                mProcessManager.getRunningAppProcesses(YiProcessManager.FETCH_TYPE_CLEANABLE),
                mProcessManager.getRunningServices(YiProcessManager.FETCH_TYPE_CLEANABLE));
        ArrayList<MergedItem> items = new ArrayList<MergedItem>();
        for (int i = 0; i < all.size(); i++) {
            // Prefer the cleanable entry; its services come from the cleanable service fetch.
            MergedItem item = cleanable.get(all.keyAt(i));
            boolean white = item == null;
            if (white)
                item = all.valueAt(i);
            // Background means no services and an importance value at or above
            // IMPORTANCE_BACKGROUND; in this API a larger importance value means a less important
            // process.
            item.update(context, item.mServices.isEmpty()
                    && item.mProcess.mRunningProcessInfo.importance >= RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
            // Processes whose package could not be resolved are left out of every list and of the
            // memory query.
            if (item.mPackageInfo == null)
                continue;
            if (white)
                mWhiteListItems.add(item);
            // A cleanable item without services that is not background goes into no list, yet its
            // size is still measured; a protected item with services stays only in
            // mWhiteListItems.
            if (!item.mServices.isEmpty() && !white)
                mMergedItems.add(item);
            else if (item.mBackground)
                (white ? mWhiteListBgEmptyItems : mBackgroundItems).add(item);
            items.add(item);
        }

        // Pids are collected in the order of items so the memory results line up with them by
        // index.
        int[] pids = new int[items.size()];
        for (int i = 0; i < pids.length; i++)
            pids[i] = items.get(i).mProcess.mPid;
        Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(pids);
        // getTotalPss reports kilobytes; the long multiply turns 2048 into 2,097,152 bytes without
        // int overflow.
        for (int i = 0; i < pids.length; i++)
            items.get(i).mSize = memInfos[i].getTotalPss() * 1024L;
    }

    /**
     * One item per process, with the services running in it.
     */
    private static SparseArray<MergedItem> merge(List<RunningAppProcessInfo> processes,
            List<RunningServiceInfo> services) {
        // Keyed by pid; a later process with the same pid replaces the earlier one.
        SparseArray<MergedItem> items = new SparseArray<MergedItem>();
        if (processes != null)
            for (RunningAppProcessInfo pi : processes)
                items.put(pi.pid, new MergedItem(new ProcessItem(pi)));
        if (services != null)
            for (RunningServiceInfo rs : services) {
                // Services whose pid has no matching process are dropped.
                MergedItem item = items.get(rs.pid);
                if (item == null)
                    continue;
                ServiceItem si = new ServiceItem();
                si.mRunningService = rs;
                item.mServices.add(si);
                // Keeps the earliest start: services started at 5000 and 3000 leave 3000; the
                // first service always replaces the initial -1.
                if (item.mActiveSince < 0 || rs.activeSince < item.mActiveSince)
                    item.mActiveSince = rs.activeSince;
            }
        return items;
    }

    /**
     * Returns the live list rather than a copy, so the next reset empties what callers hold; the
     * same holds for the other getters.
     */
    public ArrayList<MergedItem> getCurrentFilteredMergedItems() {
        return mMergedItems;
    }

    public ArrayList<MergedItem> getCurrentFilteredBackgroundItems() {
        return mBackgroundItems;
    }

    public ArrayList<MergedItem> getCurrentWhiteListBgEmptyItems() {
        return mWhiteListBgEmptyItems;
    }

    public ArrayList<MergedItem> getCurrentWhiteListItems() {
        return mWhiteListItems;
    }
}
