/*
 * Keeps the set of silent package names in memory only, with no file behind it. addCleanedApps and
 * removeCleanedApp each copy the published set, change the copy and publish it through the
 * volatile field. As a result, a set already returned by getSilentAppsForReading is not changed by
 * these methods. The field stays null until the first add or remove.
 */
package com.baidu.security.bm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 静默应用类，用于在内存中管理静默应用列表
 * 
 * 
 */
class SilentAppsController {
    private static final String TAG = "SilentAppsController";

    private static final boolean SHOW_LOG = false;

    private static volatile HashSet<String> mSilentAppsList = null;

    /**
     * 获得静默应用列表
     * 
     * @return 静默应用列表
     */
    public static HashSet<String> getSilentAppsForReading() {
        return mSilentAppsList;
    }

    /**
     * 向静默应用表中添加项
     * 
     * @param packageNameArray
     *            需要添加的项
     */
    public static void addCleanedApps(ArrayList<String> packageNameArray) {
        // Null or empty input returns early, so the field may stay null. Null names inside the
        // list are skipped.
        if (packageNameArray == null || packageNameArray.size() <= 0) {
            return;
        }
        HashSet<String> newList = new HashSet<String>();
        HashSet<String> appsList = mSilentAppsList;
        if (appsList != null) {
            Iterator<String> iter = appsList.iterator();
            String pkgName;
            while (iter.hasNext()) {
                pkgName = iter.next();
                newList.add(pkgName);
            }
        }
        Iterator<String> iter = packageNameArray.iterator();
        String pkgName = null;
        while (iter.hasNext()) {
            pkgName = iter.next();
            if (pkgName == null) {
                continue;
            }

            if (!newList.contains(pkgName)) {
                newList.add(pkgName);
            }
        }
        mSilentAppsList = newList;
    }

    /**
     * 从静默应用表中删除指定项
     * 
     * @param pkgName
     *            指定的删除项
     */
    public static void removeCleanedApp(String pkgName) {
        // A null name returns early. Otherwise a missing set is treated as empty, so removing from
        // a null field publishes an empty set.
        if (pkgName == null) {
            return;
        }
        HashSet<String> newList = new HashSet<String>();
        HashSet<String> appsList = mSilentAppsList;
        if (appsList != null) {
            Iterator<String> iter = appsList.iterator();
            String appName;
            while (iter.hasNext()) {
                appName = iter.next();
                newList.add(appName);
            }
        }
        if (newList.contains(pkgName)) {
            newList.remove(pkgName);
        }
        mSilentAppsList = newList;
    }
}
