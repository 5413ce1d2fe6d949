/*
 * Keeps the set of locked package names in memory behind a volatile field and saves it as CR LF
 * separated names under /data/system. loadLockedAppsList reads the file into the set and prefers
 * the backup path when it exists. addLockedApps and removeLockedApps build a new set from the
 * published one, apply their change, publish it and then rewrite the file. Readers that hold a set
 * from getLockedAppsListForReading are not affected by later updates, because updates replace the
 * set rather than change it; only loading adds to it in place.
 */
package com.baidu.security.bm;

import android.os.FileUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 锁定应用类，用于管理锁定应用，包括写入文件，读取文件，更新等
 * 
 * 
 */
class LockedAppsController {
    private static final String TAG = "LockedAppsController";

    private static final boolean SHOW_LOG = false;

    private static volatile HashSet<String> mLockedAppList = null;

    /**
     * Uses the same two-file scheme as the blacklist. The main file is moved to the backup path
     * before a write and the backup is deleted after it, so a leftover backup means a write did
     * not finish.
     */
    private static final String LOCKEDLIST_FILE_PATH = "/data/system/sysopt_lockedlist";
    private static final String LOCKEDLIST_BACKUP_FILE_PATH = "/data/system/sysopt_lockedlist_backup";
    private static final String RECORD_SPLIT = "\r\n";

    /**
     * 获得锁定应用列表
     * 
     * @return 锁定应用列表
     */
    public static HashSet<String> getLockedAppsListForReading() {
        return mLockedAppList;
    }

    /**
     * 获得锁定应用列表的拷贝用于写操作
     * 
     * @return 锁定应用列表的拷贝
     */
    private static HashSet<String> getLockedAppsListForWriting() {
        // Reads the volatile field once, so the whole copy comes from a single set.
        HashSet<String> currentList = mLockedAppList;
        HashSet<String> copyedList = new HashSet<String>();
        Iterator<String> iter = currentList.iterator();
        String pkgName;
        while (iter.hasNext()) {
            pkgName = iter.next();
            copyedList.add(pkgName);
        }
        return copyedList;
    }

    /**
     * 安全更新锁定应用列表
     * 
     * @param list
     *            新的锁定应用列表
     */
    private static void setLockedAppsListSafely(HashSet<String> list) {
        if (list == null) {
            return;
        }
        // A set other than the current one is published as is. The current set itself is copied
        // first, so after any non-null call the field points at a new object.
        if (list != mLockedAppList) {
            mLockedAppList = list;
        } else {
            HashSet<String> newList = new HashSet<String>();
            Iterator<String> iter = list.iterator();
            String pkgName;
            while (iter.hasNext()) {
                pkgName = iter.next();
                newList.add(pkgName);
            }
            mLockedAppList = newList;
        }
    }

