/*
 * Checks that YiServiceManager finds a service only by its exact registered name: the enum
 * constant's own name, another letter case and null all give nothing, and hasService answers false
 * for null instead of throwing.
 */
package com.baidu.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YiServiceManagerTest {

    @Test
    public void lookupIsByExactServiceName() {
        assertSame(YiServiceManager.ServiceEnum.SERVICE_IFTTT, YiServiceManager.getServiceEnum("Ifttt"));
        assertTrue(YiServiceManager.hasService("AccessControllManager"));
        assertNull(YiServiceManager.getServiceEnum("SERVICE_IFTTT"));
        assertNull(YiServiceManager.getServiceEnum("ifttt"));
        assertNull(YiServiceManager.getServiceEnum(null));
        assertFalse(YiServiceManager.hasService(null));
    }
}
