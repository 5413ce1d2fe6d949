/*
 * Checks that AccessControllManager keeps its enable flag and controlled-package set in a fixed
 * XML file and reads them back when StartHelper.start() brings the service up again.
 * StartHelper.idle() is called before each restart so that queued saves reach the file first.
 * clean() deletes the policy and its .bak before every test, so each test starts with no stored
 * policy.
 */
package com.baidu.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.baidu.service.StartHelper;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessControllTest {
    /**
     * The tests delete this file and write it by hand to control what the manager finds at start.
     */
    private static final File POLICY = new File("/data/system/access_controll_policy.xml");

    @Before
    public void clean() {
        POLICY.delete();
        // The backup is deleted together with the policy, so no file from an earlier test is left
        // behind.
        new File(POLICY.getPath() + ".bak").delete();
    }

    @Test
    public void policyIsKeptAndReadBackAtNextStart() {
        AccessControllManager m = AccessControllManager.getInstance(StartHelper.start());
        assertFalse(m.isEnabled());
        m.setEnabled(true);
        m.setControlled("a.pkg", true);
        m.setControlled("b.pkg", true);
        // Adding and then removing b.pkg checks that a removal is saved, and not only additions.
        m.setControlled("b.pkg", false);
        // Idling lets pending saves finish before the next start reads the file.
        StartHelper.idle();

        m = AccessControllManager.getInstance(StartHelper.start());
        assertTrue(m.isEnabled());
        assertTrue(m.isControlled("a.pkg"));
        assertFalse(m.isControlled("b.pkg"));

        m.setEnabled(false);
        StartHelper.idle();
        assertFalse(AccessControllManager.getInstance(StartHelper.start()).isEnabled());
    }

    /**
     * Writes a minimal policy by hand with enable="1", the given version attribute and the given
     * package elements inside blocked-packages.
     */
    private static void write(String version, String pkg) throws Exception {
        POLICY.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(POLICY)) {
            w.write("<access-controll-policy version=\"" + version + "\"><blocked-packages enable=\"1\">"
                    + pkg + "</blocked-packages></access-controll-policy>");
        }
    }

    @Test
    public void corruptPolicyStartsEmpty() throws Exception {
        // A non-numeric version: the manager must drop the whole file, including enable="1" and
        // a.pkg, yet still accept new changes.
        write("x", "<package name=\"a.pkg\"/>");
        AccessControllManager m = AccessControllManager.getInstance(StartHelper.start());
        assertFalse(m.isEnabled());
        assertFalse(m.isControlled("a.pkg"));
        m.setControlled("c.pkg", true);
        assertTrue(m.isControlled("c.pkg"));
    }

    @Test
    public void packageWrittenWithAnEndTagIsReadOnce() throws Exception {
        // The package element has a separate end tag instead of self-closing; after a save and a
        // restart, a.pkg must still sit beside c.pkg.
        write("1", "<package name=\"a.pkg\"></package>");
        AccessControllManager m = AccessControllManager.getInstance(StartHelper.start());
        m.setControlled("c.pkg", true);
        StartHelper.idle();
        m = AccessControllManager.getInstance(StartHelper.start());
        assertTrue(m.isControlled("a.pkg"));
        assertTrue(m.isControlled("c.pkg"));
    }

    @Test
    public void appWithoutThePermissionChangesNothing() {
        AccessControllManager m = AccessControllManager.getInstance(StartHelper.start());
        // Permission is denied only after getInstance, so creation succeeds but both setters must
        // throw and change nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        assertThrows(SecurityException.class, () -> m.setEnabled(true));
        assertThrows(SecurityException.class, () -> m.setControlled("a.pkg", true));
        assertFalse(m.isEnabled());
        assertFalse(m.isControlled("a.pkg"));
    }
}
