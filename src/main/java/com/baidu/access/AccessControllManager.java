/*
 * Client-side wrapper that looks up the access-control system service by name through
 * ServiceManager and forwards the enable flag and per-package control calls to it over Binder. One
 * shared instance is kept. Each public call repeats the lookup first, so a service that registers
 * later is still picked up. Remote failures are logged, and the two queries then report false.
 */
package com.baidu.access;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class AccessControllManager {
    public static final String TAG = "AccessControllManager";
    public static final boolean DEBUG = false;
    public static final String SERVICE_NAME = "AccessControllManager";
    private IAccessControll mService;

    private static AccessControllManager sInstance;
    private static Object sInstanceLock = new Object();

    private AccessControllManager(Context c) {
        getService();
    }

    public static AccessControllManager getInstance(Context c) {
        synchronized (sInstanceLock) {
            // A cached instance with no binding is replaced, so a caller that got an unbound
            // instance before the service registered gets a fresh lookup.
            if (sInstance == null || sInstance.mService == null)
                sInstance = new AccessControllManager(c);
        }
        return sInstance;
    }

    public static AccessControllManager getInstance() {
        return getInstance(null);
    }

    private void getService() {
        int i = 0;
        // Makes up to three back-to-back lookups with no delay between them, and stops at the
        // first non-null result; when already bound it does no lookup at all.
        while (i++ < 3 && mService == null)
            mService = IAccessControll.Stub
                    .asInterface(ServiceManager.getService(SERVICE_NAME));
    }

    public void setEnabled(boolean enable) {
        getService();
        try {
            if (mService != null) {
                mService.setEnabled(enable);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
    }

    public boolean isEnabled() {
        getService();
        try {
            // Short-circuits when unbound, so false comes back without a remote call.
            return mService != null && mService.isEnabled();
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return false;
    }

    public void setControlled(String packageName, boolean enable) {
        getService();
        try {
            if (mService != null) {
                mService.setControlled(packageName, enable);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
    }

    public boolean isControlled(String packageName) {
        getService();
        try {
            return mService != null && mService.isControlled(packageName);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return false;
    }
}
