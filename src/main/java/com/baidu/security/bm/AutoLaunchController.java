/*
 * Keeps the auto-launch blacklist: a map from package name to a state integer, held in memory
 * behind a volatile field and saved as text under /data/system. loadBlackList fills the map from
 * disk and prefers the backup file when one exists. updateBlackList copies the published map,
 * applies changes, writes the file and then publishes the copy, so readers of
 * getBlackListForReading see either the old map or the new one. Each stored value combines an app
 * state with LAUNCH_STATE_BITS when auto-launch is allowed, and isEnabled tests that bit. Whether
 * an app is allowed by default comes from a system-app deny list and a third-party allow list,
 * both read from Settings.System.
 */
package com.baidu.security.bm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.FileUtils;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * AutoLaunch类，用于管理自启动黑名单，包括写入文件，读取文件，更新名单等
 * 
 */
class AutoLaunchController {
    private static final String TAG = "AutoLaunchController";
    
    private static final boolean SHOW_LOG = false;
	
    /**
     *  黑名单，Integer 值为 appState 与 LAUNCH_STATE_BITS（允许自启动时）的按位或
     */
    private static volatile HashMap<String, Integer> mBlackList = null;
    
    /**
     * The two paths form a two-file commit. A write moves the main file to the backup path before
     * writing and deletes the backup only after the new main file is written, so a leftover backup
     * marks an unfinished write.
     */
    private static final String BLACKLIST_FILE_PATH = "/data/system/bcblist";
    private static final String BLACKLIST_BACKUP_FILE_PATH = "/data/system/bcblist_backup";
    /**
     * Records are separated by CR LF, and each record has the form package|state.
     */
    private static final String RECORD_SPLIT = "\r\n";
    
	/**
	 * 获得自启动应用程序黑名单列表，返回值为保存当前黑名单数据的容器。
	 * 
	 * @return 
	 * 获得自启动应用程序黑名单所存放的列表。
	 * 
	 * <pre>
	 * 返回值是HashMap<String, Integer>型，其中的字符串表示应用的包名，整数类型表示该应用的状态。
	 * </pre>
	 * 
	 */
    static HashMap<String, Integer> getBlackListForReading() {
        // Returns the published map itself, not a copy. Writers in this class swap in a new map
        // rather than change this one, except loadBlackList, which adds to it in place.
        return mBlackList;
    }
    
	/**
	 * 获得自启动应用程序黑名单列表，返回值为保存当前黑名单数据的容器的拷贝。
	 * 
	 * @return 
	 * 获得自启动应用程序黑名单所存放的列表的拷贝，与原数据相同但是不互相影响。
	 */
    private static HashMap<String, Integer> getBlackListForWriting() {
        // Reads the volatile field once, so the copy comes from a single map even if another
        // thread publishes a new one meanwhile.
        HashMap<String, Integer> currentList = mBlackList;
        HashMap<String, Integer> copyedList = new HashMap<String, Integer>();
        for (String pkgName : currentList.keySet()) {
            copyedList.put(pkgName, currentList.get(pkgName));
        }
        return copyedList;
    }
    
	/**
	 * 设置自启动应用程序黑名单列表。
	 * 
	 * @param blackList 
	 * 新的黑名单所存放的列表。传入当前列表本身时，会先复制一份再替换。
	 * 
	 */
    private static void setBlackListSafely(HashMap<String, Integer> blackList) {
        if (blackList == null) {
            return;
        }
        // A map other than the current one is published as is. The current map itself is copied
        // first, so after any non-null call the field refers to a different object than before.
        if (blackList != mBlackList) {
            mBlackList = blackList;
        } else {
            HashMap<String, Integer> newList = new HashMap<String, Integer>();
            for (String pkgName : blackList.keySet()) {
                newList.put(pkgName, blackList.get(pkgName));
            }
            mBlackList = newList;
        }
    }

	/**
	 * 判断应用是否在自启动设置列表中。
	 * 
	 * @param packagename 
	 * 要检查的应用的包名，
	 * 
	 * @return
	 * package 是否存在
	 * 
	 */
	static boolean packageInBlackList(String packagename) {
		boolean retVal = false;
    	final HashMap<String, Integer> blackList = mBlackList;
    	if (blackList != null && blackList.keySet().contains(packagename)) {
			retVal = true;
		}
		return retVal;
	}

    /**
     * LAUNCH_STATE_BITS (2) marks auto-launch as allowed in a blacklist value, and app states use
     * the low bit. For example, STATE_DISABLED_BY_THIRD_PARTY (1) with auto-launch allowed is
     * stored as 3.
     */
    static int LAUNCH_STATE_BITS = 1 << 1;
    static int APP_STATE_BITS = 1 << 0;

