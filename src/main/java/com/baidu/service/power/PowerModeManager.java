/*
 * Holds the service's power modes and policies in a single shared instance, loading each list from
 * an XML file in the app's data directory or, when that file is absent or outside the accepted
 * size range, from a bundled XML resource. Loading and saving run as runnables posted to the
 * supplied Handler, so the lists stay empty until those runnables execute, and each list is locked
 * on itself while it is parsed or written. After boot, a registered receiver re-applies every
 * active policy, and also the battery-ok policy when the recovery setting is 1. The class also
 * keeps shared state for other callers (a reason code, the foreground package, a pending intent, a
 * data flag and a low-battery dialog) through plain getters and setters.
 */
package com.baidu.service.power;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.provider.Settings;
import android.util.Xml;

import com.android.internal.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PowerModeManager{
    private static final String TAG = "SmartPowerService";

    private Context mContext;

    private Handler mHandler;

    private String mDataDir;

    /**
     * Filled by initModes on the handler thread and locked on itself while parsed or saved.
     */
    private ArrayList<PowerMode> mModes;

    /**
     * Filled by initPolicys on the handler thread; the same lock guards parsing, saving and the
     * boot-time re-apply loop.
     */
    private ArrayList<Policy> mPolicys;

    private int mSuperReason = 0;

    private String mForegroundPackage;

    private PendingIntent mPendingIntent;

    private boolean mPreDataStatus = false;

    private AlertDialog mLowBatteryDialog;

    /**
     * Set by the first createInstance call; getInstance returns null until then.
     */
    private static PowerModeManager mInstance = null;

    private static final String MODES_XML_FILE = "power_modes.xml";
    private static final String POLICYS_XML_FILE = "power_policys.xml";

    private static final int MODE_LIST_SIZE = 2;
    private static final int POLICY_LIST_SIZE = 4;

    // Standard size for xml file of modes or policys. Used for check.
    private static final int FILE_CORRECT_SIZE = 512;
    /**
     * Modes are read from disk only when the file is longer than FILE_CORRECT_SIZE and shorter
     * than this; a modes file longer than this is replaced by the list parsed from the bundled
     * resource.
     */
    private static final int FILE_OLD_SIZE = 2560;

    private PowerModeManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mDataDir = mContext.getApplicationInfo().dataDir;

        mModes = new ArrayList<PowerMode>(MODE_LIST_SIZE);
        mPolicys = new ArrayList<Policy>(POLICY_LIST_SIZE);

        // Both calls only post to mHandler, so the lists are still empty when the constructor
        // returns; the two runnables run in posting order, modes first.
        initModes();
        initPolicys();

        // Re-apply active policies (and the recovery policy if needed) after boot
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
                    // A missing setting reads as 0, so the battery-ok policy is forced only when
                    // the flag is exactly 1.
                    int needRecovery = Settings.System.getInt(context.getContentResolver(), "battery_in_recovery", 0);
                    // Locks the same list that initPolicys fills, so a boot broadcast arriving
                    // during parsing waits for the parse to finish.
                    synchronized(mPolicys){
                        for(Policy p : mPolicys){
                            if(p.mIsActive) {
                                p.applyPolicy(mContext);
                            }
                            if(p.mId == PowerConstant.BATTERY_OK_POLICY_ID && needRecovery == 1) {
                                p.applyPolicy(mContext);
                            }
                        }
                    }
                }
            }
        };

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        mContext.registerReceiver(br, iFilter);
    }

    public static PowerModeManager createInstance(Context context, Handler handler) {
        // Later calls return the existing instance and ignore their arguments.
        if ( mInstance == null) {
            mInstance = new PowerModeManager(context, handler);
        }
        return mInstance;
    }

    public static PowerModeManager getInstance() {
        return mInstance;
    }

    public void storeModes() {
        // The write runs on the handler thread, so the caller returns before the file is written.
        mHandler.post(new Runnable() {
            public void run() {
                synchronized(mModes){
                    if ( mModes != null ) {
                        try {
                            // Create and initialise stream to file
                            File modes = new File(mDataDir, MODES_XML_FILE);
                            OutputStream outStream = null;
                            // FileOutputStream truncates any existing file, so the file ends up
                            // holding only what storePowerModes writes.
                            outStream = new FileOutputStream(modes);
                            XmlUtil.storePowerModes(mModes, outStream);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
    
    private void initModes() {
        mHandler.post(new Runnable() {
            public void run() {
                InputStream inStream = null;
                try {
                    XmlPullParser xmlParser = null;
                    // Create and initialise stream to file
                    File modes = new File(mDataDir, MODES_XML_FILE);
                    // Example: a 1000-byte file is parsed from disk, while a 300-byte or a
                    // 3000-byte file falls back to the bundled R.xml.modes resource.
                    if ( modes.exists() && ( modes.length() > FILE_CORRECT_SIZE && modes.length() < FILE_OLD_SIZE ) ) {
                        inStream = new FileInputStream(modes);
                        xmlParser = Xml.newPullParser();
                        xmlParser.setInput(inStream, null);
                    }else{
                        xmlParser = mContext.getResources().getXml(R.xml.modes);
                    }
                    
                    synchronized(mModes){
                        // On a parse failure the runnable returns before the save step, so no file
                        // is written.
                        if (!XmlUtil.parsePowerModes(mModes, xmlParser)) {
                            // Do nothing if we couldn't parse the config file
                            Log.e(TAG, "parse xml fail!");
                            if (inStream != null) {
                                inStream.close();
                            }
                            return;
                        }
                        if (inStream != null) {
                            inStream.close();
                        }
                    }
                    // Saves the parsed list when no usable file existed: missing, empty, or longer
                    // than FILE_OLD_SIZE. storeModes posts a new runnable, so the write happens
                    // after this one finishes.
                    if (!modes.exists() || modes.length() == 0 || modes.length() > FILE_OLD_SIZE) {
                        storeModes();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e){
                    e.printStackTrace();
                    // A parse exception skips the close calls inside the lock, so the stream is
                    // closed here.
                    IoUtils.closeQuietly(inStream);
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void storePolicys() {
        mHandler.post(new Runnable() {
            public void run() {

                    synchronized(mPolicys){
                        if ( mPolicys != null ) {
                            try {
                                // Create and initialise stream to file
                                File policys = new File(mDataDir, POLICYS_XML_FILE);
                                OutputStream outStream = null;
                                outStream = new FileOutputStream(policys);
                                XmlUtil.storePowerPolicys(mPolicys, outStream);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            }
        });
    }

    private void initPolicys() {
        mHandler.post(new Runnable() {
            public void run() {
                InputStream inStream = null;
                try {
                    XmlPullParser xmlParser = null;
                    // Create and initialise stream to file
                    File policys = new File(mDataDir, POLICYS_XML_FILE);
                    // Unlike modes there is no upper size bound: any policies file longer than
                    // FILE_CORRECT_SIZE is read from disk.
                    if ( policys.exists() && policys.length() > FILE_CORRECT_SIZE) {
                        inStream = new FileInputStream(policys);
                        xmlParser = Xml.newPullParser();
                        xmlParser.setInput(inStream, null);
                    }else{
                        xmlParser = mContext.getResources().getXml(R.xml.policys);
                    }
                    
                    synchronized(mPolicys){
                        if (!XmlUtil.parsePowerPolicys(mPolicys, xmlParser)) {
                            // Do nothing if we couldn't parse the config file
                            Log.e(TAG, "parse xml fail!");
                            if (inStream != null) {
                                inStream.close();
                            }
                            return;
                        }
                        if (inStream != null) {
                            inStream.close();
                        }
                    }

                    // Only a missing or empty file leads to the resource-loaded list being saved.
                    if (!policys.exists() || policys.length() == 0) {
                        storePolicys();
                    }

                    //give handler to every Policy
                    for(Policy p : mPolicys){
                        // Runs only after a successful parse; the failure path returns earlier, so
                        // those policies never receive the handler.
                        p.setHandler(mHandler);
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e){
                    e.printStackTrace();
                    IoUtils.closeQuietly(inStream);
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the live list, not a copy; inside this class it is locked only in the handler
     * runnables and the boot receiver.
     */
    public ArrayList<PowerMode> getPowerModeList( ){
        return mModes;
    }

    /**
     * Linear scan without locking; returns the first mode with a matching id, or null when none
     * matches or before initModes has run.
     */
    public PowerMode getPowerMode( int id ){
        for ( PowerMode mode : mModes ) {
            if ( id == mode.mId ) {
                return mode;
            }
        }
        return null;
    }

    public int getSuperReason() {
        return mSuperReason;
    }

    public void setSuperReason( int reason ) {
        mSuperReason = reason;
    }

    public String getForegroundPackage() {
        return mForegroundPackage;
    }

    public void setForegroundPackage( String packageName ) {
        mForegroundPackage = packageName;
    }

    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }

    public void setPendingIntent( PendingIntent intent ) {
        mPendingIntent = intent;
    }

    public boolean getPreDataStatus() {
        return mPreDataStatus;
    }

    public void setPreDataStatus( boolean preDataStatus ) {
        mPreDataStatus = preDataStatus;
    }

    public AlertDialog getDialog() {
        return mLowBatteryDialog;
    }

    public void setDialog( AlertDialog dialog ) {
        mLowBatteryDialog = dialog;
    }

    public ArrayList<Policy> getPolicys() {
        return mPolicys;
    }

    /**
     * Same first-match lookup as getPowerMode, over the policies list.
     */
    public Policy getPolicy( int id ){
        for ( Policy p : mPolicys ) {
            if ( id == p.mId ) {
                return p;
            }
        }
        return null;
    }

    /**
     * Unlike getPolicy, applies every policy whose id matches rather than just the first, using
     * the caller's context.
     */
    void applyRecoveryPolicy( Context context, int policyId ) {
        for ( Policy p : mPolicys) {
            if ( policyId == p.mId) {
                p.applyPolicy(context);
            }
        }
    }
}
