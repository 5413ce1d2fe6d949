/*
 * Stand-in for the host's battery statistics: a Robolectric shadow of android.os.BatteryStatsManager,
 * whose service ("batterystats") Robolectric does not run. It serves, as getBatteryUsageStats(), the
 * battery usage statistics last given to setBatteryUsageStats (built with BatteryUsageStats.Builder),
 * as the battery stats service serves the statistics it has gathered on a device; none gathered
 * yet reads as statistics without consumers.
 */
package com.baidu.shadows;

import android.os.BatteryStatsManager;
import android.os.BatteryUsageStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BatteryStatsManager.class)
public class ShadowBatteryStatsManager {

    private static BatteryUsageStats sStats;

    public static void setBatteryUsageStats(BatteryUsageStats stats) {
        sStats = stats;
    }

    @Implementation
    protected BatteryUsageStats getBatteryUsageStats() {
        if (sStats == null) {
            return new BatteryUsageStats.Builder(new String[0]).build();
        }
        return sStats;
    }

    @Resetter
    public static void reset() {
        sStats = null;
    }
}
