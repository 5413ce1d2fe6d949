package com.baidu.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.service.StartHelper;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessControllTest {
    private static final File POLICY = new File("/data/system/access_controll_policy.xml");

    @Before
    public void clean() {
        POLICY.delete();
        new File(POLICY.getPath() + ".bak").delete();
    }

    @Test
    public void policyIsKeptAndReadBackAtNextStart() {
        AccessControllManager m = AccessControllManager.getInstance(StartHelper.start());
        assertFalse(m.isEnabled());
        m.setEnabled(true);
        m.setControlled("a.pkg", true);
        m.setControlled("b.pkg", true);
        m.setControlled("b.pkg", false);
        StartHelper.idle();

        m = AccessControllManager.getInstance(StartHelper.start());
        assertTrue(m.isEnabled());
        assertTrue(m.isControlled("a.pkg"));
        assertFalse(m.isControlled("b.pkg"));

        m.setEnabled(false);
        StartHelper.idle();
        assertFalse(AccessControllManager.getInstance(StartHelper.start()).isEnabled());
    }

    @Test
    public void corruptPolicyStartsEmpty() throws Exception {
        POLICY.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(POLICY)) {
            w.write("<access-controll-policy version=\"x\"><blocked-packages enable=\"1\">"
                    + "<package name=\"a.pkg\"/></blocked-packages></access-controll-policy>");
        }
        AccessControllManager m = AccessControllManager.getInstance(StartHelper.start());
        assertFalse(m.isEnabled());
        assertFalse(m.isControlled("a.pkg"));
        m.setControlled("c.pkg", true);
        assertTrue(m.isControlled("c.pkg"));
    }
}