    /**
     * 检查应用是否存在于锁定应用列表中
     * 
     * @param packagename
     *            待检测应用包名
     * 
     * @return 应用是否存在于锁定应用列表
     */
    public static boolean packageInLockedAppsList(String packagename) {
        boolean retVal = false;
        // Copying the reference to a local keeps the null check and the lookup on the same set.
        HashSet<String> list = mLockedAppList;
        if (list != null && list.contains(packagename)) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * 加载锁定应用列表
     * 
     * @return 总是返回 true
     */
    public static boolean loadLockedAppsList() {
        // Names are added to the existing set in place, so repeated loads merge rather than
        // replace.
        if (mLockedAppList == null) {
            mLockedAppList = new HashSet<String>();
        }

        File recordfile = null;
        final File lockedAppListFile = new File(LOCKEDLIST_FILE_PATH);
        final File lockedAppListBackupFile = new File(
                LOCKEDLIST_BACKUP_FILE_PATH);

        // A backup is read in preference to the main file, which is deleted as possibly
        // incomplete.
        if (lockedAppListBackupFile.exists()) {
            recordfile = lockedAppListBackupFile;
            // Backup exist, more likely that the normal file
            // is not in a complete situation
            if (lockedAppListFile.exists()) {
                Log.w(TAG, "Cleaning up locked applications list normal file "
                        + lockedAppListFile);
                lockedAppListFile.delete();
            }
        }
        if (recordfile == null) {
            if (lockedAppListFile.exists()) {
                recordfile = lockedAppListFile;
            } else {
                Log.w(TAG,
                        "No common locked applications list file found.\n");
            }
        }

        if (recordfile != null) {
            String allData = null;
            try {
                allData = FileUtils.readTextFile(recordfile, 0, null);
            } catch (IOException e) {
                allData = null;
                Log.e(TAG,
                        "read file: " + recordfile + ", catch exception: " + e);
            }

            if (allData != null) {
                String[] allRecords = allData.split(RECORD_SPLIT);
                for (String pkgName : allRecords) {
                    // Empty strings from split, such as from a blank file, are skipped; each
                    // non-empty line is one package name.
                    if (pkgName != null && pkgName.length() > 0) {
                        mLockedAppList.add(pkgName);
                    }
                }
            }
        }
        return true;
    }

    /**
     * 向锁定应用表中添加项，并写入文件
     * 
     * @param packageNameArray
     *            需要添加的项
     */
    public static void addLockedApps(ArrayList<String> packageNameArray) {
        if (packageNameArray == null || packageNameArray.size() <= 0) {
            return;
        }
        // Copies the published set, tolerating a null one, so the new set is built without
        // changing what readers hold.
        HashSet<String> newList = new HashSet<String>();
        HashSet<String> appsList = mLockedAppList;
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
        // The new set is published before the file is written. The write result is not checked, so
        // memory changes either way.
        mLockedAppList = newList;
        writeLockedAppsListFileSynced(newList);
    }

    /**
     * 从锁定应用表中删除指定项，并写入文件
     * 
     * @param packageNameArray
     *            指定的删除项
     */
    public static void removeLockedApps(ArrayList<String> packageNameArray) {
        // Only a null list returns early; an empty list still copies the set and rewrites the
        // file.
        if (packageNameArray == null) {
            return;
        }
        HashSet<String> newList = new HashSet<String>();
        HashSet<String> appsList = mLockedAppList;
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
            // Null names and names not in the set are ignored.
            if (newList.contains(pkgName)) {
                newList.remove(pkgName);
            }
        }
        mLockedAppList = newList;
        writeLockedAppsListFileSynced(newList);
    }

    /**
     * 写入锁定应用列表至文件
     * 
     * @param newLockedAppsList
     *            待写入的列表
     * 
     * @return 是否写入成功
     */
    private static boolean writeLockedAppsListFileSynced(
            HashSet<String> newLockedAppsList) {
        if (newLockedAppsList == null) {
            return false;
        }
        boolean retVal = false;

        // Builds content such as a CR LF b, with no trailing separator, in HashSet iteration
        // order. An empty set produces an empty file.
        String fileContent = null;
        Iterator<String> iter = newLockedAppsList.iterator();
        String item;
        while (iter.hasNext()) {
            item = iter.next();
            if (item == null) {
                continue;
            }
            if (fileContent == null) {
                fileContent = new String(item);
            } else {
                fileContent += RECORD_SPLIT;
                fileContent += item;
            }
        }
        if (fileContent == null) {
            fileContent = new String();
        }
        final File lockedAppListFile = new File(LOCKEDLIST_FILE_PATH);
        final File lockedAppListBackupFile = new File(
                LOCKEDLIST_BACKUP_FILE_PATH);

        // An existing backup holds the last complete data, so it is kept and the newer main file
        // is deleted. If moving the main file aside fails, the method returns false before any
        // write.
        if (lockedAppListFile.exists()) {
            if (!lockedAppListBackupFile.exists()) {
                if (!lockedAppListFile.renameTo(lockedAppListBackupFile)) {
                    Log.w(TAG, "Unable to backup locked applications list, "
                            + "current changes will be lost");
                    return false;
                }
            } else {
                lockedAppListFile.delete();
                Log.w(TAG, "Preserving older data backup");
            }
        }

        try {
            FileUtils.stringToFile(LOCKEDLIST_FILE_PATH, fileContent);
            // Removing the backup only after the write succeeds marks the write complete for the
            // next load.
            if (lockedAppListBackupFile.exists()) {
                lockedAppListBackupFile.delete();
            }
            retVal = true;
        } catch (IOException e) {
            retVal = false;
            Log.e(TAG, "write file: " + LOCKEDLIST_FILE_PATH
                    + ", catch exception: " + e);
        } catch (RuntimeException e) {
            retVal = false;
            Log.e(TAG, "write file: " + LOCKEDLIST_FILE_PATH
                    + ", catch exception: " + e);
        }
        return retVal;
    }
}
