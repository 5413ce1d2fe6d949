package com.baidu.server.dp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DynamicPermissionManager {
    private static final String TAG = "DynamicPermissionManager";
    private static final boolean DEBUG = true;
    private static final boolean DEBUG_CHECK_ENTRY = false;
    private static final boolean DEBUG_BACKUP = true;

    public static final String SERVICE_NAME = "DynamicPermissionService";
    /** Permission granted **/
    public static final int PERMISSION_GRANT = 0;
    /** Permission denied **/
    public static final int PERMISSION_DENY = 1;
    /** Permission undefined **/
    public static final int PERMISSION_UNDEF = 2;
    // This bit means the permission is set by user
    public static final int PERMISSION_USER = 0x00000010;
    public static final int PERMISSION_USER_GRANT = PERMISSION_USER | PERMISSION_GRANT;
    public static final int PERMISSION_USER_DENY = PERMISSION_USER | PERMISSION_DENY;

    // Check entry
    public static final int CHECK_SEND_MMS = 0x01;
    public static final int CHECK_LOCATION = 0x02;

    // Permission names
    public static final String CALL_PHONE = "android.permission.CALL_PHONE";
    public static final String SEND_SMS = "android.permission.SEND_SMS";
    public static final String CONTACTS = "dynamic.permission.CONTACTS";
    public static final String SMS = "dynamic.permission.SMS";
    public static final String CALLLOG = "dynamic.permission.CALLLOG";
    public static final String LOCATION = "dynamic.permission.LOCATION";
    final static String[] sDynPerms =
        {
            CALL_PHONE,
            SEND_SMS,
            CONTACTS,
            SMS,
            CALLLOG,
            LOCATION
        };

    static HashMap<String, String[]> sDynPermMaps = new HashMap<String, String[]>();
    static {
        sDynPermMaps.put(CALL_PHONE, new String[] { CALL_PHONE });
        sDynPermMaps.put(SEND_SMS, new String[] { SEND_SMS, "android.permission.CHANGE_NETWORK_STATE" });
        sDynPermMaps.put(CONTACTS, new String[] { "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"});
        sDynPermMaps.put(SMS, new String[] { "android.permission.READ_SMS", "android.permission.WRITE_SMS" });
        sDynPermMaps.put(CALLLOG, new String[] { "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG" });
        sDynPermMaps.put(LOCATION, new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" });
    }

    private static DynamicPermissionManager sInstance;
    private static Object sInstanceLock = new Object();
    private IDynamicPermissionService mService;
    private MyPackageManager mPm;

    private ArrayList<SyncTransport> mSyncTs = new ArrayList<SyncTransport>();

    private class MyPackageManager {
        IPackageManager mIpm;

        public MyPackageManager() {
            mIpm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        }

        public String [] getPackagesForUid(int uid) {
            try {
                return mIpm.getPackagesForUid(uid);
            } catch (RemoteException e) {
                throw new RuntimeException("Packag manager has died", e);
            }
        }

        public int checkPermission(String permName, String pkgName) {
            try {
                return mIpm.checkPermission(permName, pkgName, UserHandle.myUserId());
            } catch (RemoteException e) {
                throw new RuntimeException("Package manager has died", e);
            }
        }
    }
    private DynamicPermissionManager(Context context) {
        int cnt = 0;
        while (cnt++ < 3 && null == mService)
            mService = IDynamicPermissionService.Stub.asInterface(ServiceManager.getService(SERVICE_NAME));
        mPm = new MyPackageManager();
    }

    public static DynamicPermissionManager getInstance(Context context) {
        synchronized (sInstanceLock) {
            if (null == sInstance || null == sInstance.mService)
                sInstance = new DynamicPermissionManager(context);
        }
        return sInstance;
    }

    public static DynamicPermissionManager getInstance() {
        return getInstance(null);
    }

    /** Check if the service is on **/
    public boolean isOn() {
        boolean ret = false;
        if (null == mService)
            return ret;

        try {
            ret = mService.isOn();
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return ret;
    }

    /** Turn on permission check **/
    public void turnOn() {
        if (null == mService)
            return;
        try {
            mService.turnOn();
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
    }

    /** Turn off permission check **/
    public void turnOff() {
        if (null == mService)
            return;
        try {
            mService.turnOff();
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
    }

    /**
     * Check if a package is trusted
     * @param pkgName    package's name
     * @return true if the service reports the package as trusted, else false
     **/
    public boolean isTrusted(String pkgName) {
        boolean ret = false;
        if (null == mService)
            return ret;
        try {
            ret = mService.isTrusted(pkgName);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return ret;
    }

    /** Set trusted package **/
    public void setTrusted(String pkgName, boolean trusted) {
        if (null == mService)
            return;
        try {
            mService.setTrusted(pkgName, trusted);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
    }

    public boolean isPreInstalled(String pkgName) {
        boolean ret = false;
        if (null == mService)
            return ret;
        try {
            ret = mService.isPreInstalled(pkgName);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return ret;
    }

    /**
     * Query a package's permission
     * @param pkgName  package name
     * @param permName permission name
     * @return Permission type as reported by the service
     **/
    public int queryPermission(String pkgName, String permName) {
        int ret = PERMISSION_GRANT;
        if (null == mService)
            return ret;
        try {
            ret = mService.queryPermission(pkgName, permName);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return ret;
    }

    /**
     * Query a package's permission set. Returns null if the service call fails
     **/
    public Map<String, Integer> queryPermission(String pkgName) {
        Map<String, Integer> ret = null;
        if (null == mService)
            return ret;
        try {
            ret = mService.queryPackagePermission(pkgName);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return ret;
    }

    public void setPermission(String pkgName, String permission, int grant) {
        setPermissionWithSrc(pkgName, permission, grant, (byte) -1);
    }

    public void setPermissionWithSrc(String pkgName, String permission, int grant, byte src) {
        String [] permissions = { permission };
        int [] grants = { grant };
        setPermissionWithSrc(pkgName, permissions, grants, src);
    }

    public void setPermission(String pkgName, String[] permissions, int[] grants) {
        setPermissionWithSrc(pkgName, permissions, grants, (byte) -1);
    }

    public void setPermissionWithSrc(String pkgName, String[] permissions, int[] grants, byte src) {
        if (null == mService)
            return;
        try {
            mService.setPermissionWithSrc(pkgName, permissions, grants, src);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
    }

    /**
     * Check if an intent has the permission to send SMS/MMS,
     * @param t       SmsTransaction describes sending SMS/MMS transaction
     * @return 0 if granted, 1 if denied
     */
    private int checkSendSmsPermission(SmsTransaction t) {
        // If server not on, return GRANT
        if (!isOn())
            return PERMISSION_GRANT;
        int uid = Binder.getCallingUid();
        int pid = Binder.getCallingPid();
        long time = System.currentTimeMillis();
        int ret = PERMISSION_GRANT;
        try {
            ret = mService.checkSendSmsPermission(uid, pid, time, t);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return ret;
    }

    /**
     * Check if a piece of SMS has the permission to send,
     * @param destinationAddress the address to send to
     * @param scAddress the SMSC number
     * @param text the body of the message to send
     * @param sentIntent if not NULL this PendingIntent is broadcast when the message is successfully sent, or failed
     * @param deliveryIntent if not NULL this <code>PendingIntent</code> is broadcast when the message is delivered to the recipient
     * @return 0 if granted, 1 if denied
     */
    public int checkSendSmsPermission(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        SmsTransaction t = new SmsTransaction(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        return checkSendSmsPermission(t);
    }

    /**
     * Check if a piece of SMS has the permission to send,
     * @param destinationAddress the address to send to
     * @param scAddress the SMSC number
     * @param parts An <code>ArrayList</code> of strings that, in order,
     * comprise the original message
     * @param sentIntents If not null, an <code>ArrayList</code> of <code>PendingIntent</code>s (one for each message part) that is broadcast when the corresponding message part has been sent
     * @param deliveryIntents If not null, an <code>ArrayList</code> of <code>PendingIntent</code>s (one for each message part) that is broadcast when the corresponding message part has been delivered to the recipient
     * @return 0 if granted, 1 if denied
     */
    public int checkSendSmsPermission(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        SmsTransaction t = new SmsTransaction(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        return checkSendSmsPermission(t);
    }

    /**
     * Check if a piece of SMS has the permission to send,
     * @param destinationAddress the address to send to
     * @param scAddress the SMSC number
     * @param destinationPort the port to deliver the message to
     * @param data the body of the message to send
     * @param sentIntent if not NULL this PendingIntent is broadcast when the message is successfully sent, or failed
     * @param deliveryIntent if not NULL this <code>PendingIntent</code> is broadcast when the message is delivered to the recipient
     * @return 0 if granted, 1 if denied
     */
    public int checkSendSmsPermission(String destinationAddress, String scAddress, int destinationPort, byte [] data,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        SmsTransaction t = new SmsTransaction(destinationAddress, scAddress, destinationPort, data, sentIntent, deliveryIntent);
        return checkSendSmsPermission(t);
    }

    private int checkCallPermission(int uid, int pid, Intent intent) {
        long time = System.currentTimeMillis();
        CallTransaction t = new CallTransaction(intent);
        int ret = PERMISSION_GRANT;
        try {
            ret = mService.checkCallPermission(uid, pid, time, t);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return ret;
    }

    // Checks the call intents extracted from a batch of intents
    private int checkCallPermission(int uid, int pid, Intent [] intents) {
        long time = System.currentTimeMillis();
        CallTransaction t = new CallTransaction(intents);
        int ret = PERMISSION_GRANT;
        try {
            ret = mService.checkCallPermission(uid, pid, time, t);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return ret;
    }

    public int checkCallPermission(Intent intent) {
        // If server not on, return GRANT
        if (!isOn())
            return PERMISSION_GRANT;
        int uid = Process.myUid();
        int pid = Process.myPid();
        if (needCheck(intent, uid, pid)) {
            return checkCallPermission(uid, pid, intent);
        }
        return PERMISSION_GRANT;
    }

    public int checkCallPermission(Intent [] intents, Intent [][] intentsContainer) {
        // If server not on, return GRANT
        if (!isOn())
            return PERMISSION_GRANT;
        int uid = Process.myUid();
        int pid = Process.myPid();
        Intent [][] checkedIntents = new Intent[1][];
        if (needCheck(intents, uid, pid, intentsContainer, checkedIntents)) {
            return checkCallPermission(uid, pid, checkedIntents[0]);
        }
        return PERMISSION_GRANT;
    }

    public int checkCallPermissionFS(Intent intent) {
        // If server not on, return GRANT
        if (!isOn())
            return PERMISSION_GRANT;
        int uid = Binder.getCallingUid();
        int pid = Binder.getCallingPid();
        if (needCheck(intent, uid, pid)) {
            return checkCallPermission(uid, pid, intent);
        }
        return PERMISSION_GRANT;
    }

    private boolean needCheck(Intent intent, int uid, int pid) {
        String action = intent.getAction();
        boolean needCheck = false;
        if (Intent.ACTION_CALL.equals(action)) {
            String[] pkgs = mPm.getPackagesForUid(uid);
            if (null == pkgs) {
                return needCheck;
            }
            int ret = mPm.checkPermission(CALL_PHONE, pkgs[0]);
            if (ret == PackageManager.PERMISSION_GRANTED)
                needCheck = true;
        }
        return needCheck;
    }

    private boolean needCheck(Intent [] intents, int uid, int pid, Intent[][] intentsRef, Intent[][] checkedIntents) {
        String []pkgs = mPm.getPackagesForUid(uid);
        if (null == pkgs) {
            return false;
        }
        int ret = mPm.checkPermission(CALL_PHONE, pkgs[0]);
        if (ret == PackageManager.PERMISSION_DENIED)
            return false;
        ArrayList<Intent> uncheckedIntents = new ArrayList<Intent>();
        ArrayList<Intent> intentsToCheck = new ArrayList<Intent>();
        for (int i = 0; i < intents.length; i++) {
            if (Intent.ACTION_CALL.equals(intents[i].getAction()))
                intentsToCheck.add(intents[i]);
            else
                uncheckedIntents.add(intents[i]);
        }
        if (intentsToCheck.size() > 0) {
            intentsRef[0] = uncheckedIntents.toArray(new Intent[0]);
            checkedIntents[0] = intentsToCheck.toArray(new Intent[0]);
            return true;
        } else {
            return false;
        }
    }

    public static int getUidForPackage(PackageManager pm, String pkgName) {
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(pkgName, 0);
        }catch (PackageManager.NameNotFoundException e) {}
        if (null == pi)
            return -1;
        return pi.applicationInfo.uid;
    }

    /**
     * This function checks a sensitive permission synchronously and blocks until the result arrives.
     * Don't call this function in UI or services, etc.
     **/
    public int checkPermissionSync(String perm) {
        if (!isOn())
            return PERMISSION_GRANT;
        int uid = Process.myUid();
        int pid = Process.myPid();
        long time = System.currentTimeMillis();
        SyncTransport t = new SyncTransport();
        int ret = PERMISSION_GRANT;
        synchronized (mSyncTs) {
            mSyncTs.add(t);
        }
        try {
            synchronized (t) {
                ret = mService.checkPermissionSync(uid, pid, perm, time, t);
                if (ret == PERMISSION_GRANT) {
                    ;
                } else {
                    while (!t.hasResult()) {
                        try {
                            t.wait();
                        } catch (InterruptedException e) {}
                    }
                }
            }
            if (ret != PERMISSION_GRANT)
                ret = t.getResult();
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        synchronized (mSyncTs) {
            mSyncTs.remove(t);
        }
        return ret;
    }

    private int checkLocationSync(Object ...args) {
        return checkPermissionSync(LOCATION);
    }

    public int checkProviderPermissionSync(String authority) {
        String perm = getPermNameFromAuthority(authority);
        if (perm == null)
            return PERMISSION_GRANT;
        return checkPermissionSync(perm);
    }

    /**
     * Check sending mms in a synchronous way.
     * @param args
     * -# networkType If network type is 2, then do permission check. If network type is 0
     * and the mms request feature is enableMMS, then do permission check. Otherwise, allow.
     * -# feature The requested network feature.
     */
    private int checkSendMmsSync(Object ...args) {
        if (args == null || args.length != 2) {
            Log.e(TAG, "checkSendMms argument error, deny.");
            return PERMISSION_DENY;
        }
        int networkType = -1;
        String feature = null;
        try {
            networkType = (Integer)args[0];
            feature = (String)args[1];
        } catch (ClassCastException e) {
            Log.e(TAG, "checkSendMms argument class error, deny.");
            return PERMISSION_DENY;
        }
        int result = PERMISSION_GRANT;
        if (networkType == ConnectivityManager.TYPE_MOBILE_MMS ||
            (networkType == ConnectivityManager.TYPE_MOBILE &&
                "enableMMS".equals(feature))) {
            result = checkPermissionSync("dynamic.permission.SEND_MMS");
        }
        return result;
    }

    private String getPermNameFromAuthority(String authority) {
        String perm = null;
        if ("sms".equals(authority) ||
            "mms-sms".equals(authority) ||
            "mms".equals(authority)) {
            perm = SMS;
        } else if ("contacts".equals(authority) ||
                   "com.android.contacts".equals(authority) ||
                   "icc".equals(authority)) {
            // authority for SIM card is icc
            perm = CONTACTS;
        } else if ("call_log".equals(authority)) {
            perm = CALLLOG;
        }
        return perm;
    }

    class SyncTransport extends ISyncTransport.Stub {
        private boolean mHasResult = false;
        private int mResult;

        public void localTrans(int result) {
            mResult = result;
            mHasResult = true;
            synchronized (this) {
                notify();
            }
        }

        public int getResult() {
            return mResult;
        }

        public boolean hasResult() {
            return mHasResult;
        }
    }

    /**
     * Do permission check, this only for check synchronous permission.
     * If return PERMISSION_DENY, then you need to throw Exception to notify app.
     * For example,
     * DynamicPermissionManager.checkPermission(CHECK_SEND_MMS, true, net_type, feature);
     *
     * @param checkType Type of check permission, please refer
     * @see DynamicPermissionManager#CHECK_SEND_MMS
     * @see DynamicPermissionManager#CHECK_LOCATION
     * @param sync Is this checking synchronous?
     * @param args Variable length arguments
     * @return Permission result from DynamicPermissionManager#PERMISSION_GRANT
     * or DynamicPermissionManager#PERMISSION_DENY.
     */
    public static int checkPermission(int checkType, boolean sync,
            Object ...args) {
        int result = PERMISSION_DENY;
        DynamicPermissionManager dpm = DynamicPermissionManager.getInstance();
        switch (checkType) {
        case CHECK_SEND_MMS:
            result = dpm.checkSendMmsSync(args);
            break;
        case CHECK_LOCATION:
            // Synchronous or not is not supported yet.
            result = dpm.checkLocationSync(args);
            break;
        }
        return result;
    }

    // Backup and restore
    public int savePackage(String pkgName) {
        int perm = -1;
        if (null == mService)
            return perm;
        try {
            perm = mService.savePackage(pkgName);
        } catch (RemoteException e) {
            Log.d(TAG, "Service may dead");
        }
        return perm;
    }

    public void restorePackage(String pkgName, int perm) {
        if (perm == -1)
            return;

        int trustInt = (perm & DynamicPermissionService.PMASK_TRUST) >> DynamicPermissionService.PSHIFT_TRUST;
        if (DEBUG && DEBUG_BACKUP)
            Log.i(TAG, "restorePackage: trusted=" + trustInt);
        if (trustInt < 2) {
            boolean trust = (trustInt == 0 ? true : false);
            setTrusted(pkgName, trust);
        }
        int [] permShifts = DynamicPermissionService.sPermShifts;
        int [] permMasks = DynamicPermissionService.sPermMasks;
        if (permShifts.length != permMasks.length ||
            permShifts.length != DynamicPermissionManager.sDynPerms.length)
            return;
        ArrayList<Integer> permArray = new ArrayList<Integer>();
        ArrayList<String> permDyNameArray = new ArrayList<String>();
        for (int i = 0; i < DynamicPermissionManager.sDynPerms.length; i++) {
            int permInt = (perm & permMasks[i]) >> permShifts[i];
            if (permInt < 2) {
                permDyNameArray.add(DynamicPermissionManager.sDynPerms[i]);
                permArray.add(permInt);
            } else if (permInt == 2) {
                permDyNameArray.add(DynamicPermissionManager.sDynPerms[i]);
                permArray.add(DynamicPermissionManager.PERMISSION_USER_GRANT);
            }
        }
        int [] permInts = new int[permArray.size()];
        for (int i = 0; i < permArray.size(); i++) {
            permInts[i] = permArray.get(i);
            if (DEBUG && DEBUG_BACKUP)
                Log.i(TAG, "restorePackage: " + permDyNameArray.get(i) + "," + permInts[i]);
        }
        String [] permsStr = permDyNameArray.toArray(new String[permArray.size()]);
        setPermissionWithSrc(pkgName, permsStr, permInts, DynamicPermissionService.UBC_RESTORE);
    }
}
