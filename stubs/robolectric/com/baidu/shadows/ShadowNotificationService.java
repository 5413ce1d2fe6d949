/*
 * Stand-in for the host's notification service (the system server's INotificationManager), which
 * Robolectric serves as a binder that does nothing. It answers cancelAllNotifications(pkg, userId)
 * by cancelling that package's notifications where Robolectric keeps them (the application's
 * NotificationManager, whose notifications are all the application's own); it serves no other call.
 */
package com.baidu.shadows;

import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = INotificationManager.Stub.class, isInAndroidSdk = false)
public class ShadowNotificationService {

    @Implementation
    protected static INotificationManager asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        return (INotificationManager) Proxy.newProxyInstance(INotificationManager.class.getClassLoader(),
                new Class<?>[] {INotificationManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("cancelAllNotifications")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    Context app = RuntimeEnvironment.getApplication();
                    if (app.getPackageName().equals(args[0])) {
                        app.getSystemService(NotificationManager.class).cancelAll();
                    }
                    return null;
                });
    }
}
