/*
 * Stand-in for the host: a Robolectric shadow of android.os.ServiceManager that keeps what
 * addService gets, as the system server's service manager does on a device, so the managers
 * reach the services that YiServiceLoader.main starts. It also serves the system's "package"
 * service, which Robolectric does not register (see PackageServiceStandIn).
 */
package com.baidu.shadows;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceManager extends org.robolectric.shadows.ShadowServiceManager {

    private static final Map<String, IBinder> sAdded = new HashMap<String, IBinder>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        synchronized (sAdded) {
            sAdded.put(name, service);
        }
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = kept(name);
        return binder != null ? binder : org.robolectric.shadows.ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder binder = kept(name);
        return binder != null ? binder : org.robolectric.shadows.ShadowServiceManager.checkService(name);
    }

    /** What addService got under that name, else the system's "package" service stand-in. */
    private static IBinder kept(String name) {
        synchronized (sAdded) {
            IBinder binder = sAdded.get(name);
            if (binder != null) {
                return binder;
            }
        }
        return "package".equals(name) ? PackageServiceStandIn.binder() : null;
    }

    @Resetter
    public static void reset() {
        synchronized (sAdded) {
            sAdded.clear();
        }
        org.robolectric.shadows.ShadowServiceManager.reset();
    }
}
