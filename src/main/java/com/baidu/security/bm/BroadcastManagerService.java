/*
 * Runs as a binder service that trims a broadcast's manifest-declared receivers, dropping those of
 * packages whose auto-launch is blocked or that are on the silent list, unless the package already
 * has a running process. Callers holding FORCE_STOP_PACKAGES change the blacklist, silent and
 * locked lists. Those changes are not applied inside the binder call: each is posted as a message
 * to a background handler thread, which passes it to static controllers in the order it was sent.
 * The service also reports which installed apps can start from broadcasts. It does this by
 * querying package-restricted receivers for a set of concern actions, plus the package manager
 * service's protected broadcasts, which it reads by reflection. main must run first; until it has,
 * the static filter entry point only returns error codes.
 */
package com.baidu.security.bm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The single instance is kept in mService, so the static filtering path and the binder methods
 * share the same handler, package manager and app sets.
 */
public class BroadcastManagerService extends IBroadcastManagerService.Stub{
	public static final String TAG = "BroadcastManagerService";
	/**
	 * This is a compile-time false, so every SHOW_LOG branch is skipped. Only the unguarded
	 * warnings and stack traces ever print.
	 */
	private static final boolean SHOW_LOG = false;
	
	/******************************************************************/
	// Constants and Field for com.android.server.am.BroadcastFilter
	/******************************************************************/
	private static final String CLASS_NAME_BROADCAST_FILTER = "com.android.server.am.BroadcastFilter";
	/**
	 * This field of the system server's broadcast filter holds the registering package. The
	 * resolved Field is cached in broadcastFilter_packageName once a lookup succeeds.
	 */
	private static final String CLASS_FIELD_PACKAGE_NAME = "packageName";
	private static Field broadcastFilter_packageName = null;
	
	/******************************************************************/
	// Constants and and Fields for com.android.server.pm.PackageManagerService
	/******************************************************************/
	// The instance of this class is not visible here, so it has to be
	// accessed by reflection.
	private static final String CLASS_NAME_PACKAGEMANAGERSERVICE = "com.android.server.pm.PackageManagerService";
	/**
	 * The binder fetched under this name is later treated as the package manager service object
	 * itself when its fields are read by reflection.
	 */
	private static final String PACKAGEMANAGERSERVICE_NAME = "package";
	// Field for the protected system broadcast
	private static final String CLASS_PMS_FIELD_MPROTECTEDBROADCASTS = "mProtectedBroadcasts";
	/**
	 * The protected broadcast actions are built lazily. Once this set is non-null it is returned
	 * as is, so if the reflective read fails it stays empty and is never fetched again.
	 * buildAutoLaunchAppInfo also removes an entry from this same instance.
	 */
	private HashSet<String> packageManagerService_mProtectedBroadcasts = null;
	
	/******************************************************************/
	// Fields for com.android.server.am.ProcessRecord
	/******************************************************************/
	private static final String CLASS_NAME_PROCESSRECORD = "com.android.server.am.ProcessRecord";
	private static final String CLASS_PR_FIELD_PKGLIST = "pkgList";
	/**
	 * Cached handle to each process record's package set. While it is null, isRunningApp treats
	 * every app as not running and tries the lookup again on its next call.
	 */
	private static Field processRecord_pkgList = null;
	
	/******************************************************************/
	// Implemented Constants
	/******************************************************************/
	private static final int OK_FOUND_AND_FILTERED = 1;
	/**
	 * Return codes of filterBroadcastReceiver. A positive value means receivers were removed, zero
	 * means nothing was removed, and negative values say why filtering was skipped.
	 */
	private static final int OK_NO_NEED_TO_FILTER = 0;
	
	private static final int ERROR_SERVICE_DISABLED = -1;
	private static final int ERROR_BLACK_SILENT_LISTS_ARE_EMPTY = -2;
	private static final int ERROR_SERVICE_UNINIT = -3;
	
	
	/******************************************************************/
	// Implemented Fields
	/******************************************************************/
	private static BroadcastManagerService mService = null;
	/**
	 * Volatile so that the static filter path sees the value written by the constructor. It
	 * becomes true only when the blacklist loads at construction.
	 */
	private static volatile boolean enabled = false;
	private Context mContext = null;
	private PackageManager mPm = null;
	// handler
	private final HandlerThread mHandlerThread;
	/**
	 * Every list change goes through this handler's single thread, so controller updates never
	 * overlap and run in the order they were sent.
	 */
	private final BlacklistHandler mHandler;
	// IPackageManagerService
	private IBinder mPMSIBinder = null;
	// SettingsObserver
	private SettingsObserver mObserver = null;
	
