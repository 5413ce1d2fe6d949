package com.baidu.service.power;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryStats;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;
import com.android.internal.os.PowerProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Estimates per-app battery drain from the system battery statistics. The model adds CPU, partial
 * wakelocks, network bytes, wifi time and sensors.
 */
public class PowerStatsUtil {
    public static String TAG = "PowerStatsUtil";
    public static boolean DEBUG = true;

    private static final String UID_ANDROID_MEDIA = "android.media";
    
    /**
     * One row per application uid. percent is this row's share of the summed power of all listed
     * apps.
     */
    public static class BatterySipper implements Comparable<BatterySipper>{
        public String pkgLabel; // A String identify a package or other named app unit.
        public double power;    // Mah
        public double percent;

        public BatterySipper(String pl, double p) {
            pkgLabel = pl;
            power = p;
        }

        // Sorts in descending order of power.
        @Override
        public int compareTo(BatterySipper o) {
            // The difference is truncated to int, so powers less than 1 apart compare as equal.
            // For example, 5.7 and 5.2 give 0, and their order is not decided by power.
            return (int)(o.power - this.power);
        }
    }

    /**
     * Returns null if the statistics cannot be fetched. Otherwise returns up to three labels, in
     * descending power order, of apps holding more than 20% of total app power.
     */
    public static ArrayList<String> getTopApp(Context context){
        PackageManager pm = context.getPackageManager();

        ArrayList<BatterySipper> powerList = new ArrayList<BatterySipper>();
        double totalAppPower = 0;

        IBatteryStats batteryInfo = IBatteryStats.Stub.asInterface(ServiceManager
                .getService("batteryinfo"));
        BatteryStatsImpl stats = null;
        // The same stats type is passed to every query so that all figures cover one period.
        int which = 0;
        try {
            byte[] data = batteryInfo.getStatistics();
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so it must be reset before the parcel is
            // read.
            parcel.setDataPosition(0);

            stats = com.android.internal.os.BatteryStatsImpl.CREATOR.createFromParcel(parcel);

            // This must run before the per-uid values below are read.
            stats.distributeWorkLocked(which);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException:", e);
            return null;
        }

        PowerProfile profile = new PowerProfile(context);

        SensorManager sensorManager = (SensorManager) context
                .getSystemService(context.SENSOR_SERVICE);

        final int speedSteps = profile.getNumSpeedSteps();
        final double[] powerCpuNormal = new double[speedSteps];
        final long[] cpuSpeedStepTimes = new long[speedSteps];
        for (int p = 0; p < speedSteps; p++) {
            powerCpuNormal[p] = profile.getAveragePower(PowerProfile.POWER_CPU_ACTIVE, p);
        }

        double averageCostPerByte = getAverageDataCost(stats, profile, which);

        // Converts milliseconds to microseconds, the unit the timer queries expect.
        long uSecTime = stats.computeBatteryRealtime(SystemClock.elapsedRealtime() * 1000, which);

        final SparseArray<? extends BatteryStats.Uid> uidStats = stats.getUidStats();
        final int N = uidStats.size();

        for (int loop = 0; loop < N; loop++) {
            BatteryStats.Uid u = uidStats.valueAt(loop);

            Map<String, ? extends BatteryStats.Uid.Proc> processStats = u.getProcessStats();
            double power = 0;
            double highestDrain = 0;
            double wakelockP = 0;
            double mobileRadioP = 0;

            String packageWithHighestDrain = null;

            long cpuTime = 0;
            long cpuFgTime = 0;
            long wakelockTime = 0;
            long gpsTime= 0;


            if (processStats.size() > 0) {
                // Process CPU time
                for (Map.Entry<String, ? extends BatteryStats.Uid.Proc> ent
                        : processStats.entrySet()) {

                    BatteryStats.Uid.Proc ps = ent.getValue();

                    final long userTime = ps.getUserTime(which);
                    final long systemTime = ps.getSystemTime(which);
                    final long foregroundTime = ps.getForegroundTime(which);
                    // Process times come in 10 ms units. For example, 250 becomes 2500 ms.
                    cpuFgTime += foregroundTime * 10; // convert to millis
                    final long tmpCpuTime = (userTime + systemTime) * 10; // convert to millis
                    int totalTimeAtSpeeds = 0;
                    // Get the total first.
                    for (int step = 0; step < speedSteps; step++) {
                        cpuSpeedStepTimes[step] = ps.getTimeAtCpuSpeedStep(step, which);
                        totalTimeAtSpeeds += cpuSpeedStepTimes[step];
                    }
                    // This guards the division below. When no speed-step time is recorded, every
                    // ratio is 0 and the process adds no CPU power.
                    if (totalTimeAtSpeeds == 0) totalTimeAtSpeeds = 1;
                    // Then compute the ratio of time spent at each speed
                    double processPower = 0;
                    for (int step = 0; step < speedSteps; step++) {
                        double ratio = (double) cpuSpeedStepTimes[step] / totalTimeAtSpeeds;
                        // Each step adds CPU time weighted by its time share and its average
                        // current. For example, 2000 ms spent entirely at a 100 mA step gives
                        // 200000, which becomes 200 after the division by 1000 below.
                        processPower += ratio * tmpCpuTime * powerCpuNormal[step];
                    }

                    cpuTime += tmpCpuTime;

                    if (DEBUG && processPower != 0) {
                        Log.i(TAG, String.format("process %s, cpu power=%.2f",
                                ent.getKey(), processPower / 1000));
                    }
                    power += processPower;
                    // The first process always becomes the fallback name. A holder whose name
                    // starts with "*" is replaced by the next process, whatever its drain. A
                    // higher-drain process replaces the holder only if its own name does not start
                    // with "*".
                    if (packageWithHighestDrain == null
                            || packageWithHighestDrain.startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = ent.getKey();
                    } else if (highestDrain < processPower &&
                            !ent.getKey().startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = ent.getKey();
                    }
                }
            }

            if (cpuFgTime > cpuTime) {
                if (cpuFgTime > cpuTime + 10000) {
                    Log.i(TAG, "WARNING! Cputime is more than 10 seconds behind Foreground time");
                }
                cpuTime = cpuFgTime; // Statistics may not have been gathered yet.
            }
            // Only the CPU sum is scaled here. Each term added below is already divided by 1000.
            power /= 1000;

            Map<String, ? extends BatteryStats.Uid.Wakelock> wakelockStats = u.getWakelockStats();
            for (Map.Entry<String, ? extends BatteryStats.Uid.Wakelock> wakelockEntry
                    : wakelockStats.entrySet()) {

                // Only partial wake locks are counted.
                BatteryStats.Uid.Wakelock wakelock = wakelockEntry.getValue();
                BatteryStats.Timer timer = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);
                if (timer != null) {
                    // Timer totals are in microseconds.
                    wakelockTime += timer.getTotalTimeLocked(uSecTime, which);
                }

            }
            wakelockTime /= 1000; // convert to millis

            // Wakelock milliseconds times the CPU-awake current, divided by 1000, puts this on the
            // same scale as the CPU term.
            wakelockP = (wakelockTime * profile.getAveragePower(PowerProfile.POWER_CPU_AWAKE))
                    / 1000;

            power += wakelockP;
            if (DEBUG && wakelockP != 0) {
                Log.i(TAG, String.format("wakelock power=%.2f", wakelockP));
            }
            // Add cost of tcp traffic, using the average cost per byte.
            final long tcpBytesReceived = u.getTcpBytesReceived(which);
            final long tcpBytesSent = u.getTcpBytesSent(which);
            // All TCP bytes are costed at the blended mobile/wifi rate from getAverageDataCost.
            mobileRadioP = (averageCostPerByte * (tcpBytesReceived + tcpBytesSent));
            power += mobileRadioP;
            if (DEBUG && mobileRadioP != 0) {
                Log.i(TAG, String.format("tcp power=%.2f", mobileRadioP));
            }

            // Add cost of wifi traffic

            final long wifiRunningTimeMs = u.getWifiRunningTime(uSecTime, which) / 1000;
            double wifiRunningP = wifiRunningTimeMs *
                    profile.getAveragePower(PowerProfile.POWER_WIFI_ON) / 1000;
            power += wifiRunningP;
            if (DEBUG && wifiRunningP != 0) {
                Log.i(TAG, String.format("wifi running power=%.2f", wifiRunningP));
            }

            final long wifiScanTimeMs = u.getWifiScanTime(uSecTime, which) / 1000;
            double wifiScanningP = wifiScanTimeMs *
                    profile.getAveragePower(PowerProfile.POWER_WIFI_SCAN) / 1000;
            power += wifiScanningP;
            if (DEBUG && wifiScanningP != 0) {
                Log.i(TAG, String.format("wifi scanning power=%.2f", wifiScanningP));
            }

            Map<Integer, ? extends BatteryStats.Uid.Sensor> sensorStats = u.getSensorStats();
            for (Map.Entry<Integer, ? extends BatteryStats.Uid.Sensor> sensorEntry
                    : sensorStats.entrySet()) {

                BatteryStats.Uid.Sensor sensor = sensorEntry.getValue();
                int sensorType = sensor.getHandle();
                BatteryStats.Timer timer = sensor.getSensorTime();
                long sensorTime = timer.getTotalTimeLocked(uSecTime, which) / 1000;
                double multiplier = 0;
                // GPS uses the power profile. Other sensors use the rated power reported by
                // SensorManager, and a sensor with no default entry adds 0.
                switch (sensorType) {
                    case BatteryStats.Uid.Sensor.GPS:
                        multiplier = profile.getAveragePower(PowerProfile.POWER_GPS_ON);
                        gpsTime = sensorTime;
                        break;
                    default:
                        android.hardware.Sensor sensorData =
                                sensorManager.getDefaultSensor(sensorType);
                        if (sensorData != null) {
                            multiplier = sensorData.getPower();
                        }
                }
                double sensorPower  = (multiplier * sensorTime) / 1000;
                power += sensorPower;
                if (DEBUG && sensorPower != 0) {
                    Log.i(TAG, String.format("sensor %s power=%.2f",
                            sensor.toString(), sensorPower));
                }
            }

            boolean isOtherUser = false;
            // Application uids belonging to another user are left out.
            if (UserHandle.getUserId(u.getUid()) != UserHandle.myUserId()
                    && UserHandle.getAppId(u.getUid()) >= Process.FIRST_APPLICATION_UID) {
                isOtherUser = true;
            }
            if ((power != 0 || u.getUid() == 0) && !isOtherUser) {
                // Only application uids are collected; wifi and shell uids are skipped.
                if (u.getUid() == Process.WIFI_UID
                    || u.getUid() == Process.SHELL_UID) {
                    continue;
                } else if (u.getUid() > Process.FIRST_APPLICATION_UID) {
                    String uidName = pm.getNameForUid(u.getUid());
                    String packageName = null;
                    if (uidName != null) {
                        int privatePckAndSpecifier = uidName.indexOf(':');
                        // The process suffix after ':' is dropped so that the name can be compared
                        // as a package.
                        if (privatePckAndSpecifier >= 0) {
                            // For private process, UID's package name is nothing after ':',
                            // like in 'com.sec.chaton:provider'
                            // we are sure uidName at least has one ':', so try to remove it.
                            packageName = uidName.substring(0, privatePckAndSpecifier);
                        } else {
                            packageName = uidName;
                        }
                    }
                    if(packageName != null && packageName.equals(UID_ANDROID_MEDIA))
                        continue;

                    String label = getLabelFromUid(context, u.getUid());
                    powerList.add(new BatterySipper(
                            (label != null) ? label.toString() : packageWithHighestDrain, power));
                    // The total covers listed apps only, so percentages are shares of app drain,
                    // not of device drain.
                    totalAppPower += power;
                }
            }
        }

