/*
 * On the first call to main, builds one instance that starts a background handler thread and
 * queues a check there, so the caller returns before the check runs. The handler asks the package
 * manager for each listed package; if any is missing it logs and kills its own process, otherwise
 * it queues a completion message. That second message runs on the same looper after the first, and
 * it stops the thread and drops the handler and context.
 */
package com.baidu.systemverify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PackageVerificationService {

    public final static String TAG = "PackageVerificationService";

    /**
     * Packages that must be installed; the check stops at the first one that is missing.
     */
    private static final String[] PREINSTALL_PACKAGES = {"com.baidu.bsf.system", "com.baidu.bsf.service"};

    private static final int MSG_CHECK_PREINSTALL_PACKAGES = 0;
    private static final int MSG_CHECK_COMPLETE = 1;

    /**
     * Set once by main; later calls see it non-null and create nothing, even after finish has run.
     */
    private static PackageVerificationService mService = null;

    private Context mContext;

    private Handler mHandler;
    private final HandlerThread mHandlerThread;
    private PackageManager mPackageManager;

    public static void main(Context context) {
        if (mService == null) {
            mService = new PackageVerificationService(context);
        }
    }

    private PackageVerificationService(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        mHandlerThread = new HandlerThread("Package_Verify");
        mHandlerThread.start();
        mHandler = new VerifyHandler(mHandlerThread.getLooper());
        // The check runs on the handler thread, not in the constructor.
        mHandler.sendEmptyMessage(MSG_CHECK_PREINSTALL_PACKAGES);
    }

    private class VerifyHandler extends Handler {
        public VerifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_CHECK_PREINSTALL_PACKAGES:
                    // check necessary preinstall packages
                    boolean installed = true;
                    // With every package present the loop ends with installed true; an empty list
                    // would also leave it true.
                    for (String pkgName : PREINSTALL_PACKAGES) {
                        installed = isPackageInstalled(pkgName);
                        if (!installed) break;
                    }

                    if (!installed) {
                        Log.d(TAG,
                                "System crash due to dependent system services missing.");
                        // Ends this process, so no completion message is sent.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                    }
                    // Queued behind this message on the same looper, so cleanup happens after the
                    // check is done.
                    sendEmptyMessage(MSG_CHECK_COMPLETE);
                    break;
                case MSG_CHECK_COMPLETE:
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private boolean isPackageInstalled(String pkgName) {
        try {
            // Only the exception matters: NameNotFoundException means not installed, and the
            // returned info is discarded.
            mPackageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * After quit the looper handles no further messages, so nothing may be sent through the
     * handler once this has run.
     */
    private void finish() {
        mHandlerThread.quit();
        mHandler = null;
        mContext = null;
    }
}