	/******************************************************************/
	private HashSet<String> mProtectedApps;
	/**
	 * Packages that addCleanedApp and addCleanedApps refuse to put on the silent list. The set is
	 * filled once from a static table in the constructor.
	 */
	private HashSet<String> mTrustedSilentApps;
	/******************************************************************/
	
	
	/******************************************************************/
	// Constants for Handler
	/******************************************************************/
	private static final int UPDATE_AUTO_LAUNCH_BLACKLIST = 1;
	/**
	 * Message codes for BlacklistHandler. Codes 1 to 5 carry their data in msg.obj, as an
	 * ArrayList or, for code 3, a single String; codes 6 and 7 carry nothing and trigger a reload.
	 */
	private static final int ADD_SILENT_APPS = 2;
	private static final int REMOVE_SILENT_APP = 3;
	private static final int ADD_LOCKED_APPS = 4;
	private static final int REMOVE_LOCKED_APPS = 5;
	private static final int SYS_BLACK_UPDATE = 6;
	private static final int THIRD_WHITE_UPDATE = 7;
	
	
	/**
	 * Runs on mHandlerThread and applies each queued request to the static controllers. Each
	 * msg.obj cast relies on the senders in this class posting exactly the type that matches its
	 * code.
	 */
	class BlacklistHandler extends Handler {
		BlacklistHandler(Looper looper) {
            super(looper);
        }
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_AUTO_LAUNCH_BLACKLIST: {
					@SuppressWarnings("unchecked")
					ArrayList<AutoLaunchAppInfo> newPartApps = (ArrayList<AutoLaunchAppInfo>) msg.obj;
					AutoLaunchController.updateBlackList(newPartApps);
					break;
				}
				case ADD_SILENT_APPS: {
					@SuppressWarnings("unchecked")
					ArrayList<String> packageNameArray = (ArrayList<String>) msg.obj;
					SilentAppsController.addCleanedApps(packageNameArray);
					break;
				}
				case REMOVE_SILENT_APP: {
					String packageName = (String) msg.obj;
					SilentAppsController.removeCleanedApp(packageName);
					break;
				}
				case ADD_LOCKED_APPS: {
					@SuppressWarnings("unchecked")
					ArrayList<String> packageNameArray = (ArrayList<String>) msg.obj;
					LockedAppsController.addLockedApps(packageNameArray);
					break;
				}
				case REMOVE_LOCKED_APPS: {
					@SuppressWarnings("unchecked")
					ArrayList<String> packageNameArray = (ArrayList<String>) msg.obj;
					LockedAppsController.removeLockedApps(packageNameArray);
					break;
				}
				// The boolean picks the sysblack reload (true) or the thirdwhite reload (false),
				// the same pair of settings that SettingsObserver watches.
				case SYS_BLACK_UPDATE:
					AutoLaunchController.updateAppBlackAndWhiteList(mContext, true);
					break;
				case THIRD_WHITE_UPDATE:
					AutoLaunchController.updateAppBlackAndWhiteList(mContext, false);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Creates the singleton and publishes it to the service manager under TAG. A second call
	 * returns at once, so the first context passed in is the one kept.
	 */
	public static void main(Context context) {
		if (mService != null) {
			// Resist calling twice
			return;
		}

		mService = new BroadcastManagerService(context);
		ServiceManager.addService(TAG, mService);
	}
	
	/**
	 * Only declaredReceivers is pruned, in place; registeredReceivers is only logged. Example: the
	 * service is enabled, the blacklist is non-null, and the intent has no package and no
	 * component. One declared receiver belongs to a package that packageInBlackList reports as
	 * blocked and that has no running process. The result is 1 and the list shrinks by one.
	 */
	public static int filterBroadcastReceiver(List declaredReceivers, List registeredReceivers, Intent intent, ArrayList runningAppProcesses) {
		int retVal = OK_NO_NEED_TO_FILTER;
		
		if (!enabled) {
			if (SHOW_LOG) Log.i(TAG, "YiBlacklistManagerService is disabled.");
			retVal = ERROR_SERVICE_DISABLED;
			return retVal;
		}
		
		// Checked after enabled; the filtering code below calls into mService, so it must exist.
		if (mService == null) {
			retVal = ERROR_SERVICE_UNINIT;
			return retVal;
		}
		
		// Both lists are fetched fresh on every call. If the blacklist is null but the silent list
		// is non-empty, filtering still goes ahead.
		HashMap<String, Integer> blackList = AutoLaunchController.getBlackListForReading();
		
		HashSet<String> silentList = SilentAppsController.getSilentAppsForReading();
		
		if (blackList == null &&
				(silentList == null || silentList.size() <= 0)) {
			if (SHOW_LOG) Log.d(TAG, "AutoLaunch black list is empty.");
			retVal = ERROR_BLACK_SILENT_LISTS_ARE_EMPTY;
			return retVal;
		}
		
		if (SHOW_LOG) Log.i(TAG, "Filtering broadcast " + intent.getAction() + "...");
		if (SHOW_LOG) {
			Log.v(TAG, "   declaredReceivers=" + declaredReceivers);
			Log.v(TAG, "   registeredReceivers=" + registeredReceivers);
			Log.v(TAG, "   intent=" + intent);
		}
		
		// Only broadcasts without an explicit package or component are filtered
		if ((intent.getPackage() == null) && (intent.getComponent() == null)) {
			// Blocking is decided per package inside the callee through packageInBlackList.
			// Intents with an explicit package or component skip this and return 0.
			if (findAndFilterDeclaredReceivers(declaredReceivers, blackList != null ? blackList.keySet() : null, silentList, runningAppProcesses)) {
				retVal = OK_FOUND_AND_FILTERED;
			}
		}
		
		if (retVal == OK_FOUND_AND_FILTERED) {
			if (SHOW_LOG) Log.w(TAG, "receiver " + intent.getAction() + " is filtered.");	
		}
		
		return retVal;
	}
	
	/**
	 * Return the current list with auto launch flag
	 */
	public AutoLaunchAppInfo[] getCurrentAutoLaunchApps() {
		// Scans every installed application, skipping persistent ones and those in mProtectedApps.
		// It keeps each app that buildAutoLaunchAppInfo reports as able to start from a broadcast.
		// Returns null, not an empty array, when nothing qualifies or mContext is null.
		if (SHOW_LOG) Log.i(TAG, "Getting current AutoLaunchApps...");
		if (mContext == null) return null;
		
		AutoLaunchAppInfo[] retVal = null;
		
		LinkedList<AutoLaunchAppInfo> autoLaunchAppList = new LinkedList<AutoLaunchAppInfo>();
		
		List<ApplicationInfo> allApps = mPm.getInstalledApplications(0);
		
		// Fetched once before the loop; every buildAutoLaunchAppInfo call in this scan gets the
		// same cached set.
		HashSet<String> systemActions = getSystemProtectedBroadcasts();
		
		for (ApplicationInfo appInfo : allApps) {
			if ((appInfo.flags & ApplicationInfo.FLAG_PERSISTENT) != 0) {
				// Persistent apps are not added
				continue;
			}
			
			if (mProtectedApps.contains(appInfo.packageName)) {
				// Filter apps in white list
				continue;
			}
			
			AutoLaunchAppInfo autoLaunchApp = buildAutoLaunchAppInfo(appInfo, systemActions);
			if (autoLaunchApp != null) {
				if (SHOW_LOG) Log.d(TAG, "possible auto launch app" + autoLaunchApp);
				autoLaunchAppList.add(autoLaunchApp);
			} else {
				if (SHOW_LOG) Log.d(TAG, "auto launch app null and skip it: " + appInfo.packageName);
			}
		}
		
		int totalAppNum = autoLaunchAppList.size();
		if (totalAppNum > 0) {
			retVal = new AutoLaunchAppInfo[totalAppNum];
			
			int i = 0;
			Iterator<AutoLaunchAppInfo> it = autoLaunchAppList.iterator();
			// i and the iterator advance together, so the array is filled in list order, which is
			// install-list order.
			for (i = 0; i < totalAppNum && it.hasNext(); i++) {
				AutoLaunchAppInfo alAppInfo = it.next();
				retVal[i] = alAppInfo;
			}
		}
		
		return retVal;
	}

