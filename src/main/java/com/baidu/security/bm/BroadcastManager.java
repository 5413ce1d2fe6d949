/*
 * Client-side access point to the binder service registered as BroadcastManagerService, found
 * through ServiceManager and held in a process-wide instance returned by getInstance. Each public
 * method forwards to the service, logs when the service is absent, prints RemoteException traces,
 * and falls back to a fixed default. Auto-launch queries and updates also go through
 * AutoLaunchAppManager. Query results from the service are passed to it before being returned, and
 * enabled items that carry component data are applied to it before the service is told.
 */
package com.baidu.security.bm;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.baidu.security.autolaunch.AutoLaunchAppManager;

/**
 * 系统优化广播拦截管理
 * 
 * 用于向系统广播自启动组件管理模块更新或获取配置信息的类
 * 
 */
public class BroadcastManager {

    private static final String TAG = "BroadcastManager";
    private static final String SERVICE_TAG = "BroadcastManagerService";
    private static BroadcastManager mInstance = null;
    private IBroadcastManagerService mService = null; 
    /**
     * This field is static but reassigned on every constructor run, so each getInstance call that
     * rebuilds the instance also fetches the AutoLaunchAppManager instance again.
     */
    private static AutoLaunchAppManager mAutoLaunchAppManager = null;
    
    /**
     * 获取单例。
     * 
     * @return
     * 返回单例 BroadcastManager 。
     */
    public static BroadcastManager getInstance() {
        // Created on first call, and again while the service was not found. The constructor retries
        // the service lookup, so such a call can take several binder lookups.
        if (mInstance == null || mInstance.mService == null) {
            mInstance = new BroadcastManager();
        }
        return mInstance;
    }
    
	/**
	 * 获得当前自启动应用的列表。
	 * 
	 * @return 自启动应用的状态信息
	 * 
	 */
    public AutoLaunchAppInfo[] getCurrentAutoLaunchApps() {
        AutoLaunchAppInfo[] retVal = null;
        try {
            if (null != mService) {
                retVal = mService.getCurrentAutoLaunchApps();
            } else {
                Log.e(TAG, SERVICE_TAG + " has not been started");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Runs even when the service is missing or the call failed; in that case null is handed on
        // and AutoLaunchAppManager's result is returned.
        retVal = mAutoLaunchAppManager.getAutoLaunchApps(retVal);
        return retVal;
    }
    
	/**
	 * 获取自启动状态信息。
	 * 
	 * @param pkgName 应用包名
	 * 
	 * @return 应用状态信息
	 * 
	 */
    public AutoLaunchAppInfo getAutoLaunchAppInfo(String pkgName) {
        AutoLaunchAppInfo retVal = null;
        AutoLaunchAppInfo detectResult = null;
        try {
            if (null != mService) {
                detectResult = mService.getAutoLaunchAppInfo(pkgName);
            } else {
                Log.e(TAG, SERVICE_TAG + " has not been started");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // detectResult stays null when the service is missing or the call fails, and the package
        // name is passed alongside it.
        retVal = mAutoLaunchAppManager.checkAutoLaunchAppInfo(detectResult, pkgName);
        return retVal;
    }

	/**
	 * 更新自启动状态。
	 * 
	 * @param item 自启动状态信息
	 * 
	 */
    public void updateAutoLaunchAppInfo(AutoLaunchAppInfo item) {
        if (item == null) {
            return;
        }
        // Only items with component data and auto-launch allowed are applied locally. An item read
        // from a Parcel has launchers null and goes only to the service, and a disabled item also
        // goes only to the service.
        if (item.launchers != null && item.enabled) {
	        mAutoLaunchAppManager.setAutoLaunchEnableSetting(item, item.enabled);
        }
        try {
            if (null != mService) {
                mService.updateBlackListItem(item);
            } else {
                Log.e(TAG, SERVICE_TAG + " has not been started");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 批量更新自启动状态。
     * 
     * @param newPart 自启动状态信息
     * 
     */
    public void updateAutoLaunchAppInfo(AutoLaunchAppInfo[] newPart) {
        // Null or empty arrays return early. Each element gets the same local step as in the
        // single-item version, and then the whole array goes to the service in one call.
        if (newPart == null || newPart.length <= 0) {
            return;
        }
        for (AutoLaunchAppInfo item : newPart) {
	        if (item.launchers != null && item.enabled) {
		        mAutoLaunchAppManager.setAutoLaunchEnableSetting(item, item.enabled);
            }
        }
        try {
            if (null != mService) {
                mService.updateBlackList(newPart);
            } else {
                Log.e(TAG, SERVICE_TAG + " has not been started");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

	/**
	 * 判断应用的自启动设置状态
	 * 
	 * @param packageName 应用包名
	 * 
	 * @return
	 * 应用不在黑名单中时返回 true；服务不可用时也返回 true
	 * 
	 */
    public boolean autolaunchSettingEnabled(String packageName) {
        // Defaults to true, so a missing service or a failed call reports the setting as enabled.
        boolean retVal = true;
        try {
            if (null != mService) {
                retVal = !mService.packageInBlackList(packageName);
            } else {
                Log.e(TAG, SERVICE_TAG + " has not been started");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Failures are only logged or printed; nothing is reported back to the caller.
     */
    public void recordCleanedApp(String packageName) {
        try {
            if (null != mService) {
                mService.addCleanedApp(packageName);
            } else {
                Log.e(TAG, SERVICE_TAG + " has not been started");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void recordCleanedApps(String[] packageNameArray) {
        try {
            if (null != mService) {
                mService.addCleanedApps(packageNameArray);
            } else {
                Log.e(TAG, SERVICE_TAG + " has not been started");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean isPackageStopped(String packageName) {
        // Defaults to false when the service is missing or the call fails.
        boolean retVal = false;
        try {
            if (null != mService) {
                retVal = mService.isPackageStopped(packageName);
            } else {
                Log.e(TAG, SERVICE_TAG + " has not been started");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return retVal;
    }

	/**
	 * 判断应用是否为受信任应用。
	 * 
	 * @param packageName 应用包名
	 * 
	 * @return 应用是否受信任
	 * 
	 */
    public boolean isTrustedApp(String packageName) {
        // A missing service or a failed call reports the app as not trusted.
        boolean retVal = false;
        try {
            if (null != mService) {
                retVal = mService.isTrustedApp(packageName);
            } else {
                Log.e(TAG, SERVICE_TAG + " has not been started");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * 构造函数，最多尝试 10 次获取系统服务
     */
    private BroadcastManager() {
        // Up to 10 lookups run back to back with no delay. If all of them return null, mService
        // stays null until the next getInstance(), and every method logs and returns its default.
        int i = 10;
        do {
            // asInterface wraps the binder returned by ServiceManager. A null binder yields null,
            // which keeps the loop going.
            mService = IBroadcastManagerService.Stub.asInterface(ServiceManager.getService(SERVICE_TAG));
            i--;
        } while (mService == null && i > 0);
        mAutoLaunchAppManager = AutoLaunchAppManager.getInstance();
    }
}