	/**
	 * 判断应用是否允许自启动。
	 * 
	 * @param packagename 
	 * 要检查的应用包名，
	 * 
	 * @return
	 * 
	 * <pre>
	 * 返回值表明应用是否允许自启动。<br>
	 * true：应用允许自启动；<br>
	 * false：应用不允许自启动。<br>
	 * </pre>
	 * 
	 */
	static boolean isEnabled(String packagename) {
		boolean retVal = false;
    	// The stored value is unboxed directly, so the package must already be in the map. Value 3
    	// gives 3 & 2 == 2, which is true; value 1 or 0 gives false.
    	int state = mBlackList.get(packagename);
    	retVal = (state & LAUNCH_STATE_BITS) == LAUNCH_STATE_BITS;
		return retVal;
	}

	/**
	 * 从存储设备中加载自启动名单到内存。
	 * 
	 * @return 总是返回 true。
	 * 
	 */
	static boolean loadBlackList() {
        // Records are merged into the existing map in place and nothing is cleared, so entries
        // missing from the file stay.
        if (mBlackList == null) {
        	mBlackList = new HashMap<String, Integer>();
        }

        final File broadcastBlackListFile = new File(BLACKLIST_FILE_PATH);
        final File blackListBackupFile = new File(BLACKLIST_BACKUP_FILE_PATH);

        File recordfile = null;
        // A backup only survives when a write did not finish. It is therefore read instead of the
        // main file, and the possibly partial main file is deleted.
        if (blackListBackupFile.exists()) {
        	recordfile = blackListBackupFile;
            // Backup exist, more likely that the normal file
            // is not in a complete situation
        	if (broadcastBlackListFile.exists()) {
                Log.w(TAG, "Cleaning up broadcast blacklist normal file " + broadcastBlackListFile);
                broadcastBlackListFile.delete();
        	}
        }
        if (recordfile == null) {
        	if (broadcastBlackListFile.exists()) {
        		recordfile = broadcastBlackListFile;
        	} else {
                Log.w(TAG, "No command broadcast blacklist file found.\n");
        	}
        }
        
        if (recordfile != null) {
            String allData = null;
            try {
                allData = FileUtils.readTextFile(recordfile, 0, null);
            } catch (IOException e) {
            	allData = null;
                Log.e(TAG, "read file: " + recordfile + ", catch exception: " + e);
            }
            
            if (allData != null) {
                String[] allRecords = allData.split(AutoLaunchController.RECORD_SPLIT);
                
                for (String pkgName : allRecords) {
                    boolean twoPartsOk;
                    if (pkgName != null && pkgName.length() > 0) {
                        twoPartsOk = false;
                        // 记录格式为 "包名|状态"，无法解析时状态记为 STATE_OK
                        if (pkgName.indexOf("|") > 0) {
                            final String[] parts = pkgName.split("\\|");
                            if (parts.length == 2) {
                                try {
                                    mBlackList.put(parts[0], Integer.valueOf(parts[1]));
                                    twoPartsOk = true;
                                } catch (NumberFormatException ex) {
                                    twoPartsOk = false;
                                }
                            }
                        }
                        if (!twoPartsOk) {
                            mBlackList.put(pkgName, AutoLaunchAppInfo.STATE_OK);
                        }
                    }
                }
            }
        }
        return true;
	}

	/**
	 * 更新黑名单中的应用状态，并写入文件。
	 * 
	 * @param newPart 新的添加项
	 * 
	 */
	static void updateBlackList(final ArrayList<AutoLaunchAppInfo> newPart) {
        // Null or empty input returns without touching the file or the map.
        if (newPart == null || newPart.size() <= 0) {
            return;
        }
        final HashMap<String, Integer> newList = getBlackListForWriting();
        if (newList != null) {
            for (AutoLaunchAppInfo appInfo : newPart) {
                if (appInfo == null) {
                    continue;
                }
                // Replaces any earlier value for the package with appState plus LAUNCH_STATE_BITS
                // when enabled. STATE_OK and enabled gives 2; STATE_OK and disabled gives 0. A
                // null packageName becomes a null key, which the file writer skips.
                newList.put(appInfo.packageName, appInfo.appState | 
                		(appInfo.enabled ? LAUNCH_STATE_BITS : 0));
            }
        }
        // The file is written before the copy is published. The write's boolean result is not
        // checked, so the copy is published either way.
        writeBlackListFileSynced(newList);
        setBlackListSafely(newList);
    }

