package com.baidu.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: plays the system server's start, from fresh static singletons. */
public final class StartHelper {

    /** The static singletons that the services and managers keep across a sandbox. */
    private static final String[][] SINGLETONS = {
        {"com.baidu.systemverify.PackageVerificationService", "mService"},
        {"com.baidu.security.bm.BroadcastManagerService", "mService"},
        {"com.baidu.server.dp.DynamicPermissionManager", "sInstance"},
        {"com.baidu.notificationdefense.NotificationDefenseManager", "sInstance"},
        {"com.baidu.access.AccessControllManager", "sInstance"},
        {"com.baidu.service.power.PowerModeManager", "mInstance"},
        {"com.baidu.security.autolaunch.AutoLaunchAppManager", "mInstance"},
        {"com.baidu.security.bm.BroadcastManager", "mInstance"},
        {"com.baidu.security.bm.AutoLaunchController", "mBlackList"},
        {"com.baidu.security.bm.SilentAppsController", "mSilentAppsList"},
        {"com.baidu.security.bm.LockedAppsController", "mLockedAppList"},
        {"com.baidu.security.sysop.YiProcessManager", "mInstance"},
    };

    private StartHelper() {
    }

    /** Gives fresh what a fresh system server has, runs YiServiceLoader.main, delivers BOOT_COMPLETED. */
    public static Application start() {
        for (String[] s : SINGLETONS) {
            set(s[0], s[1], null);
        }
        // and what a fresh system server holds fresh besides
        set("com.baidu.security.bm.AutoLaunchController", "mSystemAppBlackList", new ArrayList<String>());
        set("com.baidu.security.bm.AutoLaunchController", "mThirdAppWhiteList", new ArrayList<String>());
        set("com.baidu.service.power.KeyguardTrigger", "mScreenOnReport", false);
        set("com.baidu.service.power.KeyguardTrigger", "mScreenOffReport", false);
        try {
            Method reset = Class.forName("com.baidu.service.power.ProfileStateMachine").getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        // the system server holds the permissions that its services ask of their callers
        shadowOf(app).grantPermissions(Manifest.permission.FORCE_STOP_PACKAGES,
                Manifest.permission.STATUS_BAR_SERVICE, Manifest.permission.WRITE_SECURE_SETTINGS);
        YiServiceLoader.main(app);
        // boot completes once the services have done the work they posted on starting
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        return app;
    }

    private static void set(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The binder as another process holds it: calls go through the Proxy and onTransact. */
    public static IBinder remote(final IBinder b) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return b.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Runs what is queued on the main looper and on every service's own looper, then what those
     * loopers handed to the main one (broadcasts sent from a service's thread).
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            try {
                shadowOf(looper).idle();
            } catch (IllegalStateException e) {
                // its service quit it meanwhile (PackageVerificationService does once it has checked)
                try {
                    looper.getThread().join(5000);
                } catch (InterruptedException ie) {
                    throw e;
                }
                if (looper.getThread().isAlive()) {
                    throw e;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
