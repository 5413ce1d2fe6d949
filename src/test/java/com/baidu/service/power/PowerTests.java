/*
 * Shared helpers for the power tests: start and restart bring the service host up through
 * StartHelper and return the smart power service's client interface. The other helpers walk the
 * service's binder lists to a mode, a policy or a profile element by position or by id. app is a
 * static field that each start or restart sets and the test classes import statically, so it stays
 * null until one of them has run.
 */
package com.baidu.service.power;

import static com.baidu.service.StartHelper.remote;

import android.app.Application;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.baidu.service.StartHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Test helper: the smart power service from the start, reached as a client in another process. */
final class PowerTests {
    static Application app;

    /** Removes the saved modes and policies, then starts. */
    static ISmartPowerService start() {
        app = RuntimeEnvironment.getApplication();
        new File(app.getApplicationInfo().dataDir, "power_modes.xml").delete();
        new File(app.getApplicationInfo().dataDir, "power_policys.xml").delete();
        return restart();
    }

    static ISmartPowerService restart() {
        app = StartHelper.start();
        // The binder from ServiceManager goes through remote before asInterface, so calls take the
        // client path that the class comment describes.
        return ISmartPowerService.Stub.asInterface(remote(ServiceManager.getService("SmartPowerService")));
    }

    static void idle() {
        // Repeats StartHelper.idle four times, so work posted by work that has just run also gets
        // its turn.
        for (int i = 0; i < 4; i++) {
            StartHelper.idle();
        }
    }

    static void later(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        idle();
    }

    static IPowerMode mode(ISmartPowerService s, int i) throws RemoteException {
        List<IBinder> l = new ArrayList<IBinder>();
        s.getPowerModeList(l);
        return IPowerMode.Stub.asInterface(remote(l.get(i)));
    }

    static IPolicy policy(ISmartPowerService s, int i) throws RemoteException {
        List<IBinder> l = new ArrayList<IBinder>();
        s.getPolicys(l);
        return IPolicy.Stub.asInterface(remote(l.get(i)));
    }

    /** The element with this id in the profile of mode modeId. */
    static IProfileElement element(ISmartPowerService s, int modeId, int id) throws RemoteException {
        List<IBinder> l = new ArrayList<IBinder>();
        IProfile.Stub.asInterface(remote(s.getProfile(modeId))).getProfileElements(l);
        for (IBinder b : l) {
            IProfileElement e = IProfileElement.Stub.asInterface(remote(b));
            if (e.getId() == id) {
                return e;
            }
        }
        // Null when the mode's profile has no element with that id.
        return null;
    }
}
