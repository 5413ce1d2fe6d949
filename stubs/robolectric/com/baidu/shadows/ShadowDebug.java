/*
 * Stand-in for the host: a Robolectric shadow of android.os.Debug whose memory natives read the
 * real /proc of the machine, as they do on a device: getMemInfo fills the MEMINFO_* slots (kB)
 * from /proc/meminfo, getMemoryInfo(pid, info) takes the process's PSS (kB) from
 * /proc/<pid>/smaps_rollup (or smaps), all of it counted as other PSS; a process that is gone has
 * none. Robolectric leaves both natives empty.
 */
package com.baidu.shadows;

import android.os.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Debug.class)
public class ShadowDebug extends org.robolectric.shadows.ShadowDebug {

    /** /proc/meminfo labels in MEMINFO_* order; zram has no line there. */
    private static final String[] MEMINFO_LABELS = {
        "MemTotal", "MemFree", "Buffers", "Cached", "Shmem", "Slab", "SReclaimable", "SUnreclaim",
        "SwapTotal", "SwapFree", null, "Mapped", "VmallocUsed", "PageTables", "KernelStack",
        "KReclaimable", "Active", "Inactive", "Unevictable", "MemAvailable", "Active(anon)",
        "Inactive(anon)", "Active(file)", "Inactive(file)", "CmaTotal", "CmaFree",
    };

    @Implementation
    protected static void getMemInfo(long[] outSizes) {
        for (String line : readLines(new File("/proc/meminfo"))) {
            int colon = line.indexOf(':');
            for (int i = 0; colon > 0 && i < MEMINFO_LABELS.length && i < outSizes.length; i++) {
                if (line.substring(0, colon).equals(MEMINFO_LABELS[i])) {
                    outSizes[i] = Long.parseLong(line.substring(colon + 1).trim().split("\\s+")[0]);
                }
            }
        }
    }

    @Implementation
    protected static boolean getMemoryInfo(int pid, Debug.MemoryInfo memoryInfo) {
        File rollup = new File("/proc/" + pid + "/smaps_rollup");
        List<String> lines = readLines(rollup.exists() ? rollup : new File("/proc/" + pid + "/smaps"));
        int pss = 0;
        for (String line : lines) {
            if (line.startsWith("Pss:")) {
                pss += Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
            }
        }
        memoryInfo.otherPss = pss;
        return !lines.isEmpty();
    }

    private static List<String> readLines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (IOException e) {
            return java.util.Collections.emptyList();
        }
    }
}
