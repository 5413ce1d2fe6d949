/*
 * Stand-in for the host: a Robolectric shadow of android.app.ActivityManagerNative whose activity
 * manager (getDefault) answers killPids by killing the listed processes, as the system server's
 * does on a device. Every other call goes to Robolectric's activity manager, which does nothing.
 */
package com.baidu.shadows;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowActivityManagerNative {

    @Implementation
    protected static IActivityManager getDefault() {
        final IActivityManager host = org.robolectric.shadows.ShadowActivityManagerNative.getDefault();
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("killPids")) {
                        for (int pid : (int[]) args[0]) {
                            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
                        }
                        return true;
                    }
                    try {
                        return method.invoke(host, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
