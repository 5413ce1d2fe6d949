/*
 * Checks that starting the service host kills its own process unless both named packages are
 * installed. killedAtStartWith removes both packages, installs only the given ones, clears the
 * shadow's record of killed processes and then starts. Each call therefore sees only its own
 * package set.
 */
package com.baidu.systemverify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.baidu.service.StartHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PackageVerificationServiceTest {
    private static final String SYSTEM = "com.baidu.bsf.system";
    private static final String SERVICE = "com.baidu.bsf.service";

    private static boolean killedAtStartWith(String... packages) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).removePackage(SYSTEM);
        shadowOf(pm).removePackage(SERVICE);
        for (String p : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            shadowOf(pm).installPackage(info);
        }
        ShadowProcess.clearKilledProcesses();
        StartHelper.start();
        // Reports whether a kill of the test's own pid was recorded during that start.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void processLivesOnlyWithBothPackages() {
        assertEquals(false, killedAtStartWith(SYSTEM, SERVICE));
        assertEquals(true, killedAtStartWith(SYSTEM));
        assertEquals(true, killedAtStartWith(SERVICE));
    }
}
