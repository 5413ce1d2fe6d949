/*
 * Starts the system services listed in YiServiceManager.ServiceEnum in two phases. Construction
 * starts every entry of type START_TYPE_BOOTING, and the first ACTION_BOOT_COMPLETED broadcast
 * starts those of type START_TYPE_BOOT_COMPLETED. Each service is started by reflectively calling
 * its public static main(Context).
 */
package com.baidu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class YiServiceLoader {

    public static String TAG = "YiServiceLoader";

    public static int START_SERVICE_FAIL  = -1;
    public static int START_SERVICE_FALSE = 0;
    public static int START_SERVICE_OK    = 1;

    private Context mContext = null;

    public static void main(Context context) {
        new YiServiceLoader(context);
    }

    private YiServiceLoader(Context context) {
        mContext = context;

        //register boot completed broadcast
        IntentFilter filter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        // Top priority places this receiver among the first to get the boot-completed broadcast.
        filter.setPriority(Integer.MAX_VALUE);
        BootCompletedReceiver monitor = new BootCompletedReceiver();
        context.registerReceiver(monitor, filter);

        //other initialization
        startupServices(YiServiceManager.START_TYPE_BOOTING);
    }

    private class BootCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                startupServices(YiServiceManager.START_TYPE_BOOT_COMPLETED);
                // Unregisters so the boot-completed phase runs only once.
                context.unregisterReceiver(this);
            }
        }
    }

    /**
     * Returns -1 for a null class, 1 when main(Context) ran, and 0 otherwise, e.g. a class with no
     * such method; startupServices ignores the result.
     */
    private int startAService(Class<?> classObj) {
        if (classObj == null)
        {
            return START_SERVICE_FAIL;
        }

        int retVal = START_SERVICE_FALSE;
        try {
            Method m = classObj.getMethod("main", Context.class);
            if (m != null) {
                // main is static, so the object passed as receiver is ignored.
                m.invoke(classObj, mContext);
                retVal = START_SERVICE_OK;
            }
        } catch (NoSuchMethodException e) {
            // service not started
        } catch (IllegalAccessException e) {
            // service not started
        } catch (InvocationTargetException e) {
            // An exception thrown inside main is logged with its cause and the service counts as
            // not started.
            Log.e(TAG, "Failed to start " + classObj.getName(), e.getCause());
        }

        return retVal;
    }

    private void startupServices(int type) {
        for(YiServiceManager.ServiceEnum se:YiServiceManager.ServiceEnum.values()) {
            Class<?> serviceClass = se.getTargetClass();
            // Entries with no target class or of the other phase are skipped.
            if (serviceClass != null && se.getType() == type) {
                startAService(serviceClass);
            }
        }
    }
}