	/**
	 * Only construct ApplicationInfo in our defined boot-auto-launch actions
	 * @param packageName
	 * @return an AutoLaunchAppInfo if this app has boot-auto-launch action; otherwise, null.
	 */
	public AutoLaunchAppInfo getAutoLaunchAppInfo(String packageName) {
		// An unknown package gives null through the NameNotFoundException path. Unlike
		// getCurrentAutoLaunchApps, this does not exclude persistent or protected apps.
		if ((packageName == null) || (mContext == null) || (mPm == null)) {
			if (SHOW_LOG) Log.i(TAG, "getAutoLaunchAppInfo, null input parameter");
			return null;
		}
		
		ApplicationInfo appInfo = null;
		try {
			appInfo = mPm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			appInfo = null;
		}
		
		if (appInfo == null) return null;
		
		return buildAutoLaunchAppInfo(appInfo, getSystemProtectedBroadcasts());
	}

	/**
	 * Update a single black item.
	 *  
	 * @param appInfo
	 */
	public void updateBlackListItem(AutoLaunchAppInfo appInfo) {
		// The permission check runs before the null test, so an unauthorized caller is refused
		// even when it passes null. The update is applied later on the handler thread, not before
		// this method returns.
		mContext.enforceCallingOrSelfPermission(android.Manifest.permission.FORCE_STOP_PACKAGES, null);
		if (SHOW_LOG) Log.i(TAG, "update a black item: " + appInfo);
		if (appInfo == null) return;
		
		ArrayList<AutoLaunchAppInfo> newPartApps = new ArrayList<AutoLaunchAppInfo>(1);
		newPartApps.add(appInfo);
		Message msg = mHandler.obtainMessage(UPDATE_AUTO_LAUNCH_BLACKLIST, newPartApps);
		mHandler.sendMessage(msg);
	}
	
