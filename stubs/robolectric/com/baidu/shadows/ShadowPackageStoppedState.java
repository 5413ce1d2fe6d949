/*
 * Stand-in for the host: the package stopped state of the system's package manager, served
 * through ActivityThread.getPackageManager() (AppGlobals.getPackageManager(), and the
 * IPackageManager behind the Context's PackageManager). Robolectric's IPackageManager does not
 * serve setPackageStoppedState / isPackageStoppedForUser; here they set, clear and read
 * ApplicationInfo.FLAG_STOPPED of the package installed in Robolectric's PackageManager, as the
 * package manager does on a device. Every other call goes to Robolectric's IPackageManager.
 */
package com.baidu.shadows;

import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

import static org.robolectric.Shadows.shadowOf;

@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowPackageStoppedState extends ShadowActivityThread {

    @Implementation
    public static Object getPackageManager() {
        final Object host = ShadowActivityThread.getPackageManager();
        return Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setPackageStoppedState":
                            ApplicationInfo ai = installed((String) args[0]).applicationInfo;
                            if ((Boolean) args[1]) {
                                ai.flags |= ApplicationInfo.FLAG_STOPPED;
                            } else {
                                ai.flags &= ~ApplicationInfo.FLAG_STOPPED;
                            }
                            return null;
                        case "isPackageStoppedForUser":
                            return (installed((String) args[0]).applicationInfo.flags
                                    & ApplicationInfo.FLAG_STOPPED) != 0;
                        default:
                            try {
                                return method.invoke(host, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
    }

    private static PackageInfo installed(String packageName) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName);
        if (info == null) {
            throw new IllegalArgumentException("Unknown package: " + packageName);
        }
        return info;
    }
}
