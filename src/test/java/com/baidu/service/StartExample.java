package com.baidu.service;

import android.os.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: plays the system server's part under Robolectric. It starts the services,
 * delivers BOOT_COMPLETED and prints which services ServiceManager now returns.
 * Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        StartHelper.start();
        for (YiServiceManager.ServiceEnum se : YiServiceManager.ServiceEnum.values()) {
            boolean running = ServiceManager.getService(se.getServiceName()) != null;
            System.out.println(se.getServiceName() + ": " + (running ? "running" : "not running"));
        }
    }
}