	public void updateBlackList(AutoLaunchAppInfo[] newPart) {
		mContext.enforceCallingOrSelfPermission(android.Manifest.permission.FORCE_STOP_PACKAGES, null);
		if (SHOW_LOG) Log.i(TAG, "Updating blacklist ...");
		
		if (newPart == null) return;
		
		// The array is copied into a new list so the queued message owns its container; null
		// elements are copied through unchanged.
		ArrayList<AutoLaunchAppInfo> newPartApps = new ArrayList<AutoLaunchAppInfo>(newPart.length);
		for (AutoLaunchAppInfo appInfo : newPart) {
			newPartApps.add(appInfo);
		}

		Message msg = mHandler.obtainMessage(UPDATE_AUTO_LAUNCH_BLACKLIST, newPartApps);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Get if one package's auto launch is blocked
	 * @param packageName package name string
	 * @return true if the package is disabled by the black list or by its default state; otherwise, false.
	 */
	public boolean packageInBlackList(String packageName) {
		// True means auto-launch is blocked. Example: a blacklisted package whose isEnabled is
		// false gives true. A package not on the blacklist whose default state is enabled gives
		// false.
		if (packageName == null) return false;
		

		// here we only consider the AutoLaunchControl is enabled or disabled by user.
		//Explanation:
		// 1. if it's in black list, returns reverse value of enable;
		// 2. if it's not in black list, returns reverse value of default start state defined by white list;
		if(AutoLaunchController.packageInBlackList(packageName)) {
			//if it's in black list, returns reverse value of enable;
			return !AutoLaunchController.isEnabled(packageName);
		} else {
			// 2. if it's not in black list, returns reverse value of default start state defined by white list;
			return !AutoLaunchController.getDefaultEnableState(mContext,packageName);
		}
	}
	
	public void addCleanedApp(String packageName) {
		mContext.enforceCallingOrSelfPermission(android.Manifest.permission.FORCE_STOP_PACKAGES, null);
		if (SHOW_LOG) Log.i(TAG, "add cleaned app " + packageName);
		
		if (packageName == null) return;
		
		// Trusted packages are turned away here, before anything is queued, so this path never
		// puts them on the silent list.
		if (isTrustedApp(packageName)) {
			if (SHOW_LOG) Log.w(TAG, packageName + " is a trusted app, and won't be filtered again.");
			return;
		}
		
		ArrayList<String> app = new ArrayList<String>(1);
		app.add(packageName);
		Message msg = mHandler.obtainMessage(ADD_SILENT_APPS, app);
		mHandler.sendMessage(msg);
	}
	
	public void addCleanedApps(String[] packageNameArray) {
		mContext.enforceCallingOrSelfPermission(android.Manifest.permission.FORCE_STOP_PACKAGES, null);
		if (SHOW_LOG) Log.i(TAG, "adding cleaned apps ...");
		
		if (packageNameArray == null || packageNameArray.length <= 0) return;

		
		ArrayList<String> newPartApps = new ArrayList<String>(packageNameArray.length);	
		
		for (String pkgName : packageNameArray) {
			// Trusted names are dropped one by one. Example: for [a, b] with b trusted, a list
			// holding only a is posted. If every name is trusted, the size check below posts
			// nothing.
			if (isTrustedApp(pkgName)) {
				if (SHOW_LOG) Log.w(TAG, pkgName + " is a trusted app, and won't be filtered again.");
			} else {
				newPartApps.add(pkgName);
			}
		}
		
		if (newPartApps.size() <= 0) return;
		Message msg = mHandler.obtainMessage(ADD_SILENT_APPS, newPartApps);
		mHandler.sendMessage(msg);
	}
	
	public void addLockedApp(String packageName) {
		mContext.enforceCallingOrSelfPermission(android.Manifest.permission.FORCE_STOP_PACKAGES, null);
		if (SHOW_LOG) Log.i(TAG, "add locked app " + packageName);
		
		if (packageName == null) return;
		
		ArrayList<String> app = new ArrayList<String>(1);
		app.add(packageName);
		Message msg = mHandler.obtainMessage(ADD_LOCKED_APPS, app);
		mHandler.sendMessage(msg);
	}
	
	public void addLockedApps(String[] packageNameArray) {
		mContext.enforceCallingOrSelfPermission(android.Manifest.permission.FORCE_STOP_PACKAGES, null);
		if (SHOW_LOG) Log.i(TAG, "adding locked apps ...");
		if (SHOW_LOG) Log.d(TAG, "addLockedApps: packageNameArray = " + packageNameArray);
		// Unlike addCleanedApps, there is no trusted-app check here; every element is forwarded,
		// nulls included.
		if (packageNameArray == null || packageNameArray.length <= 0) return;
		
		ArrayList<String> newPartApps = new ArrayList<String>(packageNameArray.length);	
		
		for (String pkgName : packageNameArray) {
			newPartApps.add(pkgName);
		}
		
		Message msg = mHandler.obtainMessage(ADD_LOCKED_APPS, newPartApps);
		mHandler.sendMessage(msg);
	}

	public void removeLockedApp(String packageName) {
		mContext.enforceCallingOrSelfPermission(android.Manifest.permission.FORCE_STOP_PACKAGES, null);
		if (SHOW_LOG) Log.i(TAG, "remove locked app " + packageName);
		
		if (packageName == null) return;
		
		ArrayList<String> app = new ArrayList<String>(1);
		app.add(packageName);
		// Removal runs on the handler thread after this returns, so an appIsLocked call made right
		// after may still report true.
		Message msg = mHandler.obtainMessage(REMOVE_LOCKED_APPS, app);
		if (SHOW_LOG) Log.d(TAG, "removeLockedApp: before send to Handler");
		mHandler.sendMessage(msg);
		if (SHOW_LOG) Log.d(TAG, "removeLockedApp: After send to Handler");
	}
	
	public void removeLockedApps(String[] packageNameArray) {
		mContext.enforceCallingOrSelfPermission(android.Manifest.permission.FORCE_STOP_PACKAGES, null);
		if (SHOW_LOG) Log.i(TAG, "removing locked apps ...");
		if (packageNameArray == null || packageNameArray.length <= 0) return;
		
		ArrayList<String> apps = new ArrayList<String>(packageNameArray.length);
		for (String pkgName : packageNameArray) {
			apps.add(pkgName);
		}
		Message msg = mHandler.obtainMessage(REMOVE_LOCKED_APPS, apps);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Copies the controller's current locked set into a new array in the set's iteration order; an
	 * empty set gives an empty array.
	 */
	public String[] getLockedApps() {
		if (SHOW_LOG) Log.i(TAG, "get locked apps ...");
		HashSet<String> lockedApps = LockedAppsController.getLockedAppsListForReading();
		String[] appsArray = new String[lockedApps.size()];
		int i = 0;
		for (String pkgName : lockedApps) {
			appsArray[i] = pkgName;
			i++;
		}
		if (SHOW_LOG) {
			for (i = 0; i < appsArray.length; i++) {
				Log.d(TAG, "getLockedApps: appsArray[" + i + "] = " + appsArray[i]);
			}
		}
		return appsArray;
	}
	
	public boolean appIsLocked(String packageName) {
		if (SHOW_LOG) Log.i(TAG, "check if the app id locked");
		if (packageName == null) return false;
		// Answered directly from the controller's list, so it reflects only the queued changes the
		// handler has already applied.
		return LockedAppsController.packageInLockedAppsList(packageName);
	}

	
	/**
	 * Returns false both for a package that is not stopped and for an unknown one, because
	 * NameNotFoundException is swallowed.
	 */
	public boolean isPackageStopped(String packageName) {
		boolean retVal = false;
		
		try {
			retVal = mPm.isPackageStopped(packageName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return retVal;
	}
	
	private static boolean findAndFilterDeclaredReceivers(
			List declaredReceivers, 
			Set<String> blackList,
			HashSet<String> silentList,
			ArrayList runningAppProcesses) {
		// Removes, through the iterator, each declared receiver whose package is blocked or silent
		// and has no running process. Returns true if at least one was removed.
		if ((declaredReceivers == null) || (declaredReceivers.size() <= 0)) {
			return false;
		}
		
		boolean retVal = false;
		String foundPkgName = null;
		String foundClassName = null;
		ResolveInfo ri = null;
		if (SHOW_LOG) {
			Log.v(TAG, " filtering from declared ...");
		}
		
		Iterator receivers = declaredReceivers.iterator();
		while (receivers.hasNext()) {
			Object item = receivers.next();
			foundPkgName = null;
			// The package comes from activityInfo first, then serviceInfo, then
			// resolvePackageName. foundClassName is set only in the first two branches.
			if (item != null) {
				ri = (ResolveInfo)item;
				if (ri.activityInfo != null && ri.activityInfo.packageName != null) {
					foundPkgName = ri.activityInfo.packageName;
					foundClassName = ri.activityInfo.name;
				} else if (ri.serviceInfo != null && ri.serviceInfo.packageName != null) {
					foundPkgName = ri.serviceInfo.packageName;
					foundClassName = ri.serviceInfo.name;
				} else if (ri.resolvePackageName != null) {
					foundPkgName = ri.resolvePackageName;
				}
			}
			
			if (foundPkgName != null) {
				boolean foundAutoLaunch = false;
				Iterator it = null;
				
				// Blocked status comes from packageInBlackList, which also applies the default
				// state. A package absent from the blacklist can therefore still be filtered.
				foundAutoLaunch = mService.packageInBlackList(foundPkgName);
				boolean foundSilent = false;
				// Linear search of the silent list for an exact package-name match.
				if (silentList != null && silentList.size() > 0) {
					it = silentList.iterator();
					String silentListItem = null;
					while (it.hasNext()) {
						silentListItem = (String) it.next();
						if (foundPkgName.equals(silentListItem)) {
							foundSilent = true;
							break;
						}
					}
				}
				
				if (foundAutoLaunch || foundSilent) {
					
					// Receivers of apps that are already running are kept
					if (!isRunningApp(foundPkgName, runningAppProcesses)) {
						if (SHOW_LOG) {
							Log.i(TAG, ri + " is filtered from declared receiver list.");
							if (foundAutoLaunch) {
								Log.v(TAG, "   because " + foundPkgName + " is in blacklist");
							}
							if (foundSilent) {
								Log.v(TAG, "   because " + foundPkgName + " is in silentApps list");
							}
						}
						receivers.remove();
						retVal = true;
					} else {
						if (SHOW_LOG) {
							Log.v(TAG, ri + " should NOT be filtered from declared receiver list.");
							Log.v(TAG, "   because " + foundPkgName + " is in running list");
						}
						// we need to put filtered and found apps out of silentApps list, so message should be sent here, not in isRunningApp() method
						if (foundSilent && mService != null && mService.mHandler != null) {
							Message msg = mService.mHandler.obtainMessage(REMOVE_SILENT_APP, foundPkgName);
							mService.mHandler.sendMessage(msg);
							if (SHOW_LOG) Log.w(TAG, "   " + foundPkgName + " is put out of silentApps list...");
						}
					}
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * TODO: consider ordered broadcast: if all its receivers are filtered, should this broadcast be filtered?
	 * @param registeredReceivers
	 * @param blackList
	 * @return
	 */
	private static boolean findAndFilterRegisteredReceivers(
			List registeredReceivers, 
			Set<String> blackList,
			HashSet<String> silentList,
			ArrayList runningAppProcesses) {
		// Works like the declared variant, but reads each package from a BroadcastFilter by
		// reflection and checks only the blackList set. blackList must be non-null whenever the
		// list has items.
		if ((registeredReceivers == null) || (registeredReceivers.size() <= 0)) {
			return false;
		}
		
		boolean retVal = false;
		String foundPkgName = null;

		if (SHOW_LOG) {
			Log.v(TAG, " filtering from registered ...");
		}
		
		Iterator receivers = registeredReceivers.iterator();
		while (receivers.hasNext()) {
			Object item = receivers.next();
			foundPkgName = null;
			
			if (item != null) {
				foundPkgName = getClassBroadcastFilterFieldPkgName(item);
			}
			
			if (foundPkgName != null) {
				// Filter auto start apps in black list
				boolean found = false;
				Iterator it = blackList.iterator();
				while (it.hasNext()) {
					String blacklistItem = (String) it.next();
					if (foundPkgName.equals(blacklistItem)) {
						found = true;
						break;
					}
				}
				
				if (found) {
					// Receivers of apps that are already running are kept
					if (!isRunningApp(foundPkgName, runningAppProcesses)) {
						if (SHOW_LOG) {
							Log.i(TAG, item + " is filtered from registered receiver list.");
							Log.v(TAG, "   because " + foundPkgName + " is in blacklist");
						}
						receivers.remove();
						retVal = true;
					} else {
						if (SHOW_LOG) {
							Log.v(TAG, item + " should NOT be filtered from registered receiver list.");
							Log.v(TAG, "   because " + foundPkgName + " is in running list");
						}
						//TODO: Do we need to remove it from black list?
					}
					// The continue only skips the not-in-blacklist log below; the loop would move
					// on anyway.
					continue;
				} else if (SHOW_LOG) {
					Log.i(TAG, foundPkgName + " is not in auto launch black list.");
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Checks if the app is in runningApps list
	 * @param packageName
	 * @param allRunningApp
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static boolean isRunningApp(String packageName, ArrayList allRunningApp) {
		// Returns true if any process record's package set contains packageName. A null name, a
		// null list or an unresolved field all give false, which lets filtering go ahead.
		if ((packageName == null) || (allRunningApp == null))
			return false;

		// The Field is looked up once and cached. After a failed lookup it stays null, and the
		// lookup is tried again on the next call.
		if (processRecord_pkgList == null) {
			try {
				Class processRecordClass = Class.forName(CLASS_NAME_PROCESSRECORD);
				processRecord_pkgList = processRecordClass.getDeclaredField(CLASS_PR_FIELD_PKGLIST);
				processRecord_pkgList.setAccessible(true);
			} catch (ClassNotFoundException e) {
				Log.w(TAG, "Can not find Class: " + CLASS_NAME_PROCESSRECORD + ", " + e);
			} catch (NoSuchFieldException e) {
				Log.w(TAG, "Can not find Field: " + CLASS_PR_FIELD_PKGLIST + ", " + e);
			} catch (RuntimeException e) {
                Log.w(TAG, "RuntimeException: " + e);
			}
		}

		if (processRecord_pkgList == null) {
			return false;
		}
		
		boolean retVal = false;
		
		HashSet<String> pkgList = null;
		for (Object app : allRunningApp) {
			pkgList = null;
			try {
				// A record whose field cannot be read counts as not holding the package, and the
				// scan moves on to the next one.
				pkgList = (HashSet<String>) processRecord_pkgList.get(app);
			} catch (IllegalAccessException e) {
				Log.w(TAG, "Illegal access Field: " + CLASS_PR_FIELD_PKGLIST + ", " + e);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Illegal access Field: " + CLASS_PR_FIELD_PKGLIST + ", " + e);
			}
			
			if ((pkgList != null) && pkgList.contains(packageName)) {
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Reads the package name from a BroadcastFilter instance. Any failure, including an object of
	 * another type, is logged and gives null, so the caller skips that item.
	 */
	private static String getClassBroadcastFilterFieldPkgName(Object obj) {
		if (obj == null) {
			return null;
		}
		
		String pkgName = null;
		
		try {
			if (broadcastFilter_packageName == null) {
				Class broadcastFilterClass = Class.forName(CLASS_NAME_BROADCAST_FILTER);
				broadcastFilter_packageName = broadcastFilterClass.getDeclaredField(CLASS_FIELD_PACKAGE_NAME);
				broadcastFilter_packageName.setAccessible(true);
			}
			
			pkgName = (String) broadcastFilter_packageName.get(obj);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "Can not find Class: " + CLASS_NAME_BROADCAST_FILTER + ", " + e);
		} catch (NoSuchFieldException e) {
			Log.w(TAG, "Can not find Field: " + CLASS_FIELD_PACKAGE_NAME + ", " + e);
		} catch (IllegalAccessException e) {
			Log.w(TAG, "Illegal access Field: " + CLASS_FIELD_PACKAGE_NAME + ", " + e);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Illegal access Field: " + CLASS_FIELD_PACKAGE_NAME + ", " + e);
		} catch (RuntimeException e) {
            Log.w(TAG, "getClassBroadcastFilterFieldPkgName(), RuntimeException: " + e);
		}
		return pkgName;
	}
	
	@SuppressWarnings("unchecked")
	private synchronized HashSet<String> getSystemProtectedBroadcasts() {
		if (SHOW_LOG) Log.i(TAG, "getting system protected broadcasts ...");
		// We get the java object and not care the object generated based on which class
		if (packageManagerService_mProtectedBroadcasts == null) {
			packageManagerService_mProtectedBroadcasts = new HashSet<String>();
		} else {
			return packageManagerService_mProtectedBroadcasts;
		}
		
		try{
			Object fieldObject = getPMSAttribute(CLASS_PMS_FIELD_MPROTECTEDBROADCASTS);
			if (fieldObject != null) {
				HashSet<String> protectedBroadcasts = null;
				// The reflected set is copied element by element into the service's own HashSet,
				// rather than the reference to it being kept.
				protectedBroadcasts = (HashSet<String>) fieldObject;
				String action = null;
				if (SHOW_LOG) {
					Log.i(TAG, "mProtectedBroadcasts " + protectedBroadcasts);
					Iterator itt = protectedBroadcasts.iterator();
					while (itt.hasNext()) {
						action = (String)itt.next();
						if (action != null) {
							Log.v(TAG, " " + action);
						}
					}
					
				}
				if (protectedBroadcasts != null) {
					for (Iterator it = protectedBroadcasts.iterator(); it.hasNext();) {
						action = (String)it.next();
						packageManagerService_mProtectedBroadcasts.add(action);
					}
				}
			}
		}  catch(RuntimeException e) {
            Log.w(TAG, "BMS.getSystemProtectedBroadcasts(), RuntimeException: " + e);
        }
		
		if (SHOW_LOG) {
			Log.v(TAG, "packageManagerService_mProtectedBroadcasts " + packageManagerService_mProtectedBroadcasts);
			String temp;
			Iterator it = packageManagerService_mProtectedBroadcasts.iterator();
			while (it.hasNext()) {
				temp = (String) it.next();
				if (temp != null) {
					Log.v(TAG, "  " + temp);
				}
			}
		}
		
		return packageManagerService_mProtectedBroadcasts;
	}
	
	/**
	 * Reads the named declared field of the package manager service class from the binder object.
	 * Every failure is logged and gives null.
	 */
	private Object getPMSAttribute(String attr) {
		Object retVal = null;
		
		// We get the java object and not care the object generated based on which class
		if (mPMSIBinder == null) {
			// Fetched on first use and kept once non-null; a null result leads to a retry on the
			// next call.
			mPMSIBinder = ServiceManager.getService(PACKAGEMANAGERSERVICE_NAME);
		}
		
		if (mPMSIBinder != null) {	
			try {
				Class pmsClass = Class.forName(CLASS_NAME_PACKAGEMANAGERSERVICE);
				Field field = pmsClass.getDeclaredField(attr);
				field.setAccessible(true);
				retVal = field.get(mPMSIBinder);
			} catch (ClassNotFoundException e) {
				Log.w(TAG, "Can not find Class: " + CLASS_NAME_PACKAGEMANAGERSERVICE + ", " + e);
			} catch (NoSuchFieldException e) {
				Log.w(TAG, "Can not find Field: " + attr + ", " + e);
			} catch (IllegalAccessException e) {
				Log.w(TAG, "Illegal access Field: " + attr + ", " + e);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Illegal access Field: " + attr + ", " + e);
			} catch (RuntimeException e) {
                Log.w(TAG, "BMS.getPMSAttribute(), RuntimeException: " + e);
			}
		} else {
			Log.w(TAG, "BMS.getPMSAttribute(), can not get the instance of PackageManagerService");
		}
		
		return retVal;
	}
	
	private List<ResolveInfo> getResolveInfo(Intent intent) {
		if (intent == null) {
			return null;
		}
		
		// Queries manifest receivers with flags 0; the result is whatever the package manager
		// returns for this intent.
		return mPm.queryBroadcastReceivers(intent, 0);
	}
	
	private List<ResolveInfo> getResolveInfo(String packageName, String action) {
		if ((packageName == null) || (action == null))
		{
			return null;
		}
		
		Intent intent = new Intent(action);
		intent.setPackage(packageName);
		// Filters for these media actions usually declare a file scheme, and an intent without
		// data would not match them, so a file URI is attached to the query.
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED) ||
				action.equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
				action.equals(Intent.ACTION_MEDIA_REMOVED) ||
				action.equals(Intent.ACTION_MEDIA_SHARED) ||
				action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
			// For sdcard intents
			intent.setData(Uri.fromFile(new File("/mnt/sdcard")));
		}
		List<ResolveInfo> receivers = getResolveInfo(intent);
		return receivers;
	}
	
	/**
	 * Only construct ApplicationInfo in our defined boot-auto-launch actions
	 * @param appInfo
	 * @param systemActions
	 * @return an AutoLaunchAppInfo if this app has boot-auto-launch action; otherwise, null.
	 */
	private AutoLaunchAppInfo buildAutoLaunchAppInfo(ApplicationInfo appInfo, HashSet<String> systemActions) {
		// Stage one tests the first concern action for the boot flag. Stage two tests the
		// remaining concern actions, and stage three the system protected actions, each with a
		// receiver query restricted to the package. The first hit in stage two or three sets the
		// background flag and ends that stage.
		if (appInfo == null) {
			return null;
		}
		
		AutoLaunchAppInfo autoLaunchApp = null;
		List<ResolveInfo> resolveInfoList = null;
		String packageName = appInfo.packageName;
		
		// The length is read once and bounds the loop over concern actions 1 and up.
		int yiConcernActionsNum = YiProtectedBroadcasts.MAIN_CONCERN_ACTINS.length;
		if (YiProtectedBroadcasts.MAIN_CONCERN_ACTINS != null &&
				yiConcernActionsNum > 0) {
			resolveInfoList = getResolveInfo(packageName, YiProtectedBroadcasts.MAIN_CONCERN_ACTINS[0]);
			if (resolveInfoList != null && resolveInfoList.size() > 0) {
				if (autoLaunchApp == null) {
					autoLaunchApp = new AutoLaunchAppInfo(packageName, 0, appInfo.flags);
				}
				// Index 0 alone sets the boot flag; every other action sets the background flag.
				autoLaunchApp.launchFlags |= AutoLaunchAppInfo.AUTO_LAUNCH_TYPE_BOOT_COMPLETED;
			}
			
			for (int i = 1; i < yiConcernActionsNum; i++) {
				resolveInfoList = getResolveInfo(packageName, YiProtectedBroadcasts.MAIN_CONCERN_ACTINS[i]);
				if (resolveInfoList != null && resolveInfoList.size() > 0) {
					if (autoLaunchApp == null) {
						autoLaunchApp = new AutoLaunchAppInfo(packageName, 0, appInfo.flags);
					}
					autoLaunchApp.launchFlags |= AutoLaunchAppInfo.AUTO_LAUNCH_TYPE_BACKGROUND;
					break;
				}
			}
		}
		
		// We always check our interested boot actions, and we only 
		// check system actions in the necessary condition to reduce time.
		if ((autoLaunchApp == null ||
				(autoLaunchApp.launchFlags & AutoLaunchAppInfo.AUTO_LAUNCH_TYPE_BACKGROUND) == 0)
				&& systemActions != null && systemActions.size() > 0) {
			// Remove the ACTION_BOOT_COMPLETED in systemActions after the first test,
			// because, if a receiver registers this action on its own, one more test does not 
			// make any sense, and it will waste some more time.
			systemActions.remove(YiProtectedBroadcasts.MAIN_CONCERN_ACTINS[0]);
			// Example: an app with only a boot receiver gets the boot flag, then every system
			// action is scanned for it. An app with a receiver for concern action 1 already has
			// the background flag and skips this stage. The removal above persists, because the
			// set is the cached field.
			if (systemActions != null) {
				Iterator systemIterator = systemActions.iterator();
				String action = null;
				while (systemIterator.hasNext()) {
					action = (String) systemIterator.next();
					resolveInfoList = getResolveInfo(packageName, action);
					if (resolveInfoList != null && resolveInfoList.size() > 0) {
						if (autoLaunchApp == null) {
							autoLaunchApp = new AutoLaunchAppInfo(packageName, 0, appInfo.flags);
						}
						autoLaunchApp.launchFlags |= AutoLaunchAppInfo.AUTO_LAUNCH_TYPE_BACKGROUND;
						break;
					}
				}	
			}
		}
		
		if (autoLaunchApp != null) {
			if (SHOW_LOG) Log.i(TAG, autoLaunchApp.packageName + " is possible auto launch, flag " + autoLaunchApp.launchFlags);
			// A blacklisted package takes enabled from the controller and appState from its stored
			// integer. Any other package takes its default state, worked out from its name and
			// flags.
			if (AutoLaunchController.packageInBlackList(packageName)) {
				// If it's in black list, we should use the enable state in black list
				autoLaunchApp.enabled = AutoLaunchController.isEnabled(packageName);
				
				if (SHOW_LOG) Log.i(TAG, autoLaunchApp.packageName + " exists in blacklist, enabled " + autoLaunchApp.enabled);
				
				Integer state = AutoLaunchController.getBlackListForReading().get(packageName);
				if (state != null) {
					// Only the APP_STATE_BITS part of the stored integer is kept as appState.
					autoLaunchApp.appState = state & AutoLaunchController.APP_STATE_BITS;
					if (SHOW_LOG) Log.i(TAG, autoLaunchApp.packageName + " exists in blacklist, appState " + autoLaunchApp.appState);
				}
			} else {
				// If it's not in black list, we should use the default enable state.
				autoLaunchApp.enabled = AutoLaunchController.getDefaultEnableState(autoLaunchApp.packageName, autoLaunchApp.appFlags);
				if (SHOW_LOG) Log.i(TAG, autoLaunchApp.packageName + " is syste app, enabled " + autoLaunchApp.enabled);
				if (SHOW_LOG) Log.i(TAG, autoLaunchApp.packageName + " is use-enable app, enabled " + autoLaunchApp.enabled);
			}
		} else {
			if (SHOW_LOG) Log.i(TAG, packageName + " is not possible auto launch");
		}
		
		return autoLaunchApp;
	}
	
	public boolean isTrustedApp(String packageName) {
		// Returns true for every package in mTrustedSilentApps, system app or not; the system-flag
		// lookup only feeds a log line. A null name is not in the set, so it gives false.
		if (mTrustedSilentApps != null && mTrustedSilentApps.contains(packageName)) {
			// Do not judge if the app is a system app
			boolean retVal = false;
			if (mPm != null) {
				try {
					ApplicationInfo appInfo = mPm.getApplicationInfo(packageName, 0);
					if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
						retVal = true;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			if (retVal && SHOW_LOG) {
				Log.w(TAG, packageName + " is in trusted apps but is system app.");
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Logs each entry with a running index and its state value.
	 */
	private void dumpHashMap(HashMap<String, Integer> map) {
		int i = 0;
		for (String item : map.keySet()) {
			Log.d(TAG, i + ", package:" + item + ", state:" + map.get(item));
			i++;
		}
	}

	/**
	 * Order matters. enabled depends on the blacklist load, and the thread must start before its
	 * looper is taken. The two reload messages are queued before the observer registers, so the
	 * initial loads run ahead of any reload caused by a settings change.
	 */
	private BroadcastManagerService(Context context) {
		mContext = context;
		mPm = mContext.getPackageManager();
		// If the blacklist fails to load, enabled stays false and filterBroadcastReceiver returns
		// -1 for the life of the process.
		if (AutoLaunchController.loadBlackList()) {
			enabled = true;
		}
		
		mProtectedApps = new HashSet<String>();
	    if(SHOW_LOG) Log.i(TAG, "mProtectedApps " + mProtectedApps);
		if (YiProtectedBroadcasts.APP_WHITE_LIST != null && 
				YiProtectedBroadcasts.APP_WHITE_LIST.length > 0) {
			for (String pkg : YiProtectedBroadcasts.APP_WHITE_LIST) {
				mProtectedApps.add(pkg);
			}
		}
		if(SHOW_LOG) Log.i(TAG, "mProtectedApps " + mProtectedApps);
		
		mTrustedSilentApps = new HashSet<String>();
		if (YiProtectedBroadcasts.TRUSTED_SILENT_APPS != null && 
				YiProtectedBroadcasts.TRUSTED_SILENT_APPS.length > 0) {
			for (String pkg : YiProtectedBroadcasts.TRUSTED_SILENT_APPS) {
				mTrustedSilentApps.add(pkg);
			}
		}

		LockedAppsController.loadLockedAppsList();
		
		// This background-priority thread's looper runs both BlacklistHandler and the settings
		// observer callbacks.
		mHandlerThread = new HandlerThread("YiBMS", Process.THREAD_PRIORITY_BACKGROUND);
	    mHandlerThread.start();
	    mHandler = new BlacklistHandler(mHandlerThread.getLooper());
	    
	    // Sysblack is queued before thirdwhite, and the single thread keeps that order.
	    Message msg = mHandler.obtainMessage(SYS_BLACK_UPDATE);//send two msgs in order to get all datas before use
	    Message msg2 = mHandler.obtainMessage(THIRD_WHITE_UPDATE);
	    mHandler.sendMessage(msg);
	    mHandler.sendMessage(msg2);
	    mObserver = new SettingsObserver(mHandler, mContext);
	    mObserver.startObserving();
	}
	/**
     * Listens for changes to the sysblack and thirdwhite flag
     */
    private class SettingsObserver extends ContentObserver {
        private Context mContext;
        /**
         * Notifications arrive on the handler passed to the constructor, which is the service's
         * own thread, and each one becomes a reload message on that same queue.
         */
        private Uri mSysBlack = Settings.System.getUriFor(AutoLaunchController.SYS_BLACK_KEY);
        private Uri mThirdWhite = Settings.System.getUriFor(AutoLaunchController.THIRD_WHITE_KEY);
        SettingsObserver(Handler handler, Context context) {
            super(handler);
            mContext = context;
        }
        void startObserving() {
            final ContentResolver cr = mContext.getContentResolver();
            // notifyForDescendants is false, so only the exact setting URIs trigger callbacks.
            cr.registerContentObserver(mSysBlack, false, this);
            cr.registerContentObserver(mThirdWhite, false, this);
        }
        void stopObserving() {
            final ContentResolver cr = mContext.getContentResolver();
            // A single call unregisters both URIs, since both were registered with this observer.
            cr.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards a null URI, which falls through to the branch that reloads both lists.
            onChange(selfChange, null);
        }
        
        /*
         * Update the black list and the white list separately, depending on which one changed.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
        	// Calling equals on the stored URI lets a null uri pass through without a null check.
        	if (mSysBlack.equals(uri)) {
        		if(SHOW_LOG) Log.d(TAG, "onChange: sysBlack changed");
        		Message msg = mHandler.obtainMessage(SYS_BLACK_UPDATE);
        		mHandler.sendMessage(msg);
           } else if (mThirdWhite.equals(uri)) {
        	   if(SHOW_LOG) Log.d(TAG, "onChange: thirdWhite changed");
        	   Message msg = mHandler.obtainMessage(THIRD_WHITE_UPDATE);
        	   mHandler.sendMessage(msg);
           } else {//other changes or uri is null
        	   // For a null or unrecognized URI both lists are reloaded, sysblack first.
        	   Message msg = mHandler.obtainMessage(SYS_BLACK_UPDATE);
        	   Message msg2 = mHandler.obtainMessage(THIRD_WHITE_UPDATE);
               mHandler.sendMessage(msg);
               mHandler.sendMessage(msg2);
               if(SHOW_LOG) Log.d(TAG, "onChange: intent null or other changes");
           }
        }
    }
}