	private static boolean writeBlackListFileSynced(final HashMap<String, Integer> newBlackList) {
        if (newBlackList == null) {
        	return false;
        }
        boolean retVal = false;

		String fileContent = null;
        // Builds content such as a|2 CR LF b|0, with no trailing separator, in HashMap iteration
        // order. An empty map produces an empty file.
        for (String item : newBlackList.keySet()) {
            if (item == null) {
            	continue;
            }
        	if (fileContent == null) {
            	fileContent = new String(item);
            } else {
                fileContent += RECORD_SPLIT;
                fileContent += item;
            }
            fileContent += "|";
            fileContent += newBlackList.get(item);
        }
        if (fileContent == null) {
        	fileContent = new String();
        }
        
        final File broadcastBlackListFile = new File(BLACKLIST_FILE_PATH);
		final File blackListBackupFile = new File(BLACKLIST_BACKUP_FILE_PATH);

		// An existing backup holds the last complete data, so it is kept and the newer main file
		// is dropped. If moving the main file aside fails, the method returns false without
		// writing.
		if (broadcastBlackListFile.exists()) {
			if (!blackListBackupFile.exists()) {
				if (!broadcastBlackListFile.renameTo(blackListBackupFile)) {
					Log.w(TAG, "Unable to backup broadcast blacklist, current changes will be lost");
					return false;
				}
			} else {
				broadcastBlackListFile.delete();
				Log.w(TAG, "Preserving older data backup");
			}
		}

		try {
			FileUtils.stringToFile(BLACKLIST_FILE_PATH, fileContent);
			// Deleting the backup only after a successful write is what marks the commit finished
			// for loadBlackList.
			if (blackListBackupFile.exists()) {
				blackListBackupFile.delete();
			}
			retVal = true;
        } catch (IOException e) {
            retVal = false;
            Log.e(TAG, "write file: " + BLACKLIST_FILE_PATH + ", catch exception: " + e);
        } catch (RuntimeException e) {
            retVal = false;
            Log.e(TAG, "write file: " + BLACKLIST_FILE_PATH + ", catch exception: " + e);
        }
		return retVal;
	}

	/**
	 * 获取应用默认是否允许启动。
	 * 
	 * @param pkg 应用的包名
	 * 
	 * @param flag 应用的ApplicationInfo.flags
	 * 
	 * @return 应用默认是否允许启动
	 * 
	 */
	public static boolean getDefaultEnableState(String pkg, int flag) {
	    // Apps with FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP default to allowed unless they appear
	    // in mSystemAppBlackList. All other apps default to denied unless they appear in
	    // mThirdAppWhiteList. Matching is exact string equality.
	    boolean isSys = (flag & ApplicationInfo.FLAG_SYSTEM) != 0;
        isSys |= ((flag & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	    if (isSys) {
	        for(String entry : mSystemAppBlackList){
	            if(entry.equals(pkg)){
	                return false;
	            }
	        }
	     return true;
	    } else {
	        for(String entry : mThirdAppWhiteList){
	            if(entry.equals(pkg)){
	                return true;
	            }
	        }
	     return false;
        }
	}
	
	/**
	 * 获取应用默认是否允许启动。
	 * 
	 * @param pkg 应用的包名
	 * 
	 * @return 应用默认是否允许启动
	 * 
	 */
	public static boolean getDefaultEnableState(Context context, String pkg) {
	    PackageManager pm = context.getPackageManager();
	    ApplicationInfo info;
        try {
            // If the package is not installed, the exception is caught and the method returns
            // true.
            info = pm.getApplicationInfo(pkg, 0);
            return getDefaultEnableState(pkg, info.flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
	}
	
	//系统应用黑名单
	private static ArrayList<String> mSystemAppBlackList = new ArrayList<String>();
	//第三方应用白名单
	private static ArrayList<String> mThirdAppWhiteList = new ArrayList<String>();
	
	private static String SPLIT_CHAR = ";";
    // key
	static String SYS_BLACK_KEY = "sys_black_app_list_key";
	static String THIRD_WHITE_KEY = "third_white_app_list_key";
	
	/**
     * 更新第三方应用的白名单或者系统应用的黑名单
     */
	static void updateAppBlackAndWhiteList(Context context, boolean isSystem) {
	    // The setting holds names joined by ';', so a;b becomes [a, b]. If the setting is absent,
	    // getString returns null, split throws, and the current list is left unchanged. The new
	    // list replaces the field reference rather than changing the old list.
	    if (isSystem) {
	        String black = Settings.System.getString(context.getContentResolver(), SYS_BLACK_KEY);
            String[] result = null;
            try {
                result = black.split(SPLIT_CHAR);
            } catch (Exception e) {
                Log.d(TAG, "updateAppBlackAndWhiteList get error " + e);
                return;
            }
            ArrayList<String> tempList = new ArrayList<String>();
            for (String item : result) {
                tempList.add(item);
            }
            mSystemAppBlackList = tempList;
	    } else {
	        String white = Settings.System.getString(context.getContentResolver(), THIRD_WHITE_KEY);
            String[] result = null;
            try {
                result = white.split(SPLIT_CHAR);
            } catch (Exception e) {
                Log.d(TAG, "updateAppBlackAndWhiteList get error " + e);
                return;
            }
            ArrayList<String> tempList = new ArrayList<String>();
            for (String item : result) {
                tempList.add(item);
            }
            mThirdAppWhiteList = tempList;
	    }
	}
}
