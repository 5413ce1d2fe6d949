/*
 * Starts the whole service host through StartHelper and checks that every named service is
 * registered in ServiceManager. For the four services that have a client manager, the test also
 * checks that the binder each manager holds is the very object ServiceManager returns, reading it
 * through reflection. The closing loop covers all seven names, including the three with no manager
 * in this test.
 */
package com.baidu.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.ServiceManager;

import com.baidu.access.AccessControllManager;
import com.baidu.notificationdefense.NotificationDefenseManager;
import com.baidu.security.bm.BroadcastManager;
import com.baidu.server.dp.DynamicPermissionManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YiServiceLoaderTest {

    /**
     * Reads the private mService field by reflection; getDeclaredField looks only at the manager's
     * own class, so a field declared in a superclass would throw NoSuchFieldException.
     */
    private static Object serviceOf(Object manager) throws Exception {
        Field f = manager.getClass().getDeclaredField("mService");
        f.setAccessible(true);
        return f.get(manager);
    }

    @Test
    public void startReachesEveryService() throws Exception {
        android.app.Application app = StartHelper.start();

        assertSame(ServiceManager.getService("AccessControllManager"),
                serviceOf(AccessControllManager.getInstance(app)));
        assertSame(ServiceManager.getService("NotificationDefenseService"),
                serviceOf(NotificationDefenseManager.getInstance(app)));
        assertSame(ServiceManager.getService("BroadcastManagerService"),
                serviceOf(BroadcastManager.getInstance()));
        assertSame(ServiceManager.getService("DynamicPermissionService"),
                serviceOf(DynamicPermissionManager.getInstance(app)));
        for (String name : new String[] {"AccessControllManager", "NotificationDefenseService",
                "BroadcastManagerService", "DynamicPermissionService", "Ifttt",
                "SmartPowerService", "QuickBootService"}) {
            assertNotNull(name, ServiceManager.getService(name));
        }
    }
}