        ArrayList<String> res = new ArrayList<String>();
        // Sorting first makes the selected labels come out in descending power order.
        Collections.sort(powerList);
        Iterator<BatterySipper> iter = powerList.iterator();
        BatterySipper b = null;

        while(iter.hasNext()) {
             b  = iter.next();
             // Every listed row has nonzero power, so the total is nonzero whenever the loop runs.
             // For example, powers 50, 30 and 20 give 0.5, 0.3 and 0.2, and the 0.2 row is not
             // selected.
             b.percent = b.power/totalAppPower;
             Log.d(TAG, "get app: " + b.pkgLabel + b.percent);
             
             // select at most 3 recent app which use more than 20% power to alter user.
            if(res.size() < 3 && b.percent > 0.2) {
                res.add(b.pkgLabel);
                Log.d(TAG, "get most app: " + b.pkgLabel + " " + b.percent);
            }
        }

        return res;
    }

    /**
     * Returns a per-byte cost averaged over mobile and wifi traffic, weighted by the bytes each
     * carried. Returns 0 when there was no traffic.
     */
    private static double getAverageDataCost(BatteryStatsImpl stats, PowerProfile profile, int which) {
        final long WIFI_BPS = 1000000;
        final long MOBILE_BPS = 200000;
        // Dividing by 3600 turns hourly average current into a per-second value.
        final double WIFI_POWER = profile.getAveragePower(PowerProfile.POWER_WIFI_ACTIVE) / 3600;
        final double MOBILE_POWER = profile.getAveragePower(PowerProfile.POWER_RADIO_ACTIVE) / 3600;

        final long mobileData = stats.getMobileTcpBytesReceived(which) +
                stats.getMobileTcpBytesSent(which);
        final long wifiData = stats.getTotalTcpBytesReceived(which) +
                stats.getTotalTcpBytesSent(which) - mobileData;


        final long radioDataUptimeMs = stats.getRadioDataUptime() / 1000;
        // The mobile rate is measured from radio uptime when there is any, and falls back to
        // MOBILE_BPS otherwise. For example, 1000000 bytes over 10000 ms gives 800000 bps.
        final long mobileBps = radioDataUptimeMs != 0
                ? mobileData * 8 * 1000 / radioDataUptimeMs
                : MOBILE_BPS;

        double mobileCostPerByte = MOBILE_POWER / (mobileBps / 8);
        double wifiCostPerByte = WIFI_POWER / (WIFI_BPS / 8);
        if (wifiData + mobileData != 0) {
            return (mobileCostPerByte * mobileData + wifiCostPerByte * wifiData)
                / (wifiData + mobileData);
        } else {
            return 0;
        }
    }
    
    /**
     * Returns the uid as a decimal string when no package owns it. With one package, returns its
     * app label, or the package name if the lookup fails. With several, returns the first
     * shared-user label found, or null if there is none.
     */
    private static String getLabelFromUid(Context context, int uid) {
        String label = null;
        
        PackageManager pm = context.getPackageManager();
        pm.getDefaultActivityIcon();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null) {
            return Integer.toString(uid);
        }
        String[] packageLabels = new String[packages.length];
        // The copy is overwritten with labels, while packages keeps the raw names for the
        // shared-user lookup below.
        System.arraycopy(packages, 0, packageLabels, 0, packages.length);

        // Convert package names to user-facing labels where possible
        for (int i = 0; i < packageLabels.length; i++) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageLabels[i], 0);
                CharSequence label1 = ai.loadLabel(pm);
                if (label1 != null) {
                    packageLabels[i] = label1.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        if (packageLabels.length == 1) {
            label = packageLabels[0];
        } else {
            for (String packageName : packages) {
                try {
                    PackageInfo pi = pm.getPackageInfo(packageName, 0);
                    if (pi.sharedUserLabel != 0) {
                        final CharSequence nm = pm.getText(packageName,
                                pi.sharedUserLabel, pi.applicationInfo);
                        if (nm != null) {
                            label = nm.toString();
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        
        return label;
    }
}
