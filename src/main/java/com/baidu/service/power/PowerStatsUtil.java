/*
 * Ranks applications by their share of battery drain so callers can name the heaviest consumers.
 * getTopApp reads per-uid consumption from BatteryStatsManager, keeps only application uids of the
 * current user, and turns each uid into a display label through getLabelFromUid. It returns at
 * most three labels whose share of the total collected app power is above 20%.
 */
package com.baidu.service.power;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryStatsManager;
import android.os.BatteryUsageStats;
import android.os.Process;
import android.os.UidBatteryConsumer;
import android.os.UserHandle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Estimates per-app battery drain from the system battery usage statistics, which give the power
 * each application uid consumed.
 */
public class PowerStatsUtil {
    public static String TAG = "PowerStatsUtil";
    public static boolean DEBUG = true;

    private static final String UID_ANDROID_MEDIA = "android.media";
    
    public static class BatterySipper implements Comparable<BatterySipper>{
        public String pkgLabel; // A String identify a package or other named app unit.
        public double power;    // Mah
        /**
         * Fraction of the summed app power, from 0 to 1, filled in by getTopApp after all entries
         * are collected.
         */
        public double percent;

        public BatterySipper(String label, double power) {
            pkgLabel = label;
            this.power = power;
        }

        // Sorts in descending order of power.
        @Override
        public int compareTo(BatterySipper o) {
            return Double.compare(o.power, this.power);
        }
    }

    /**
     * Returns null if the stats call throws; otherwise a list of labels, possibly empty, in
     * descending order of power.
     */
    public static ArrayList<String> getTopApp(Context context){
        PackageManager pm = context.getPackageManager();

        ArrayList<BatterySipper> powerList = new ArrayList<BatterySipper>();
        double totalAppPower = 0;

        BatteryStatsManager batteryInfo = context.getSystemService(BatteryStatsManager.class);
        BatteryUsageStats stats = null;
        try {
            stats = batteryInfo.getBatteryUsageStats();
        } catch (RuntimeException e) {
            Log.e(TAG, "RemoteException:", e);
            return null;
        }

        final List<UidBatteryConsumer> uidStats = stats.getUidBatteryConsumers();
        final int N = uidStats.size();

        for (int loop = 0; loop < N; loop++) {
            UidBatteryConsumer u = uidStats.get(loop);

            // Every uid's power is scaled by the same factor, so the later percentages do not
            // depend on it.
            double power = u.getConsumedPower() * 3600; // mAh to the mA·s these figures were in

            String packageWithHighestDrain = u.getPackageWithHighestDrain();

            boolean isOtherUser = false;
            // Application uids that belong to another user are excluded; uids below
            // FIRST_APPLICATION_UID are never marked as other-user by this test.
            if (UserHandle.getUserId(u.getUid()) != UserHandle.myUserId()
                    && UserHandle.getAppId(u.getUid()) >= Process.FIRST_APPLICATION_UID) {
                isOtherUser = true;
            }
            // Uid 0 passes this test even with zero power, but it is below FIRST_APPLICATION_UID,
            // so no branch below adds it.
            if ((power != 0 || u.getUid() == 0) && !isOtherUser) {
                // Only application uids are collected; wifi and shell uids are skipped.
                if (u.getUid() == Process.WIFI_UID
                    || u.getUid() == Process.SHELL_UID) {
                    continue;
                } else if (u.getUid() >= Process.FIRST_APPLICATION_UID) {
                    String uidName = pm.getNameForUid(u.getUid());
                    String packageName = null;
                    if (uidName != null) {
                        int privatePckAndSpecifier = uidName.indexOf(':');
                        if (privatePckAndSpecifier >= 0) {
                            // For private process, UID's package name is nothing after ':',
                            // like in 'com.sec.chaton:provider'
                            // we are sure uidName at least has one ':', so try to remove it.
                            packageName = uidName.substring(0, privatePckAndSpecifier);
                        } else {
                            packageName = uidName;
                        }
                    }
                    // Skips the uid whose name, after any ':' suffix is stripped, is
                    // android.media.
                    if(packageName != null && packageName.equals(UID_ANDROID_MEDIA))
                        continue;

                    String label = getLabelFromUid(context, u.getUid());
                    powerList.add(new BatterySipper(
                            (label != null) ? label.toString() : packageWithHighestDrain, power));
                    // The total covers only the entries added here, so each percent is a share of
                    // collected app power, not of whole-device drain.
                    totalAppPower += power;
                }
            }
        }

        ArrayList<String> res = new ArrayList<String>();
        // Descending sort means the first entries to qualify are the largest consumers.
        Collections.sort(powerList);
        Iterator<BatterySipper> iter = powerList.iterator();
        BatterySipper b = null;

        while(iter.hasNext()) {
             b  = iter.next();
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
     * Resolves a uid to a display name. If no packages map to the uid it returns the uid in
     * decimal. With one package it returns that package's label, or its package name if no label
     * loads. With several it returns the first shared-user label found, or null if none has one.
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
        // Works on a copy so that packages keeps the raw names needed for the shared-user lookup
        // below.
        System.arraycopy(packages, 0, packageLabels, 0, packages.length);

        // Convert package names to user-facing labels where possible
        for (int i = 0; i < packageLabels.length; i++) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageLabels[i], 0);
                CharSequence appLabel = ai.loadLabel(pm);
                if (appLabel != null) {
                    packageLabels[i] = appLabel.toString();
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
