/*
 * Collects one app's running-process entries for display and cleaning. The item constructor takes
 * the label, start time, size and lock state from the first entry, and addItem folds in later
 * entries for the same package. The ApplicationInfo constructor starts with no entries, for apps
 * found only through orphaned processes.
 */
package com.baidu.security.sysop;

import android.content.pm.ApplicationInfo;

import java.util.ArrayList;

/**
 ** 进程管理展示数据实体类
 **
 */
public class CleanableAppInfo {

    final String mPackageName;
    public long mActiveSince;
    public long mSize;
    public String mLabel;
    public final ApplicationInfo mPackageInfo;
    public boolean mIsLocked;
    public ArrayList<YiRunningState.MergedItem> items = new ArrayList<YiRunningState.MergedItem>();
    public ArrayList<Integer> mOrphanedProcessIds;

    CleanableAppInfo(ApplicationInfo info) {
        mPackageInfo = info;
        mLabel = null;
        mPackageName = info.packageName;
        mActiveSince = 0;
        mIsLocked = false;
    }

    CleanableAppInfo(YiRunningState.MergedItem item) {
        mPackageInfo = item.mPackageInfo;
        mPackageName = item.mPackageInfo.packageName;
        mLabel = item.mLabel;
        mActiveSince = item.mActiveSince;
        mSize = item.mSize;
        mIsLocked = item.mIsLocked;
        items.add(item);
    }

    void addItem(YiRunningState.MergedItem item) {
        // Keeps the earliest positive start time: a stored 500 and an item at 300 give 300, and a
        // stored 0 takes any positive value.
        if (item.mActiveSince > 0) {
            if (item.mActiveSince < mActiveSince || mActiveSince <= 0)
                mActiveSince = item.mActiveSince;
        }
        if (item.mSize > 0)
            mSize += item.mSize;
        items.add(item);
    }

}
