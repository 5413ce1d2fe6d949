/*
 * Finds installed apps whose manifest broadcast receivers listen for a configured set of actions,
 * and lets callers switch those receivers on or off. A lazily created singleton holds two package
 * manager handles and three lookup sets, all built once in the constructor. getAutoLaunchApps
 * parses the APK of each installed app that is neither persistent nor whitelisted, then merges the
 * result into a caller-supplied array, syncing enabled state and reporting changes through
 * BroadcastManager.updateAutoLaunchAppInfo. checkAutoLaunchAppInfo does the same reconciliation
 * for one package. setAutoLaunchEnableSetting flips the explicit state of each recorded receiver
 * and may clear the package's stopped flag.
 */
package com.baidu.security.autolaunch;

import android.app.AppGlobals;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.os.RemoteException;
import android.os.UserHandle;

import com.baidu.security.bm.AutoLaunchAppInfo;
import com.baidu.security.bm.BroadcastManager;
import com.baidu.security.bm.YiProtectedBroadcasts;
import com.baidu.security.sysop.YiSettings;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AutoLaunchAppManager {
	
	private static final String TAG = "AutoLaunchAppManager";
	
	private final static boolean SHOW_LOG = false;
	
	/**
	 * Created on the first getInstance call; the constructor needs AppGlobals' initial application
	 * to exist by then.
	 */
	private static AutoLaunchAppManager mInstance = null;
	
	/**
	 * Binder interface, used only to change a package's stopped state.
	 */
	private IPackageManager mPm = null;
	
	/**
	 * Used to list installed apps and to read and write component enabled states.
	 */
	private PackageManager mPackageManager = null;
	
	/**
	 * App Name Set, No auto launch record will be detected.
	 */
	private HashSet<String> mProtectedApps;
	
	/**
	 * Main concerned broadcast action set.
	 */
	private HashSet<String> mMainConcernActions;
	
	/**
	 * Main concerned system broadcast action set.
	 */
	private HashSet<String> mMainProtectedSystemActions;
	
	
	
	public static AutoLaunchAppManager getInstance() {
		
		if ( mInstance == null ){
			mInstance = new AutoLaunchAppManager();
		}
		
		return mInstance;
	}
	
	
	
	
	/**
	 * Returns thirdpartyEnabled unchanged when no scanned app has launch flags. Otherwise it
	 * returns the scan merged with thirdpartyEnabled, as a new array in list order. Entries may be
	 * changed in place and reported to BroadcastManager.
	 */
	public AutoLaunchAppInfo[] getAutoLaunchApps( AutoLaunchAppInfo[] thirdpartyEnabled ) {
		
		AutoLaunchAppInfo[] retVal = null;
		LinkedList<AutoLaunchAppInfo> autoLaunchAppList = new LinkedList<AutoLaunchAppInfo>();
		
		List<ApplicationInfo> allApps = getInstalledApplications(0);
		
		AutoLaunchAppInfo autoLaunchApp;
		// Persistent apps and packages in the whitelist are skipped before any APK parsing.
		for( ApplicationInfo appInfo : allApps ){
			// Persistent App
			if( (appInfo.flags & ApplicationInfo.FLAG_PERSISTENT) != 0 ){
				continue;
			}
			
			// Protected Third Party App, White List...
			if( mProtectedApps.contains(appInfo.packageName) ){
				continue;
			}
			
			autoLaunchApp = buildAutoLaunchAppInfo(appInfo.sourceDir);
			
			if( autoLaunchApp != null && autoLaunchApp.launchFlags != 0 ) {
				autoLaunchAppList.add(autoLaunchApp);
			}
		}
		if( autoLaunchAppList.size() <= 0 ){
			return thirdpartyEnabled;
		}
		
		LinkedList<AutoLaunchAppInfo> allAutoLaunchApp = null;
		// With no caller entries, the scan is returned as is: enabled reflects only component
		// settings, and the stopped state is not consulted.
		if (  thirdpartyEnabled == null || thirdpartyEnabled.length <= 0 ){
			allAutoLaunchApp = autoLaunchAppList;
		} else {	// Merge with Intent Filter Result...
			// The output starts with every caller entry. Scanned apps matched by package name
			// update those entries in place; unmatched ones are added only when disabled.
			allAutoLaunchApp = new LinkedList<AutoLaunchAppInfo>();
			for (AutoLaunchAppInfo appInfo : thirdpartyEnabled ) {
				allAutoLaunchApp.add(appInfo);
			}
			BroadcastManager bm = BroadcastManager.getInstance();
			boolean found = false;
			AutoLaunchAppInfo foundInManifest = null;
			AutoLaunchAppInfo foundByIntentFilter = null;
			boolean appStopped = false;
			for( AutoLaunchAppInfo appInfo : autoLaunchAppList ){
				
				/* Check whether the app is in the intent filter result... */
				found = false;
				foundInManifest = appInfo;
				// foundByIntentFilter is left on the last element when nothing matches, so it is
				// read only when found is true.
				for( AutoLaunchAppInfo thirdPartyAppinfo : thirdpartyEnabled ) {
					foundByIntentFilter = thirdPartyAppinfo;
					if( appInfo.packageName.equals(thirdPartyAppinfo.packageName) ){
						found = true;
						break;
					}
				}
			
				/* For apps not found in the intent filter result, check whether enabled or not... */
				appStopped = bm.isPackageStopped( foundInManifest.packageName );
				// A matched entry takes the scanned launcher map and ORs in its flags. A
				// manifest-disabled result forces the entry to disabled with
				// STATE_DISABLED_BY_THIRD_PARTY. A manifest-enabled result re-enables the entry
				// only if it was in that state. Example: entry enabled=true, scan enabled=false,
				// so the entry becomes false and DISABLED_BY_THIRD_PARTY and is reported.
				if ( found ){
					foundByIntentFilter.launchers = foundInManifest.launchers;
					foundByIntentFilter.launchFlags |= foundInManifest.launchFlags;
					if( foundInManifest.enabled != foundByIntentFilter.enabled ) {
						if( foundInManifest.enabled == true ) {
							// 1 = stopped, 0 = normal
							if( foundByIntentFilter.appState == AutoLaunchAppInfo.STATE_DISABLED_BY_THIRD_PARTY ) {
								foundByIntentFilter.enabled = true;
								foundByIntentFilter.appState = AutoLaunchAppInfo.STATE_OK;
								bm.updateAutoLaunchAppInfo( foundByIntentFilter );
							}
						} else {
							foundByIntentFilter.enabled = false;
							foundByIntentFilter.appState = AutoLaunchAppInfo.STATE_DISABLED_BY_THIRD_PARTY;
							BroadcastManager.getInstance().updateAutoLaunchAppInfo( foundByIntentFilter );
						}
					}
				} else {
					// An unmatched app counts as disabled if its package is stopped. Disabled apps
					// are put before the caller's entries; enabled unmatched apps are left out.
					// Example: app A, enabled, not stopped and not in the input, is omitted.
					boolean settingEnabled = bm.autolaunchSettingEnabled( foundInManifest.packageName );
					if ( appStopped ) {
						foundInManifest.enabled = false;
					}
					if( foundInManifest.enabled == false ){
						allAutoLaunchApp.addFirst(foundInManifest);
						// The state is marked and reported only when BroadcastManager says the
						// package's autolaunch setting is enabled.
						if ( settingEnabled ) {
							foundInManifest.appState = AutoLaunchAppInfo.STATE_DISABLED_BY_THIRD_PARTY;
							bm.updateAutoLaunchAppInfo(foundInManifest);
						}
					}
				}
			}
		}
		
		int totalAppNum = allAutoLaunchApp.size();
		if( totalAppNum > 0 ) {
			retVal = new AutoLaunchAppInfo[totalAppNum];
			Iterator<AutoLaunchAppInfo> it = allAutoLaunchApp.iterator();
			for( int i = 0; i < totalAppNum; i ++ ){
				if( it.hasNext() ){
					AutoLaunchAppInfo alAppInfo = it.next();
					retVal[i] = alAppInfo;
				}
			}
		}
		return retVal;
	}	
	
	/**
	 * Returns null for a null package name or a package the package manager cannot find. A
	 * RemoteException is swallowed and gives null. If the APK has no matching receivers,
	 * detectedApp comes back unchanged; if BroadcastManager is null, the fresh scan is returned.
	 */
	public AutoLaunchAppInfo checkAutoLaunchAppInfo( AutoLaunchAppInfo detectedApp, String packageName ) {
		if( packageName == null ){
			return null;
		}
		ApplicationInfo appInfo = null;
		try {
			appInfo = AppGlobals.getPackageManager().getApplicationInfo(packageName, 0, UserHandle.myUserId());
		} catch (RemoteException e) {
		}
		if( appInfo == null ) {
			return null;
		}
		
		AutoLaunchAppInfo checkedApp = null;
		checkedApp = buildAutoLaunchAppInfo( appInfo.sourceDir );
		if ( checkedApp == null ){
			return detectedApp;
		}

		AutoLaunchAppInfo retVal = null;
		BroadcastManager bm = BroadcastManager.getInstance();
		if ( bm == null ){
			return checkedApp;
		}
		
		// With nothing detected, the scan is returned only when it is disabled, by being stopped
		// or by having a disabled receiver; an enabled app gives null.
		if ( detectedApp == null ) {
			boolean appStopped = bm.isPackageStopped( appInfo.packageName );
			if ( appStopped ) {
				checkedApp.enabled = false;
			}
			if( checkedApp.enabled == false ) {
				boolean settingEnabled = bm.autolaunchSettingEnabled( checkedApp.packageName );
				if ( settingEnabled ) {
					checkedApp.appState = AutoLaunchAppInfo.STATE_DISABLED_BY_THIRD_PARTY;
					bm.updateAutoLaunchAppInfo(checkedApp);
				}
			
				retVal = checkedApp;
			}
		} else {
			// Same merge rule as in getAutoLaunchApps: launchers are replaced, flags ORed, and the
			// enabled state synced, with detectedApp always returned.
			detectedApp.launchers = checkedApp.launchers;
			detectedApp.launchFlags |= checkedApp.launchFlags;
			if( checkedApp.enabled != detectedApp.enabled ) {
				if( checkedApp.enabled == true ){
					if( detectedApp.appState == AutoLaunchAppInfo.STATE_DISABLED_BY_THIRD_PARTY ) {
						detectedApp.enabled = true;
						detectedApp.appState = AutoLaunchAppInfo.STATE_OK;
						bm.updateAutoLaunchAppInfo(detectedApp);
					}
				} else {
					detectedApp.enabled = false;
					detectedApp.appState = AutoLaunchAppInfo.STATE_DISABLED_BY_THIRD_PARTY;
					BroadcastManager.getInstance().updateAutoLaunchAppInfo(detectedApp);
				}
			}
			retVal = detectedApp;
		}
		
		return retVal;
	}
	
	

	/**
	 * Only receivers with an explicit state are toggled. A receiver in
	 * COMPONENT_ENABLED_STATE_DEFAULT keeps its manifest value. Example: enable=true and the
	 * receiver is DISABLED, so it is set ENABLED; a receiver in DEFAULT gets no call.
	 * DONT_KILL_APP leaves the app's process running.
	 */
	public void setAutoLaunchEnableSetting( AutoLaunchAppInfo appInfo, boolean enable ) {
		if ( appInfo.launchers == null || appInfo.launchers.size() <= 0 ) {
			return;
		}
		
		Set<ComponentName> components = appInfo.launchers.keySet();

		int enableSetting = 0;
		int enableVal = -1;
		for( ComponentName comp : components ){
			enableVal = -1;
			enableSetting = getComponentEnabledSetting( comp );
			if( enableSetting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ) {
				if( enable && enableSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ){
					enableVal = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
				}
				if( !enable && enableSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ){
					enableVal = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
				}
			}
			if( enableVal >= 0 ){
				setComponentEnabledSetting( comp, enableVal, PackageManager.DONT_KILL_APP );
			}
		}
		// Enabling an app marked STATE_DISABLED_BY_THIRD_PARTY also clears its stopped flag, since
		// Android does not deliver implicit broadcasts to stopped packages.
		if ( enable ) {
			if ( appInfo.appState == AutoLaunchAppInfo.STATE_DISABLED_BY_THIRD_PARTY ) {
				setPackageStoppedState( appInfo.packageName, false );
			}
		}
	}
	
	
	
	/**
	 * Returns null if the APK fails to parse or has no receivers, and also when no receiver action
	 * is in either action set. Each matching receiver gets one LauncherComponentInfo, keyed by
	 * ComponentName, that records its actions without duplicates and its flag bits.
	 */
	private AutoLaunchAppInfo buildAutoLaunchAppInfo( String apkFilePath ){
		AutoLaunchAppInfo retVal = null;
		PackageParser packageParser = new PackageParser();
		File sourceFile = new File(apkFilePath);
		PackageParser.Package pkg = null;
		try {
			pkg = packageParser.parsePackage(sourceFile, 0);
		} catch (PackageParser.PackageParserException e) {
		}
		if( pkg == null || pkg.receivers == null || pkg.receivers.size() <= 0 ){
			return null;
		}
		Iterator<String> it = null;
		String action = null;
		boolean actionFound = false;
		AutoLaunchAppInfo.LauncherComponentInfo launcherInfo;
		ComponentName compName = null;
		
		for ( PackageParser.Activity receiver : pkg.receivers ){
			actionFound = false;
			if( receiver.intents != null ){
				Iterator<PackageParser.ActivityIntentInfo> intentIterator = receiver.intents.iterator();
				PackageParser.ActivityIntentInfo intentInfo;
				while( intentIterator.hasNext() ){
					intentInfo = intentIterator.next();
					it =  intentInfo.actionsIterator();
					while( it.hasNext() ){
						action = it.next();
						if( mMainConcernActions.contains( action ) || mMainProtectedSystemActions.contains( action ) ){
							actionFound = true;
							
							if( retVal == null ){
								retVal = new AutoLaunchAppInfo();
								retVal.launchFlags = 0;
								retVal.packageName = pkg.packageName;
							}
							
							compName = receiver.getComponentName();
							
							LinkedList<String> foundActions = null;
							launcherInfo = null;
							
							if( retVal.launchers == null ){
								retVal.launchers = new HashMap<ComponentName, AutoLaunchAppInfo.LauncherComponentInfo>();
							} else {
								launcherInfo = retVal.launchers.get(compName);
							}
							
							if( launcherInfo == null ){
								launcherInfo = new AutoLaunchAppInfo.LauncherComponentInfo();
								launcherInfo.mComponentName = compName;
								int enableSetting = getComponentEnabledSetting( compName );
								// Any setting other than explicitly disabled, DEFAULT included,
								// counts as enabled.
								if( enableSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED ) {
									launcherInfo.mEnabled = true;
								}
								retVal.launchers.put(compName, launcherInfo);
							}
							
							// Only the first entry of MAIN_CONCERN_ACTINS sets the boot-completed
							// bit; every other matched action sets the background bit.
							if(action.equals(YiProtectedBroadcasts.MAIN_CONCERN_ACTINS[0])){
								launcherInfo.mLaunchFlags |= AutoLaunchAppInfo.AUTO_LAUNCH_TYPE_BOOT_COMPLETED;
							} else {
								launcherInfo.mLaunchFlags |= AutoLaunchAppInfo.AUTO_LAUNCH_TYPE_BACKGROUND;
							}
							
							foundActions = launcherInfo.mActions;
							if( foundActions == null ){
								launcherInfo.mActions = new LinkedList<String>();
								foundActions = launcherInfo.mActions;
							}
							if( !foundActions.contains(action) ){
								launcherInfo.mActions.add( action );
							}
						}
					}
				}
				// Recomputed after each matching receiver over all launchers so far: flags ORed,
				// enabled ANDed after reset to true. Example: one enabled boot receiver plus one
				// disabled background receiver gives both bits and enabled=false.
				if( actionFound ){
					if( retVal.launchers.size() > 0 ){
						retVal.enabled = true;
						Collection<AutoLaunchAppInfo.LauncherComponentInfo> launchers = retVal.launchers.values();
						for( AutoLaunchAppInfo.LauncherComponentInfo launcher : launchers ){
							retVal.launchFlags |= launcher.mLaunchFlags;
							retVal.enabled &= launcher.mEnabled;
						}
					}
				}
			}
		}
		
		return retVal;
	}
	
	
	private List<ApplicationInfo> getInstalledApplications( int flags ) {
		return mPackageManager.getInstalledApplications(flags);
	}
	
	private int getComponentEnabledSetting( ComponentName componentName ){
		return mPackageManager.getComponentEnabledSetting(componentName);
	}
	
	private void setComponentEnabledSetting( ComponentName componentName, int newState, int flags ){
		mPackageManager.setComponentEnabledSetting(componentName, newState, flags);
	}
	
	/**
	 * Applies to the calling user. A RemoteException means the package manager is unreachable and
	 * is rethrown unchecked.
	 */
	public void setPackageStoppedState( String packageName, boolean stopped ){
		try {
			mPm.setPackageStoppedState(packageName, stopped, UserHandle.getCallingUserId());
		} catch (RemoteException e) {
			throw new RuntimeException("Package manager has died", e);
		}
	}
	
	/**
	 * Copies the whitelist and both action arrays into hash sets for lookup. A null or empty array
	 * leaves its set empty, so then no package is whitelisted or no action of that group matches.
	 */
	private AutoLaunchAppManager() {
		mPm = AppGlobals.getPackageManager();
		mPackageManager = AppGlobals.getInitialApplication().getPackageManager();
		mProtectedApps = new HashSet<String>();
		if( YiSettings.APP_WHITE_LIST != null && YiSettings.APP_WHITE_LIST.length > 0 ) {
			for( String pkg : YiSettings.APP_WHITE_LIST ){
				mProtectedApps.add(pkg);
			}
		}
		
		mMainConcernActions = new HashSet<String>();
		if( YiProtectedBroadcasts.MAIN_CONCERN_ACTINS != null && YiProtectedBroadcasts.MAIN_CONCERN_ACTINS.length > 0 ) {
			for( String action : YiProtectedBroadcasts.MAIN_CONCERN_ACTINS ){
				mMainConcernActions.add(action);
			}
		}
		
		mMainProtectedSystemActions = new HashSet<String>();
		if( YiProtectedBroadcasts.MAIN_PROTECTED_SYSTEM_ACTIONS != null && YiProtectedBroadcasts.MAIN_PROTECTED_SYSTEM_ACTIONS.length > 0 ) {
			for( String action : YiProtectedBroadcasts.MAIN_PROTECTED_SYSTEM_ACTIONS ){
				mMainProtectedSystemActions.add(action);
			}
		}
	}
	
}
