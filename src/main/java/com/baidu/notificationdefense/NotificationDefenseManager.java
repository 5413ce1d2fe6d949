/*
 * Client-side wrapper around the remote defense service registered under SERVICE_NAME. A
 * process-wide singleton holds the binder proxy looked up through ServiceManager, and each public
 * method forwards one call to it, turning a RemoteException into a debug log and a fixed fallback
 * result. getInstance rebuilds the singleton whenever the earlier lookup found no service, so a
 * later call can pick up a service that registered after the first attempt.
 */
package com.baidu.notificationdefense;

import android.app.Notification;
import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

/**
 * 
 * Notification Defense manager, add api as you need
 */
public class NotificationDefenseManager {
    private static final boolean DEBUG = true;
    private static final String TAG = "NotificationDefenseManager";

    public static final String SERVICE_NAME = "NotificationDefenseService";

    /**
     * The context argument is never read; the loop stops as soon as asInterface returns a proxy,
     * and after three empty lookups mService stays null.
     */
    private NotificationDefenseManager(Context context) {
        int cnt = 0;

        // try up to three times to connect to the service
        while (cnt++ < 3 && mService == null) {
            mService = INotificationDefenseService.Stub
                    .asInterface(ServiceManager.getService(SERVICE_NAME));
        }
    }

    private static NotificationDefenseManager sInstance;
    private static Object sInstanceLock = new Object();

    private INotificationDefenseService mService;

    public static NotificationDefenseManager getInstance(Context context) {
        synchronized (sInstanceLock) {
            // Checking mService as well as sInstance means a manager whose lookup failed is
            // replaced on the next call instead of being cached for good.
            if (sInstance == null || sInstance.mService == null) {
                sInstance = new NotificationDefenseManager(context);
            }
        }

        return sInstance;
    }

    /**
     * Get the manager instance.
     */
    public static NotificationDefenseManager getInstance() {
        // Passing null works only because the constructor ignores its context.
        return getInstance(null);
    }

    /**
     * 
     * @return true if posting notification is blocked, otherwise false;
     */
    public boolean defense(String pkg, int id, Notification notification) {

        // If the remote call fails, false is returned, so the notification is treated as not
        // blocked.
        boolean ret = false;

        try {
            ret = mService.defense(pkg, id, notification);
        } catch (RemoteException e) {
            if (DEBUG) {
                Log.d(TAG, "Service may dead");
            }
        }

        return ret;
    }

    public void setNotificationsEnabledForPackage(String pkg, boolean enabled) {
        try {
            mService.setNotificationsEnabledForPackage(pkg, enabled);
        } catch (RemoteException e) {
            if (DEBUG) {
                Log.d(TAG, "Service may dead");
            }
        }
    }

    public boolean areNotificationsEnabledForPackage(String pkg) {
        // Defaults to true, so a remote failure reports the package as enabled.
        boolean ret = true;

        try {
            ret = mService.areNotificationsEnabledForPackage(pkg);
        } catch (RemoteException e) {
            if (DEBUG) {
                Log.d(TAG, "Service may dead");
            }
        }

        return ret;
    }
}
