/*
 * Stand-in for the host: the system's "package" service (IPackageManager) that ServiceManager
 * serves on a device. Robolectric registers none; this one answers the calls the code makes
 * through it (checkPermission, getPackagesForUid) from the Context's PackageManager, which
 * Robolectric keeps (packages installed with shadowOf(packageManager).installPackage).
 */
package com.baidu.shadows;

import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;

final class PackageServiceStandIn {

    private PackageServiceStandIn() {
    }

    static IBinder binder() {
        final Binder binder = new Binder();
        IPackageManager ipm = (IPackageManager) Proxy.newProxyInstance(
                IPackageManager.class.getClassLoader(), new Class<?>[] {IPackageManager.class},
                (proxy, method, args) -> {
                    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "checkPermission":
                            return pm.checkPermission((String) args[0], (String) args[1]);
                        case "getPackagesForUid":
                            return pm.getPackagesForUid((Integer) args[0]);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        binder.attachInterface(ipm, "android.content.pm.IPackageManager");
        return binder;
    }
}
