/*
 * Stand-in for the host: a Robolectric shadow of android.app.ActivityManager that, as the system
 * server's binder calls do on a device, hands back a fresh list for each getRunningServices /
 * getRunningAppProcesses call (Robolectric's hands out its own stored list, which a caller's
 * edits would change for good) and answers getProcessMemoryInfo with one Debug.MemoryInfo per
 * pid, read through Debug.getMemoryInfo (Robolectric returns null).
 */
package com.baidu.shadows;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActivityManager.class)
public class ShadowActivityManager extends org.robolectric.shadows.ShadowActivityManager {

    @Implementation
    @Override
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        List<ActivityManager.RunningServiceInfo> services = super.getRunningServices(maxNum);
        return services == null ? null : new ArrayList<ActivityManager.RunningServiceInfo>(
                services.subList(0, Math.min(maxNum, services.size())));
    }

    @Implementation
    @Override
    protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        List<ActivityManager.RunningAppProcessInfo> processes = super.getRunningAppProcesses();
        return processes == null ? null
                : new ArrayList<ActivityManager.RunningAppProcessInfo>(processes);
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            Debug.getMemoryInfo(pids[i], infos[i]);
        }
        return infos;
    }
}
