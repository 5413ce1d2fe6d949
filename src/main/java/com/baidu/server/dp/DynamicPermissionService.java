/*
 * Gates selected phone, SMS, contacts, call-log and location operations per calling package,
 * exposed as a binder service and persisted to files in the system data directory. A check finds
 * the caller's package from its uid and pid, grants root, system and trusted packages at once, and
 * otherwise reads a stored value: granted, a remembered deny, or an "ask" value carrying the
 * GTYPE_DENY bit. Ask requests queue on a private handler thread that shows one dialog at a time.
 * The dialog's click listener answers the caller's Transaction, may store the answer, and starts
 * the next request; package broadcasts keep the table in step with installed packages.
 */
package com.baidu.server.dp;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.ServiceManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import libcore.io.IoUtils;

/**
 * Implements the binder stub. Public mutators return early unless validCaller sees a root or
 * system uid, while the check and query methods make no caller check.
 */
public class DynamicPermissionService extends IDynamicPermissionService.Stub{

	static final String TAG = "DynamicPermissionService";

	private final static boolean DEBUG = true;
	private final static boolean DEBUG_UBC = true;
	private final static boolean DEBUG_LIGHT_SCREEN = false;
	private final static boolean DEBUG_TIMEPOLICY = false;
	private final static boolean DEBUG_CHECK_ENTRY = false;
	private final static boolean DEBUG_WRITELOG = false;
	private final static boolean DEBUG_DEFAULT_PS = false;
	private final static boolean DEBUG_BACKUP = false;

	public static final String NAME = "DynamicPermissionService";

	/**
	 * Log types pack an outcome in the high nibble (0 grant, 0x10 deny) and a source in the low
	 * nibble, so 0x13 prints "DENY TIMEOUT". GTYPE_DENY also serves as the stored "ask the user"
	 * value: any stored grant with this bit set sends a check to the dialog queue.
	 */
	private final static int GTYPE_GRANT = 0;
	private final static int GTYPE_DENY = 0x10;
	private final static int GTYPE_USER = 0;
	private final static int GTYPE_REMEMBER = 1;
	private final static int GTYPE_TRUST = 2;
	private final static int GTYPE_TIMEOUT = 3;
	
	// grant mask
	final static int PMASK_GRANT = 0;
	/**
	 * Two-bit field values in packed permission words: 0 grant, 1 deny, 2 undefined. In a
	 * default-settings word, a field of 2 means there is no default for that permission.
	 */
	final static int PMASK_DENY = 1;
	final static int PMASK_UNDEF = 2;
	// call phone
	final static int PSHIFT_CALL_PHONE = 0;
	// send sms
	final static int PSHIFT_SEND_SMS = 2;
	/**
	 * Each dynamic permission owns a two-bit field at its shift, and the trust flag sits at bits
	 * 20-21. ubcReportPermissions, ubcPermToInt and savePackage index sPermShifts and sPermMasks
	 * in step with DynamicPermissionManager.sDynPerms.
	 */
	final static int PSHIFT_CONTACTS = 4;
	final static int PSHIFT_SMS = 6;
	final static int PSHIFT_CALL_LOG = 8;
	final static int PSHIFT_LOCATION = 10;
	final static int PSHIFT_TRUST = 20;
	final static int[] sPermShifts = {PSHIFT_CALL_PHONE, PSHIFT_SEND_SMS, PSHIFT_CONTACTS,
		PSHIFT_SMS, PSHIFT_CALL_LOG, PSHIFT_LOCATION};
	/**
	 * Each mask covers its own field; for example, PMASK_SMS is 0x03 << 6 = 0xC0.
	 */
	final static int PMASK_CALL_PHONE = 0x03 << PSHIFT_CALL_PHONE;
	final static int PMASK_SEND_SMS = 0x03 << PSHIFT_SEND_SMS;
	final static int PMASK_CONTACTS = 0x03 << PSHIFT_CONTACTS;
	final static int PMASK_SMS = 0x03 << PSHIFT_SMS;
	final static int PMASK_CALL_LOG = 0x03 << PSHIFT_CALL_LOG;
	final static int PMASK_LOCATION = 0x03 << PSHIFT_LOCATION;
	final static int PMASK_TRUST = 0x03 << PSHIFT_TRUST;
	final static int[] sPermMasks = {PMASK_CALL_PHONE, PMASK_SEND_SMS, PMASK_CONTACTS,
		PMASK_SMS, PMASK_CALL_LOG, PMASK_LOCATION};

	/**
	 * Serves both as the wake-lock duration in lightScreen and as the starting lifetime
	 * mTimeoutInterval for cached decisions.
	 */
	private final static long LIGHT_SCREEN_TIMEOUT = 10 * 1000; // 10s

	/**
	 * Written as the last int of the perm file. If the stored mVersion is lower, or the file has
	 * no version and leaves mVersion at 0, readFromFile rescans all packages and rewrites both
	 * files.
	 */
	private final static int VERSION = 3;
	private int mVersion;
	/**
	 * The perm file holds the on flag, mPermissions and mTrustedList. mBackupPermFile exists only
	 * while a write is in flight or after one failed, and readFromPermFile prefers it to
	 * mPermFile.
	 */
	private final File mPermFile;
	private final File mBackupPermFile;
	private final File mPreInstalledFile;

	/**
	 * Equals the MD5 output size, so the pre-installed file stores each signature digest as
	 * exactly this many raw bytes, and readDigestFile reads at most this many.
	 */
	private static final int  DIGEST_LENGTH = 16;
	// placeholder key
	private byte[] mDigestKey = new byte[DIGEST_LENGTH];
	private byte[] mPermFileDigest;
	private File mPermFileDigestFile;
	private byte[] mPreInstFileDigest;
	private File mPreInstFileDigestFile;
	/**
	 * While false, isFileIntegerity passes every file and updateDigest writes no digest file, so
	 * the .dig files play no part in loading.
	 */
	private boolean mIsCheckFi = false;

	/**
	 * Each lock serializes reads and writes of one file. The in-memory maps are guarded by their
	 * own monitors, which are taken inside these locks during serialization.
	 */
	private Object mPermFileLock = new Object();
	private Object mPreInstFileLock = new Object();
	/**
	 * Maps each dynamic permission name to the platform permissions behind it. A package gets an
	 * entry for a dynamic permission only if PackageManager grants it at least one of these.
	 */
	private static HashMap<String, String[]> sDynPermMaps = DynamicPermissionManager.sDynPermMaps;

	private Context mContext; 
	private PackageManager mPm;

	private PowerManager mPowerManager;

	/**
	 * Set once from the sticky battery broadcast, then tracked by UsbStateReceiver. The screen is
	 * lit for a dialog only in the USB_CONNECTED state.
	 */
	private int mUsbConnected = USB_UNINIT;
	private final static int USB_UNINIT = -1;
	private final static int USB_DISCONNECTED = 0;
	private final static int USB_CONNECTED = 1;

	/**
	 * Persisted as the first field of the perm file and returned by isOn.
	 */
	private boolean mIsOn = false;

	/**
	 * Package name to dynamic permission to stored value. The value is PERMISSION_GRANTED (0), a
	 * remembered dialog answer, or GTYPE_DENY to ask. queryPermission treats a missing package or
	 * permission as granted.
	 */
	private HashMap<String, HashMap<String, Integer>> mPermissions = 
		new HashMap<String, HashMap<String, Integer>>();

	/*
	 * database of pre-installed packages
	 */
	private HashMap<String, byte[]> mPreInstalled = new HashMap<String, byte[]>();

	/**
	 * Trusted packages skip every check. readFromPms and updatePackagePermission() add system apps
	 * here, and setTrusted edits the set.
	 */
	private HashSet<String> mTrustedList = new HashSet<String>();

	/**
	 * Recent dialog answers for time-policy permissions. An MSG_UD_TIMEOUT message posted
	 * mTimeoutInterval after each entry is added removes it, so a repeat request inside that
	 * window reuses the answer.
	 */
	private ArrayList<UserDecision> mUserDecisions = new ArrayList<UserDecision>();

	/**
	 * Pairs a request with an answer. isSameSession matches on uid, package and permission only,
	 * so one answer covers every pid and call time of that uid and package.
	 */
	class UserDecision {
		CheckRequest cr;
		int grant;
		public UserDecision(CheckRequest cr, int grant) {
			this.cr = cr;
			this.grant = grant;
		}
		
		public boolean isSameSession(CheckRequest cr) {
			return this.cr.isSameRequest(cr);
		}
	}
	// to handle user grant and deny decision
	private long mTimeoutInterval = LIGHT_SCREEN_TIMEOUT;// 10s
	/**
	 * Limits logging of permissions other than calls and SEND_SMS: while a matching entry is held
	 * here, writeLogIfNeeded writes no further log row for that request.
	 */
	private ArrayList<UserDecision> mTrustDecisions = new ArrayList<UserDecision>();

	/**
	 * Message codes handled by CheckHandler on mHandlerThread. Request queuing, dialog display,
	 * cache expiry and log inserts therefore all run on that one thread.
	 */
	private static final int MSG_CHECK_PERM = 1;
	private static final int MSG_UD_TIMEOUT = 2;
	private static final int MSG_TD_TIMEOUT = 3;
	private static final int MSG_WRITELOG = 4;

	private final HandlerThread mHandlerThread = new HandlerThread(NAME);
	private final CheckHandler mHandler;
	/**
	 * First-in, first-out queue of requests waiting for a dialog. Only the head is shown, and the
	 * click listener polls the head as the request its dialog answered.
	 */
	private LinkedList<CheckRequest> mCheckRequests = new LinkedList<CheckRequest>();
	
	/**
	 * Any button value other than deny or permit returns before a request is dequeued, so the
	 * request stays at the head.
	 */
	private DialogInterface.OnClickListener mDialogClickListener = 
		new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			int grant;
			switch (which) {
				case DynamicPermAlertDialog.DENY_BUTTON:
					// deny
					grant = DynamicPermissionManager.PERMISSION_DENY;
					break;
				case DynamicPermAlertDialog.PERMIT_BUTTON:
					grant = PackageManager.PERMISSION_GRANTED;
					break;
				default:
					return;
			}
			// The remembered flag stores the answer for good. isTimeout only changes the log type
			// and the metric count here.
			boolean set = ((DynamicPermAlertDialog)dialog).isRemembered();
			boolean timeout = ((DynamicPermAlertDialog)dialog).isTimeout();
			CheckRequest cr = mCheckRequests.poll();
			if (cr != null) {
				if (set) {
					// A remembered MMS answer is stored under SEND_SMS, the key checkPermission
					// also uses for MMS. With notAdd=true, nothing is stored if the package has no
					// entry for that permission.
					String realPerm = cr.perm;
					if ("dynamic.permission.SEND_MMS".equals(realPerm)) {
						realPerm = "android.permission.SEND_SMS";
					}
					setPermission(cr.pkgName, realPerm, grant, true, true);
					if (mUbcEnabled) {
						ubcReportPermissions(cr.pkgName, UBC_DIALOG, realPerm, grant);
					}
				} 
				// The cache uses cr.perm, so an MMS answer is cached as MMS and matches only later
				// MMS requests.
				if (permInTimePolicy(cr.perm)) {
					UserDecision ud = new UserDecision(cr, grant);
					synchronized(mUserDecisions) {
						mUserDecisions.add(ud);
						mHandler.sendMessageDelayed(
								Message.obtain(null, MSG_UD_TIMEOUT, ud),
								mTimeoutInterval);
					}
				}

				if (mUbcEnabled) {
					MetricBuilder builder = new MetricBuilder();
					builder.setMetricId(UBC_MI_REMEMBER);
					builder.appendINT((int)(System.currentTimeMillis() / 1000));
					builder.appendStringZ(cr.pkgName);
					// The metric count is 2 when the answer was remembered, 0 when it timed out
					// without being remembered, and 1 for a one-off answer.
					int count = set ? 2 : (timeout ? 0 : 1);
					builder.appendINT(count);
					byte[] data = builder.buffer();
					sendUbcBroadcast(UBC_MI_REMEMBER, data);
					Log.d(TAG, "send ubc broadcast "+UBC_MI_REMEMBER);
				}

				// Replies to the waiting caller, then posts an empty MSG_CHECK_PERM so
				// handleCheckRequest shows the next queued request. Without this post the queue
				// would stall.
				cr.t.trans(grant, mContext);
				Message.obtain(mHandler, MSG_CHECK_PERM, null).sendToTarget();

				// A deny that timed out and was not remembered logs as 0x13 (DENY TIMEOUT). Every
				// other answer logs with source GTYPE_USER, so a grant logs as 0.
				int gtype = (grant == PackageManager.PERMISSION_GRANTED) ? GTYPE_GRANT :
					GTYPE_DENY;
				if (grant == DynamicPermissionManager.PERMISSION_DENY) {
					if (timeout && !set) {
						gtype |= GTYPE_TIMEOUT;
					} else {
						gtype |= GTYPE_USER;
					}
				} else {
					gtype |= GTYPE_USER;
				}
				writeLog(cr.pkgName, cr.perm, gtype);
			}
		}
	};

	/**
	 * One log row. Its time is taken when the entry is built, not when handleWriteLog later
	 * inserts it on the handler thread.
	 */
	private static class LogEntry {
		public String pkg;
		public String perm;
		public int gtype;
		public long time;

		public LogEntry(String pkgName, String perm, int gtype) {
			this.pkg = pkgName;
			this.perm = perm;
			this.gtype = gtype;
			this.time = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			String res = pkg + "," + perm + ",";
			res += ((gtype & 0xF0) == GTYPE_GRANT) ? "GRANT" : "DENY";
			res += " ";
			if ((gtype & 0x0F) == GTYPE_USER) {
				res += "USER";
			} else if ((gtype & 0x0F) == GTYPE_REMEMBER) {
				res += "REMEMBER";
			} else if ((gtype & 0x0F) == GTYPE_TRUST) {
				res += "TRUST";
			} else {
				res += "TIMEOUT";
			}
			return res;
		}
	}

	/**
	 * handleWriteLog prunes after every LOG_ITEM_NUM-th insert, deleting rows older than
	 * LOG_PERSIST_TIME. That value is 604,800,000 ms, which fits in an int, so the int product
	 * does not overflow.
	 */
	private static final long LOG_ITEM_NUM = 1000; // log item for cyclin database
	private static final long LOG_PERSIST_TIME = 24 * 3600 * 1000 * 7; // 1 week 

	// ubc report
	private boolean mUbcEnabled = true;

	private static final long UBC_MI_INITSET	= 0x01001901;
	private static final long UBC_MI_REMEMBER	= 0x01001902;
	private static final long UBC_MI_DISABLE	= 0x01001903;
	private static final long UBC_MI_TRUSTED	= 0x01001904;
	private static final long UBC_MI_PERMISSIONS = 0x01001905;

	public static final byte UBC_INSTALLATION    = 0x00;
	public static final byte UBC_INITIAL_SET     = 0x01;
	public static final byte UBC_DIALOG          = 0x02;
	public static final byte UBC_SETTINGS        = 0x03;
	public static final byte UBC_RESTORE	 	= 0x04;

	// send ubc broadcast
	private void sendUbcBroadcast(long metricId, byte[] data) {
		// The metric id and payload travel as extras of one broadcast, and nothing here waits for
		// a receiver.
		Intent intent = new Intent();
		intent.setAction("yi.intent.action.UBC_SUBMITDATA");
		intent.putExtra("METRICID", metricId);
		intent.putExtra("METRICDATA", data);
		mContext.sendBroadcast(intent);
	}

	/**
	 * The payload is the current time in seconds, followed by 1 for disabled or 0 for enabled.
	 */
	private void ubcReportDisable(boolean disable) {
		MetricBuilder builder = new MetricBuilder();
		builder.setMetricId(UBC_MI_DISABLE);
		builder.appendINT((int)(System.currentTimeMillis() / 1000));
		int count = disable ? 1 : 0;
		builder.appendINT(count);
		sendUbcBroadcast(UBC_MI_DISABLE, builder.buffer());
		if (DEBUG || DEBUG_UBC) {
			Log.d(TAG, "send ubc broadcast "+UBC_MI_DISABLE);
		}
	}

	private void ubcReportTrusted(String pkgName, boolean trusted) {
		int trust = trusted ? 1 : 0;
		ubcReportTrusted(pkgName, (byte)trust);
	}

	/**
	 * The payload is the time in seconds, the package name, the trust byte and a zero type byte.
	 */
	private void ubcReportTrusted(String pkgName, byte trusted) {
		MetricBuilder builder = new MetricBuilder();
		builder.setMetricId(UBC_MI_TRUSTED);
		builder.appendINT((int)(System.currentTimeMillis() / 1000));
		builder.appendStringZ(pkgName);
		builder.appendCHAR(trusted);
		byte type = 0;
		builder.appendCHAR(type);
		sendUbcBroadcast(UBC_MI_TRUSTED, builder.buffer());
		if (DEBUG || DEBUG_UBC) {
			Log.d(TAG, "send ubc broadcast "+UBC_MI_TRUSTED + " "+ trusted);
		}
	}

	/**
	 * Builds an all-ones word in which only this permission's field is replaced. For example,
	 * grant 0 for the permission at index 1 of sDynPerms gives 0xFFFFFFFF & ~0x0C = 0xFFFFFFF3. An
	 * unknown permission sends nothing.
	 */
	private void ubcReportPermissions(String pkgName, byte src, String perm, int grant) {
		String[] dynPerms = DynamicPermissionManager.sDynPerms;
		int found = -1;
		for (int i = 0; i < dynPerms.length; i++) {
			if (dynPerms[i].equals(perm)) {
				found = i;
				break;
			}
		}
		if (found != -1) {
			int permInt = 0xFFFFFFFF;
			permInt &= ~(sPermMasks[found]);
			permInt |= (grant << sPermShifts[found]);
			ubcReportPermissions(pkgName, src, permInt);
		}
	}

	/**
	 * Shared metric layout: time in seconds, package name, source byte, then the packed permission
	 * word.
	 */
	private void ubcReportPermissions(String pkgName, byte src, int perms) {
		MetricBuilder builder = new MetricBuilder();
		builder.setMetricId(UBC_MI_PERMISSIONS);
		builder.appendINT((int)(System.currentTimeMillis() / 1000));
		builder.appendStringZ(pkgName);
		builder.appendCHAR(src);
		builder.appendINT(perms);
		sendUbcBroadcast(UBC_MI_PERMISSIONS, builder.buffer());
		if (DEBUG || DEBUG_UBC) {
			Log.d(TAG, "send ubc broadcast "+UBC_MI_PERMISSIONS + " " + src + " " +Integer.toBinaryString(perms));
		}
	}

	/**
	 * savePackage returns -1 when the package has none of the dynamic permissions stored, so only
	 * packages with entries are reported. The trust bits are inverted for the report because
	 * savePackage stores 0 for trusted.
	 */
	private void sendInitUbcBroadcast(String pkgName) {
		int perms = savePackage(pkgName);
		int trusted = -1;
		if (perms != -1) {
			trusted = (perms & PMASK_TRUST) >> PSHIFT_TRUST;
			if (trusted == 0 || trusted == 1) {
				// stored value is 0 when trusted, reported value is 1 when trusted
				trusted = (trusted == 1) ? 0 : 1;
				ubcReportTrusted(pkgName, (byte) trusted);
			}
			byte eventSrc = UBC_INSTALLATION;
			ubcReportPermissions(pkgName, eventSrc, perms);
		}
	}

	/**
	 * perms -> bit expression
	 */
	private int ubcPermToInt(String[] perms, int[] values) {
		// Starts as all ones, so unlisted permissions read as field value 3, and an ask value
		// (GTYPE_DENY bit set) becomes PMASK_UNDEF. For example, 0x10 for the permission at index
		// 2 (shift 4) gives 0xFFFFFFCF | 0x20 = 0xFFFFFFEF.
		int ret = 0xFFFFFFFF;
		String[] dynPerms = DynamicPermissionManager.sDynPerms;
		for (int i = 0; i < perms.length; i++) {
			int found = -1;
			String perm = perms[i];
			int grant = values[i];
			for (int j = 0; j < dynPerms.length; j++) {
				if (dynPerms[j].equals(perm)) {
					found = j;
					break;
				}
			}
			if (found != -1) {
				if ((grant & GTYPE_DENY) != 0) {
					grant = PMASK_UNDEF;
				}
				ret &= ~(sPermMasks[found]);
				ret |= (grant << sPermShifts[found]);
			}
		}
		return ret;
	}

	/**
	 * Only root and system uids pass, and the public setters return silently for everyone else.
	 */
	private boolean validCaller() {
		int uid = Binder.getCallingUid();
		return isSystemUser(uid);
	}

	public boolean isOn() {
		return mIsOn;
	}

	/**
	 * With sync=false, initPermissions can set the flag first and write both files itself
	 * afterwards.
	 */
	private void turnOn(boolean sync) {
		mIsOn = true;
		if (sync) {
			writeToPermFile();
		}
	}

	public void turnOn() {
		if (!validCaller()) return;
		turnOn(true);
		if (mUbcEnabled) {
			ubcReportDisable(false);
		}
	}

	private void turnOff(boolean sync) {
		mIsOn = false;
		if (sync) {
			writeToPermFile();
		}
	}

	public void turnOff() {
		if (!validCaller()) return;
		turnOff(true);
		if (mUbcEnabled) {
			ubcReportDisable(true);
		}
	}

	/**
	 * Matches the exact name only; unlike isPreInstalled, it does not check signatures.
	 */
	public boolean isTrusted(String pkgName) {
		synchronized(mTrustedList) {
			return mTrustedList.contains(pkgName);
		}
	}

	/**
	 * True only when a digest was stored for the name and the installed package's current
	 * signatures hash to the same bytes. A package reinstalled with other signatures is therefore
	 * not treated as pre-installed, and an uninstalled package gives false.
	 */
	public boolean isPreInstalled(String pkgName) {
		synchronized(mPreInstalled) {
			boolean ret = false;
			byte[] storedDigest = mPreInstalled.get(pkgName);
			if (storedDigest != null) {
				PackageInfo pi = null; 
				try {
					pi = mPm.getPackageInfo(pkgName,
							PackageManager.GET_SIGNATURES);
					byte[] digest = getSignatureDigest(pi.signatures);
					ret = Arrays.equals(storedDigest, digest);
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			return ret;
		}
	}	

	/**
	 * MD5 over all signatures in array order. Returns null if MD5 is unavailable, and the callers
	 * that store digests skip a null one.
	 */
	private byte[] getSignatureDigest(Signature[] signatures) {
		byte[] ret = null;
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			for (int i = 0; i < signatures.length; i++) {
				digester.update(signatures[i].toByteArray());
			}
			ret = digester.digest();
		} catch (NoSuchAlgorithmException e) {
		}
		return ret;
	}

	private void setTrusted(String pkgName, boolean trust, boolean sync) {
		synchronized(mTrustedList) {
			if (trust) {
				mTrustedList.add(pkgName);
			} else {
				mTrustedList.remove(pkgName);
			}
		}
		if (sync) {
			writeToPermFile();
		}
	}

	public void setTrusted(String pkgName, boolean trust) {
		if (!validCaller()) return;
		setTrusted(pkgName, trust, true);
		ubcReportTrusted(pkgName, trust);
	}

	/**
	 * An unknown package or permission defaults to granted, so only packages with stored entries
	 * are ever asked.
	 */
	public int queryPermission(String pkgName, String perm) {
		int grant = PackageManager.PERMISSION_GRANTED;
		synchronized(mPermissions) {
			HashMap<String, Integer> perms = mPermissions.get(pkgName);
			if (perms == null) return grant;
			Integer g = perms.get(perm);
			if (g == null) return grant;
			grant = g.intValue();
		}
		return grant;
	}

	/**
	 * Returns the map held in mPermissions itself, or null for an unknown package.
	 */
	public Map queryPackagePermission(String pkgName) {
		synchronized(mPermissions) {
			return mPermissions.get(pkgName);
		}
	}

	// notAdd means needn't add
	private void setPermission(String pkgName, String perm, int grant, boolean notAdd, boolean sync) {
		// Ignores names that are not dynamic permissions. With notAdd=true only an existing entry
		// is overwritten, so settings and remembered answers cannot add permissions the package
		// does not hold.
		if (!sDynPermMaps.containsKey(perm)) return;
		synchronized(mPermissions) {
			HashMap<String, Integer> perms = mPermissions.get(pkgName);
			if (perms == null) {
				if (notAdd) return;
				perms = new HashMap<String, Integer>();
			}
			if (notAdd && !perms.containsKey(perm)) return;
			perms.put(perm, grant);
			mPermissions.put(pkgName, perms);
		}
		if (sync) {
			writeToPermFile();
		}
	}

	/*
	 *	interface for settings
	 */
	public void setPermission(String pkgName, String[] perm, int[] grant) {
		setPermissionWithSrc(pkgName, perm, grant, (byte)-1);
	}

	/**
	 * Null or mismatched arrays are ignored as a whole. The loop changes memory only, one file
	 * write follows it, and src -1 marks calls that came through setPermission.
	 */
	public void setPermissionWithSrc(String pkgName, String[] perm, int[] grant, byte src) {
		if (!validCaller()) return;
		if (perm == null || grant == null || perm.length != grant.length) {
			return;
		}
		for (int i = 0; i < perm.length; i++) {
			setPermission(pkgName, perm[i], grant[i], true, false);
		}
		writeToPermFile();
		if (mUbcEnabled) {
			int permInt = ubcPermToInt(perm, grant);
			ubcReportPermissions(pkgName, src, permInt);
		}
	}

	public int checkSendSmsPermission(int uid, int pid, long time, SmsTransaction t) {
		return checkPermission(uid, pid, "android.permission.SEND_SMS", time, t);
	}

	public int checkCallPermission(int uid, int pid, long time, CallTransaction t) {
		return checkPermission(uid, pid, "android.permission.CALL_PHONE", time, t);
	}

	public int checkPermissionSync(int uid, int pid, String perm, long time, ISyncTransport it) {
		SyncTransaction t = new SyncTransaction(it);
		return checkPermission(uid, pid, perm, time, t);
	}

	/**
	 * Returns the stored grant, or for an ask a value with GTYPE_DENY set while the request waits
	 * for the dialog; the caller gets the final answer through t.trans. A plain grant returns 0
	 * without calling t.trans.
	 */
	private int checkPermission(int uid, int pid, String perm, long time, Transaction t) {
		// MMS checks look up the SEND_SMS entry, but the request keeps the MMS name for the dialog
		// text and the cache.
		String realPerm = perm;
		if ("dynamic.permission.SEND_MMS".equals(perm)) {
			realPerm = "android.permission.SEND_SMS";
		}

		if (isSystemUser(uid)) return PackageManager.PERMISSION_GRANTED;

		// If no package runs under both that pid and that uid, the request is denied at once
		// through the transaction.
		String[] pkgNames = getPackageName(uid, pid);
		if (pkgNames == null || pkgNames.length == 0) {
			t.trans(DynamicPermissionManager.PERMISSION_DENY, mContext);
			return DynamicPermissionManager.PERMISSION_DENY;
		}

		// When several packages match, only the first is checked.
		String pkgName = pkgNames[0];
		CheckRequest cr = new CheckRequest(uid, pid, pkgName, perm, time, t);
		// Trusted packages are granted, and only those that are not pre-installed get a log entry.
		if (isTrusted(pkgName)) {
			if (!isPreInstalled(pkgName)) {
				writeLogIfNeeded(cr, GTYPE_GRANT | GTYPE_TRUST);
			}
			return PackageManager.PERMISSION_GRANTED;
		}
		int grant = queryPermission(pkgName, realPerm);
		boolean[] inTimePolicy = new boolean[1];
		// An ask value may be replaced by a recent dialog answer for the same uid, package and
		// permission. inTimePolicy records this so the cached answer is not logged a second time.
		if ((grant & GTYPE_DENY) != 0) {
			grant = checkTimePolicy(cr, grant, inTimePolicy);
		}

		// If the request still needs asking, it is queued on the handler thread. A remembered deny
		// is answered now, and a grant needs no callback.
		if ((grant & GTYPE_DENY) != 0) {
			mHandler.sendMessage(Message.obtain(null, MSG_CHECK_PERM, cr));
		} else if (grant == DynamicPermissionManager.PERMISSION_DENY) {
			t.trans(DynamicPermissionManager.PERMISSION_DENY, mContext);
		}

		// Logs a stored answer as REMEMBER; for example, a remembered deny logs as 0x11.
		if (!inTimePolicy[0] && (grant & GTYPE_DENY) == 0) {
			int gtype = (grant == DynamicPermissionManager.PERMISSION_DENY) ? GTYPE_DENY : GTYPE_GRANT;
			gtype |= GTYPE_REMEMBER;
			writeLogIfNeeded(cr, gtype);
		}
		return grant;
	}

	/**
	 * Call and SEND_SMS requests are always logged. Other permissions are logged at most once per
	 * mTimeoutInterval for each uid, package and permission, tracked in mTrustDecisions.
	 */
	private void writeLogIfNeeded(CheckRequest cr, int gtype) {
		String pkgName = cr.pkgName;
		String perm = cr.perm;
		if (perm.equals("android.permission.SEND_SMS")
				|| perm.equals("android.permission.CALL_PHONE")) {
			writeLog(pkgName, perm, gtype);
		} else {
			UserDecision td = getTrustDecision(cr);
			if (td == null) {
				td = new UserDecision(cr, GTYPE_GRANT);
				synchronized(mTrustDecisions) {
					mTrustDecisions.add(td);
					mHandler.sendMessageDelayed(
							Message.obtain(null, MSG_TD_TIMEOUT, td),
							mTimeoutInterval);
				}
				writeLog(pkgName, perm, gtype);
			}
		}
	}

	/**
	 * The insert is deferred to the handler thread, so the binder thread only posts a message.
	 */
	private void writeLog(String pkgName, String perm, int gtype) {
		mHandler.sendMessage(Message.obtain(null, MSG_WRITELOG,
					new LogEntry(pkgName, perm, gtype)));
	}

	/**
	 * Only these permissions reuse dialog answers through mUserDecisions; calls and SEND_SMS get a
	 * fresh dialog for every ask.
	 */
	private boolean permInTimePolicy(String perm) {
		return (perm.equals("dynamic.permission.CONTACTS")
				|| perm.equals("dynamic.permission.SMS")
				|| perm.equals("dynamic.permission.CALLLOG")
				|| perm.equals("dynamic.permission.SEND_MMS")
				|| perm.equals("dynamic.permission.LOCATION"));
	}

	/**
	 * A linear scan; entries leave the list after mTimeoutInterval.
	 */
	private UserDecision getTrustDecision(CheckRequest cr) {
		synchronized(mTrustDecisions) {
			for (int i = 0; i < mTrustDecisions.size(); i++) {
				UserDecision ud = mTrustDecisions.get(i);
				if (ud != null && ud.isSameSession(cr)) {
					return ud;
				}
			}
		}
		return null;
	}

	private UserDecision getUserDecision(CheckRequest cr) {
		synchronized(mUserDecisions) {
			for (int i = 0; i < mUserDecisions.size(); i++) {
				UserDecision ud = mUserDecisions.get(i);
				if (ud != null && ud.isSameSession(cr)) {
					return ud;
				}
			}
		}
		return null;
	}

	/**
	 * found may be null, as in handleCheckRequest. Permissions outside the time policy return
	 * defaultGrant unchanged.
	 */
	private int checkTimePolicy(CheckRequest cr, int defaultGrant, boolean[] found) {
		int grant = defaultGrant;
		String perm = cr.perm;
		if (permInTimePolicy(perm)) {
			UserDecision ud = getUserDecision(cr);
			if (ud != null) {
				grant = ud.grant;
				if (found != null) found[0] = true;
			}
		}
		return grant;
	}

	/**
	 * If either file read fails, the tables are rebuilt from PackageManager, the service is
	 * switched on, and fresh files are written.
	 */
	private void initPermissions() {
		if (!readFromFile()) {
			readFromPms();
			turnOn(false);
			writeToFile();
		}
	}

	/**
	 * Both files must load; otherwise clearDb drops whatever was partly read, so the rebuild
	 * starts empty.
	 */
	private boolean readFromFile() {
		if (readFromPermFile() && readFromPreInstFile()) {
			if (DEBUG) Log.d(TAG, "Init from files done");
			if (mVersion < VERSION) {
				if (DEBUG) Log.d(TAG, "version not match, update permissions");
				updateAllPermission();
				writeToFile();
			}
			return true;
		}
		clearDb();
		return false;
	}

	private boolean writeToFile() {
		boolean ret = writeToPermFile();
		boolean ret2 = writeToPreInstFile();
		return ret && ret2;
	}

	/**
	 * Unlike writeToPermFile, this rewrites the file in place with no backup copy and returns
	 * false on error.
	 */
	private boolean writeToPreInstFile() {
		DataOutputStream os = null;
		synchronized(mPreInstFileLock) {
			try {
				FileOutputStream fos = new FileOutputStream(mPreInstalledFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				os = new DataOutputStream(bos);
				writePreInstalled(os);
				//this is used to sync the file
				os.flush();
				FileUtils.sync(fos);
				os.close();
				if (DEBUG) Log.d(TAG, "Write pre-installed packages done");
			} catch (IOException e) {
				IoUtils.closeQuietly(os);
				return false;
			}
		}
		return true;
	}

	/**
	 * A missing file counts as a failure, which sends initPermissions into a full rebuild.
	 */
	private boolean readFromPreInstFile() {
		DataInputStream is;
		synchronized(mPreInstFileLock) {
			if (!mPreInstalledFile.exists())
				return false;
			try {
				FileInputStream fis = new FileInputStream(mPreInstalledFile);
				BufferedInputStream bis = new BufferedInputStream(fis);
				is = new DataInputStream(bis);
				readPreInstalled(is);
				is.close();
				if (DEBUG) Log.d(TAG, "Read pre-installed packages done");
			} catch (IOException e) {
				Log.e(TAG, "Read pre-installed packages error");
				return false;
			}
		}
		return true;
	}

	//judge whether file mPermFile is tampered by others
	private boolean isFileIntegerity(File f, File digestFile) {
		// With checking on, a missing digest requires the file to be absent too; otherwise the
		// file's keyed MD5 must equal the stored digest.
		if (!mIsCheckFi) {
			return true; // true default
		}
		//get old digest
		byte[] olddigest = readDigestFile(digestFile);
		if (olddigest == null) {
			//digest not exist
			return (!f.exists());	//file exist means tampered or something wrong happened
		}
		//read and compute digest of the old file
		byte[] fdigest = computeFileDigest(f);
		if (fdigest == null)
			return false;	//something wrong happened
		//compare two digest
		boolean ret = Arrays.equals(fdigest, olddigest);
		if (!ret)
			Log.e(TAG, "File " + f.getName() + " has been changed by others!");
		return ret;
	}

	//update old digest
	private void updateDigest(File f, File digestFile) {
		// Stores the keyed digest of the freshly written file for the next isFileIntegerity check.
		if (!mIsCheckFi) {
			return;
		}
		byte[] newdigest = computeFileDigest(f);
		writeDigestFile(newdigest, digestFile);
		Log.d(TAG, "updateDigest " + newdigest.length + ":" + new String(newdigest));
	}

	//read and compute digest of file     
	private byte[] computeFileDigest(File f) {
		// Hashes the file contents followed by mDigestKey. Returns null if the file is missing or
		// cannot be read.
		if (!f.exists())
			return null;	//something wrong happened
		try {
			FileInputStream fis = new FileInputStream(f);
			BufferedInputStream is = new BufferedInputStream(fis);
			int count;
			byte[] bytes =  new byte[1024];
			MessageDigest digester = MessageDigest.getInstance("MD5");
			while ((count = is.read(bytes)) > 0)
				digester.update(bytes, 0, count);
			is.close();
			digester.update(mDigestKey, 0, mDigestKey.length);
			return digester.digest();  
		} catch (IOException e) {
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

	//read digest content from digest file
	private byte[] readDigestFile(File digestFile) {
		// Returns the bytes actually read, up to DIGEST_LENGTH, or null for a missing, empty or
		// unreadable digest file.
		if (!digestFile.exists())
			return null;
		byte[] ret = null;
		try {
			FileInputStream fis = new FileInputStream(digestFile);
			BufferedInputStream is = new BufferedInputStream(fis);
			int count;
			byte[] digest = new byte[DIGEST_LENGTH];
			if ((count = is.read(digest)) > 0)
				ret = Arrays.copyOfRange(digest, 0, count);
			is.close();
		} catch (IOException e) {
		}
		return ret;
	}
	//store digest in digest file
	private void writeDigestFile(byte[] digest, File digestFile) {
		// Errors are only swallowed, which can leave no digest file or a partial one.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(digestFile);
			BufferedOutputStream os = new BufferedOutputStream(fos);
			os.write(digest);
			os.flush();
			FileUtils.sync(fos);
			os.close();
		} catch (IOException e) {
			IoUtils.closeQuietly(fos);
		}
	}

	/**
	 * File layout: the boolean on flag, the permissions, the trusted list, then an optional int
	 * version.
	 */
	private boolean readFromPermFile() {
		DataInputStream is;
		synchronized(mPermFileLock) {
			FileInputStream fis = null;
			//read backup file first
			if (mBackupPermFile.exists()) {
				try {
					if (isFileIntegerity(mBackupPermFile, mPermFileDigestFile))
						fis = new FileInputStream(mBackupPermFile);
					else
						mBackupPermFile.delete();
					if (mPermFile.exists())
						mPermFile.delete();
				} catch (IOException e) {
				}
			}
			try {
				//read old file
				if (fis == null) {
					if (!mPermFile.exists())
						return false;
					if (!isFileIntegerity(mPermFile, mPermFileDigestFile)) {
						mPermFile.delete();
						return false;
					}    
					fis = new FileInputStream(mPermFile);
				}

				BufferedInputStream bis = new BufferedInputStream(fis);
				is = new DataInputStream(fis);
				mIsOn = is.readBoolean();
				readPermissions(is);
				readTrustedList(is);
				// Files written before versioning end here. The missing int leaves mVersion at 0,
				// which readFromFile treats as outdated.
				try {
					mVersion = is.readInt();
				} catch (IOException e) {
					if (DEBUG) Log.d(TAG, "no version number to read");
				}
				is.close();
				Log.d(TAG, "Read premissions done");
			} catch (IOException e) {
				IoUtils.closeQuietly(fis);
				return false;
			}
		}
		return true;
	}

	/**
	 * Also switches the service off; initPermissions switches it back on after rebuilding.
	 */
	private void clearDb() {
		synchronized(mPermissions) {
			mPermissions.clear();
		}
		synchronized(mTrustedList) {
			mTrustedList.clear();
		}
		synchronized(mPreInstalled) {
			mPreInstalled.clear();
		}
		mIsOn = false;
	}

	/**
	 * For each package: a UTF name, an int count, then pairs of UTF permission and int value,
	 * mirroring writePermissions. A repeated package name replaces the earlier entry.
	 */
	private void readPermissions(DataInputStream is) throws IOException {
		int count = is.readInt();
		for (int i = 0; i < count; i++) {
			String pkgName = is.readUTF();
			int permNum = is.readInt();
			HashMap<String, Integer> perms = new HashMap<String, Integer>();
			for (int j = 0; j < permNum; j++) {
				String perm = is.readUTF();
				int grant = is.readInt();
				perms.put(perm, grant);
			}
			mPermissions.put(pkgName, perms);
		}
	}

	private void readTrustedList(DataInputStream is) throws IOException {
		int count = is.readInt();
		for (int i = 0; i < count; i++) {
			String pkgName = is.readUTF();
			mTrustedList.add(pkgName);
		}
	}

	/**
	 * Each entry is a UTF name followed by DIGEST_LENGTH raw digest bytes, mirroring
	 * writePreInstalled.
	 */
	private void readPreInstalled(DataInputStream is) throws IOException {
		int count = is.readInt();
		for (int i = 0; i < count; i++) {
			String pkgName = is.readUTF();
			byte[] digest = new byte[DIGEST_LENGTH];
			is.read(digest);
			mPreInstalled.put(pkgName, digest);
		}	
	}

	/**
	 * Writes in a way that survives a crash. Before rewriting, the current file is renamed to the
	 * backup; if a backup already exists, the current file is treated as partial and deleted. The
	 * backup is removed only after a synced write succeeds.
	 */
	private boolean writeToPermFile() {
		DataOutputStream os = null;
		synchronized(mPermFileLock) {
			if (mPermFile.exists()) {
				if (!mBackupPermFile.exists()) {
					//if can successful rename
					if (!mPermFile.renameTo(mBackupPermFile))
						return false;
				} else {
					mPermFile.delete();
				}

			}

			try {
				FileOutputStream fos = new FileOutputStream(mPermFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				os = new DataOutputStream(bos);
				os.writeBoolean(mIsOn);
				writePermissions(os);
				writeTrustedList(os);
				//version number is last data in the file
				os.writeInt(VERSION);
				//this is used to sync the file
				os.flush();
				FileUtils.sync(fos);
				os.close();

				//update digest file
				updateDigest(mPermFile, mPermFileDigestFile);
				//delete backup file
				mBackupPermFile.delete();
				Log.d(TAG, "write to perm file done");
			} catch (IOException e) {
				// The partial main file is deleted, so the next read falls back to the backup.
				Log.e(TAG, "write to perm file exception");
				IoUtils.closeQuietly(os);
				mPermFile.delete();
				return false;
			}
		}
		return true;
	}

	/**
	 * Holds mPermissions for the whole write so the count written matches the entries that follow.
	 */
	private void writePermissions(DataOutputStream os) throws IOException {
		synchronized(mPermissions) {
			int count = mPermissions.size();
			os.writeInt(count);
			Iterator<Map.Entry<String, HashMap<String, Integer>>> iter =
				mPermissions.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, HashMap<String, Integer>> entry = iter.next();
				String pkgName = entry.getKey();
				HashMap<String, Integer> perms = entry.getValue();
				os.writeUTF(pkgName);
				int permNum = perms.size();
				os.writeInt(permNum);
				Iterator<Map.Entry<String, Integer>> permIter = 
					perms.entrySet().iterator();
				while (permIter.hasNext()) {
					Map.Entry<String, Integer> permEntry = permIter.next();
					String permName = permEntry.getKey();
					int grant = permEntry.getValue();
					os.writeUTF(permName);
					os.writeInt(grant);
				}
			}
		}
	}

	private void writeTrustedList(DataOutputStream os) throws IOException {
		synchronized(mTrustedList) {
			int count = mTrustedList.size();
			os.writeInt(count);
			Iterator<String> iter = mTrustedList.iterator();
			while (iter.hasNext()) {
				String pkgName = iter.next();
				os.writeUTF(pkgName);
			}
		}
	}

	private void writePreInstalled(DataOutputStream os) throws IOException {
		synchronized(mPreInstalled) {
			int count = mPreInstalled.size();
			os.writeInt(count);
			Iterator<Map.Entry<String, byte[]>> iterator = 
				mPreInstalled.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, byte[]> entry = iterator.next();
				String pkgName = entry.getKey();
				byte[] digest = entry.getValue();
				os.writeUTF(pkgName);
				os.write(digest);
			}
		}
	}

	/**
	 * Used for a first-time build: system apps become pre-installed and trusted, and other
	 * packages get entries from their granted platform permissions.
	 */
	private void readFromPms() {
		List<PackageInfo> pkgs = mPm.getInstalledPackages(PackageManager.GET_PERMISSIONS |
				PackageManager.GET_SIGNATURES);
		if (pkgs != null) {
			for (int i = 0; i < pkgs.size(); i++) {
				PackageInfo pi = pkgs.get(i);
				addPermission(pi);
			}
		}
		Log.d(TAG, "Init from Pms done");
	}

	/**
	 * System apps are recorded by signature digest and trusted, without getting permission
	 * entries.
	 */
	private void addPermission(PackageInfo pi) {
		String pkgName = pi.packageName;
		boolean isSystemApp = isSystemApp(pi);
		if (isSystemApp) {
			byte[] digest = getSignatureDigest(pi.signatures);
			if (digest != null) {
				synchronized(mPreInstalled) {
					mPreInstalled.put(pkgName, digest);
				}
			}
			synchronized(mTrustedList) {
				mTrustedList.add(pkgName);
			}
		} else {
			updatePackagePermission(pkgName);
		}
	}

	/**
	 * Removes only the permission entries; removePackage handles trust, cached answers and log
	 * rows.
	 */
	private void removePermission(String pkgName) {
		synchronized(mPermissions) {
			mPermissions.remove(pkgName);
		}
		if (DEBUG)
			Log.d(TAG, "removePermission");
		dump();
	}

	private void dump() {
	}

	/**
	 * Runs on mHandlerThread's looper and handles messages one at a time, so queue and cache work
	 * in this handler never overlaps.
	 */
	class CheckHandler extends Handler {
		public CheckHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			doHandleMessage(msg);
		}

		void doHandleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CHECK_PERM:
					handleCheckRequest((CheckRequest) (msg.obj));
					break;
				case MSG_UD_TIMEOUT:
					handleUdTimeout((UserDecision)(msg.obj));
					break;
				case MSG_TD_TIMEOUT:
					handleTdTimeout((UserDecision)(msg.obj));
					break;
				case MSG_WRITELOG:
					handleWriteLog((LogEntry)(msg.obj));
					break;
			}
		}
	}

	/**
	 * MMS rows are stored as SEND_SMS. The row id is taken from the returned URI, and every
	 * LOG_ITEM_NUM-th id triggers pruning; for example, id 3000 deletes rows older than one week.
	 * A failed insert or an unparsable id is only logged.
	 */
	private void handleWriteLog(LogEntry entry) {
		ContentResolver cr = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		String perm = null;
		if ("dynamic.permission.SEND_MMS".equals(entry.perm)) {
			perm = "android.permission.SEND_SMS"; 
		} else {
			perm = entry.perm;
		}
		values.put("app_name", entry.pkg);
		values.put("perm_name", perm);
		values.put("grant", entry.gtype);
		values.put("time", entry.time);
		try {
			long index = 0;
			Uri contentUri = Uri.parse("content://com.baidu.dperm/logs");
			Uri uri = cr.insert(contentUri, values);
			if (uri != null) {
				index = Long.parseLong(uri.getLastPathSegment());
			}
			if (index != 0 && index % LOG_ITEM_NUM == 0) {
				long now = System.currentTimeMillis();
				long deleteTime = now - LOG_PERSIST_TIME;
				cr.delete(contentUri, "time<?", new String[]{"" + deleteTime});
			}
		} catch(Exception e) {
			Log.i(TAG, "insert log failed.");
		}
	}

	/**
	 * Drops every log row for the removed package.
	 */
	private void removePackageLog(String pkgName) {
		ContentResolver cr = mContext.getContentResolver();
		try {
			Uri contentUri = Uri.parse("content://com.baidu.dperm/logs");
			cr.delete(contentUri, "app_name=?", new String[]{pkgName});
		} catch(Exception e) {
			Log.i(TAG, "delete log failed.");
		}
	}

	/**
	 * Called with a new request, or with null to advance the queue. The head is first rechecked
	 * against cached answers, since an identical request answered while it waited should not ask
	 * again.
	 */
	private void handleCheckRequest(CheckRequest cr) {
		if (cr != null) {
			mCheckRequests.offer(cr);
		}
		CheckRequest head = mCheckRequests.peek();
		if (head != null && !head.inProgress) {
			int grant = checkTimePolicy(head, GTYPE_DENY, null);
			if ((grant & GTYPE_DENY) == 0) {
				mCheckRequests.poll();
				head.t.trans(grant, mContext);
				Message.obtain(mHandler, MSG_CHECK_PERM, null).sendToTarget();
				return;
			}
			// Set before the dialog is shown, so later messages leave the visible dialog alone
			// until the click listener dequeues its request.
			head.inProgress = true;
			// If no dialog can be shown for the package, the request is denied and the queue moves
			// on.
			if (!popDialog(head)) {
				mCheckRequests.poll();
				head.t.trans(DynamicPermissionManager.PERMISSION_DENY, mContext);
				Message.obtain(mHandler, MSG_CHECK_PERM, null).sendToTarget();
				return;
			}
			// Lights the screen only when it is off and USB is known to be connected.
			if (!mPowerManager.isScreenOn() && mUsbConnected == USB_CONNECTED) {
				lightScreen();
			}
		}
	}

	/**
	 * The wake lock is acquired with a timeout, so it releases itself after LIGHT_SCREEN_TIMEOUT.
	 */
	private void lightScreen() {
		int flags = (PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP);
		PowerManager.WakeLock wl = mPowerManager.newWakeLock(flags, "DynamciPermission");
		wl.acquire(LIGHT_SCREEN_TIMEOUT);
	}

	/**
	 * Runs mTimeoutInterval after an answer. UserDecision does not override equals, so removal is
	 * by identity and a newer answer for the same request is kept.
	 */
	private void handleUdTimeout(UserDecision ud) {
		synchronized(mUserDecisions) {
			mUserDecisions.remove(ud);
		}
	}

	private void handleTdTimeout(UserDecision ud) {
		synchronized(mTrustDecisions) {
			mTrustDecisions.remove(ud);
		}
	}
	/**
	 * Unknown permissions fall back to a generic platform string so the dialog still has text.
	 */
	private int getPermResId(String perm) {
		int resId;
		if ("android.permission.CALL_PHONE".equals(perm)) {
			resId = com.android.internal.R.string.action_call; 
               } else if ("android.permission.SEND_SMS".equals(perm) 
				|| "dynamic.permission.SEND_MMS".equals(perm)) {
			resId = com.android.internal.R.string.action_sms;
		} else if ("dynamic.permission.SMS".equals(perm)) {
			resId = com.android.internal.R.string.action_access_sms;
		} else if ("dynamic.permission.CALLLOG".equals(perm)) {
			resId = com.android.internal.R.string.action_access_call_log;
		} else if ("dynamic.permission.CONTACTS".equals(perm)) {
			resId = com.android.internal.R.string.action_access_contacts;
		} else if ("dynamic.permission.LOCATION".equals(perm)) {
			resId = com.android.internal.R.string.action_access_location;
		} else {
			resId = com.android.internal.R.string.action_bar_home_description;
		}
		return resId;
	}
				
	/**
	 * Returns false when the package name is null or the package is not installed. The dialog
	 * cannot be cancelled, and the system alert window type lets it appear without an activity.
	 */
	private boolean popDialog(CheckRequest cr) {
		if (cr.pkgName == null) {
			return false;
		}
		String pkgName = cr.pkgName;
		ApplicationInfo ai;
		try {
			ai = mPm.getApplicationInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		CharSequence pkgLabel = ai.loadLabel(mPm);
		int resId = getPermResId(cr.perm);
		DynamicPermAlertDialog dialog = new DynamicPermAlertDialog(mContext);
		dialog.setCancelable(false);
		dialog.setOnClickListener(mDialogClickListener);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setContent(
				pkgLabel.toString(),
				mContext.getString(resId));
		// Call and SMS requests also show the number. SMS requests show the message text, or a
		// fixed notice for a data SMS.
		if (cr.t instanceof CallTransaction) {
			String number = ((CallTransaction)cr.t).getNumber(mContext);
			dialog.setPhoneNum(number != null ? number : "");
		} else if (cr.t instanceof SmsTransaction) {
			SmsTransaction smst = (SmsTransaction)cr.t;
			String number = smst.getNumber();
			dialog.setPhoneNum(number != null ? number : "");
			// type 3 is a data sms
			if (smst.mType == SmsTransaction.TYPE_SENDDATA) {
				dialog.setSmsContent(mContext.getString(
						com.android.internal.R.string.data_sms_msg));
			} else {
				String content = smst.getContent();
				dialog.setSmsContent(mContext.getString(
						com.android.internal.R.string.sms_info_msg, content != null ? content : ""));
			}
		}
		dialog.show();
		return true;
	}

	/**
	 * One pending check. isSameRequest uses neither pid nor time.
	 */
	class CheckRequest {
		int uid;
		int pid;
		String pkgName;
		String perm;
		long time;
		Transaction t;
		/**
		 * Set once this request's dialog has been shown.
		 */
		boolean inProgress = false;

		public CheckRequest(int uid, int pid, String pkgName, String perm, long time, Transaction t) {
			this.uid = uid;
			this.pid = pid;
			this.pkgName = pkgName;
			this.perm = perm;
			this.time = time;
			this.t = t;
		}

		public boolean isSameRequest(CheckRequest cr) {
			return (uid == cr.uid 
					&& pkgName.equals(cr.pkgName)
					&& perm.equals(cr.perm));
		}
	}

	/**
	 * Intersects the packages of the running process with that pid and the packages PackageManager
	 * lists for the uid, keeping process order. Returns null when there is no such process or no
	 * overlap. If several process records share the pid, the last one wins.
	 */
	private String[] getPackageName(int uid, int pid) {
		List<ActivityManager.RunningAppProcessInfo> rps = ((ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		String[] rpsPkgs = null;
		for (int i = 0; i < rps.size(); i++) {
			ActivityManager.RunningAppProcessInfo api = rps.get(i);
			if (api.pid == pid) {
				rpsPkgs = api.pkgList;
			}
		}
		if (rpsPkgs == null) {
			return null;
		}
		String[] uidPkgs = mPm.getPackagesForUid(uid);
		if (uidPkgs == null) {
			return null;
		}
		ArrayList<String> ret = new ArrayList<String>();
		for (int i = 0; i < rpsPkgs.length; i++) {
			for (int j = 0; j < uidPkgs.length; j++) {
				if (rpsPkgs[i].equals(uidPkgs[j])) {
					ret.add(rpsPkgs[i]);
					break;
				}
			}
		}
		if (ret.size() == 0) {
			return null;
		} else {
			return ret.toArray(new String[ret.size()]); 
		}
	}

	// root or system
	private boolean isSystemUser(int uid) {
		return uid == Process.ROOT_UID || uid == Process.SYSTEM_UID;
	}

	/**
	 * A null applicationInfo counts as not a system app.
	 */
	private boolean isSystemApp(PackageInfo pi) {
		boolean ret = false;
		ApplicationInfo ai = pi.applicationInfo;
                if (ai != null) {
                	ret = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
		}
		return ret;
	}
	/**
	 * An uninstalled package counts as not a system app.
	 */
	private boolean isSystemApp(String pkgName) {
		ApplicationInfo ai = null;
		try {
			ai = mPm.getApplicationInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {}
		if (ai == null) {
			return false;
		}
		return ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
	}

	/**
	 * A replacement arrives as REMOVED with EXTRA_REPLACING, which is ignored here, followed by
	 * ADDED. A replaced package therefore keeps its stored answers and its trust.
	 */
	class PackageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Uri uri = intent.getData();
			String pkgName = uri.getSchemeSpecificPart();
			// Broadcasts without a uid extra fall back to a PackageManager lookup.
			int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
			if (uid == -1)
				uid = getUidForPackage(pkgName);
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				addPackage(uid, pkgName);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) &&
					!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				removePackage(pkgName, uid);
			}
			if (DEBUG) Log.d(TAG, "Receive Broadcast:" + action + ":" + pkgName);
		}

		/**
		 * Recomputes every package that shares the uid, the added one with its signature-matched
		 * defaults, then persists and reports the initial state.
		 */
		private void addPackage(int uid, String pkgName) {
			updateUidPermission(uid, pkgName);
			writeToPermFile();
			if (mUbcEnabled) {
				sendInitUbcBroadcast(pkgName);
			}
		}

		/**
		 * Drops the package's entries and trust, re-evaluates the other packages of the uid,
		 * persists, then clears cached answers and log rows.
		 */
		private void removePackage(String pkgName, int uid) {
			removePermission(pkgName);
			synchronized(mTrustedList) {
				mTrustedList.remove(pkgName);
			}
			updateUidPermission(uid, pkgName);
			writeToPermFile();
			removeUserDecision(pkgName);
			removePackageLog(pkgName);
		}
	}

	/**
	 * The index steps back after each removal so the element that shifts into place is not
	 * skipped; pending timeouts for removed entries are cancelled.
	 */
	private void removeUserDecision(String pkgName) {
		synchronized(mUserDecisions) {
			for (int i = 0; i < mUserDecisions.size(); i++) {
				UserDecision ud = mUserDecisions.get(i);
				if (ud != null && ud.cr.pkgName.equals(pkgName)) {
					mHandler.removeMessages(MSG_UD_TIMEOUT, ud);
					mUserDecisions.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Only the named package takes defaults from DefaultPermissionSettings; other packages sharing
	 * the uid are recomputed without defaults.
	 */
	private void updateUidPermission(int uid, String pkgName) {
		String[] pkgs = mPm.getPackagesForUid(uid);
		if (pkgs != null) {
			for (int i = 0; i < pkgs.length; i++) {
				if (pkgs[i].equals(pkgName)) {
					HashMap<String, Integer> defaultPerms = getPackageDefaultPermission(pkgName);
					updatePackagePermission(pkgs[i], defaultPerms);
				} else {
					updatePackagePermission(pkgs[i], null);
				}
			}
		}
	}

	/**
	 * Uses the first default bundle whose "signature" bytes equal the installed signature digest,
	 * and turns each two-bit field other than PMASK_UNDEF into a default. For example, permissions
	 * 0x9 gives CALL_PHONE 1, skips SEND_SMS (field 2), and gives 0 to the four zero fields.
	 */
	private HashMap<String, Integer> getPackageDefaultPermission(String pkgName) {
		Bundle[] bundles = DefaultPermissionSettings.getDefaultPermission(pkgName);
		if (bundles == null) {
			return null;
		}
		PackageInfo pi = null;
		try {
			pi = mPm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		byte[] digest = getSignatureDigest(pi.signatures);
		byte[] defSignature = null; 
		for (int i = 0; i < bundles.length; i++) {
			defSignature = bundles[i].getByteArray("signature");
			if (Arrays.equals(defSignature, digest)) {
				HashMap<String, Integer> ret = new HashMap<String, Integer>();
				int perms = bundles[i].getInt("permissions");
				int perm;
				if ((perm = ((perms >> PSHIFT_CALL_PHONE) & 0x03)) != PMASK_UNDEF) {
					ret.put("android.permission.CALL_PHONE", perm);
				}
				if ((perm = ((perms >> PSHIFT_SEND_SMS) & 0x03)) != PMASK_UNDEF) {
					ret.put("android.permission.SEND_SMS", perm);
				}
				if ((perm = ((perms >> PSHIFT_CONTACTS) & 0x03)) != PMASK_UNDEF) {
					ret.put("dynamic.permission.CONTACTS", perm);
				}
				if ((perm = ((perms >> PSHIFT_SMS) & 0x03)) != PMASK_UNDEF) {
					ret.put("dynamic.permission.SMS", perm);
				}
				if ((perm = ((perms >> PSHIFT_CALL_LOG) & 0x03)) != PMASK_UNDEF) {
					ret.put("dynamic.permission.CALLLOG", perm);
				}
				if ((perm = ((perms >> PSHIFT_LOCATION) & 0x03)) != PMASK_UNDEF) {
					ret.put("dynamic.permission.LOCATION", perm);
				}
				return ret;
			}
		}
		return null;
	}

	private void updatePackagePermission(String pkg) {
		updatePackagePermission(pkg, null);
	}

	/**
	 * Brings a package's entries in line with PackageManager: a dynamic permission is added when
	 * any platform permission behind it is granted, and removed when none is. Existing entries
	 * keep their stored answer, while new ones take the default or GTYPE_DENY, so the user is
	 * asked.
	 */
	private void updatePackagePermission(String pkg, HashMap<String, Integer> defaultPerms) {
		synchronized(mPermissions) {
			HashMap<String, Integer> perms = mPermissions.get(pkg);
			if (perms == null) {
				perms = new HashMap<String, Integer>();
			}
			Iterator<Map.Entry<String, String[]>> iter = 
				sDynPermMaps.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String[]> entry = iter.next();
				String dp = entry.getKey();
				String[] ops = entry.getValue();
				// An empty list of platform permissions leaves grant at -1, so such a permission
				// is never added.
				int grant = -1;
				for (int i = 0; i < ops.length; i++) {
					grant = mPm.checkPermission(ops[i], pkg);
					if (grant == PackageManager.PERMISSION_GRANTED) {
						break;
					}
				}
				if (grant == PackageManager.PERMISSION_GRANTED) {
					if (!perms.containsKey(dp)) {
						// add it, using the default setting if there is one
						Integer defPerm = null;
						if (defaultPerms != null) {
							defPerm = defaultPerms.get(dp);
						}
						defPerm = (defPerm != null) ? defPerm : DynamicPermissionService.GTYPE_DENY;
						perms.put(dp, defPerm.intValue());
					}
				} else {
					if (perms.containsKey(dp)) {
						//remove it
						perms.remove(dp);
					}
				}
			}
			// Packages without dynamic permissions are dropped, and queryPermission then grants
			// them by default.
			if (perms.size() == 0) {
				mPermissions.remove(pkg);
			} else {
				mPermissions.put(pkg, perms);
			}
		}

	}

	/**
	 * Runs after a file with an older version has been loaded.
	 */
	private void updateAllPermission() {
		updatePreInstalled();
		updatePackagePermission();
	}

	private void updatePreInstalled() {
	}

	/**
	 * System apps found in neither table are recorded as pre-installed and trusted, system apps
	 * already present are left alone, and every other package is recomputed.
	 */
	private void updatePackagePermission() {
		List<PackageInfo> pkgs = mPm.getInstalledPackages(PackageManager.GET_PERMISSIONS |
				PackageManager.GET_SIGNATURES);
		if (pkgs != null) {
			for (int i = 0; i < pkgs.size(); i++) {
				PackageInfo pi = pkgs.get(i);
				String pkgName = pi.packageName;
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					boolean inPerm = false;
					boolean inPre = false;
					synchronized(mPermissions) {
						inPerm = mPermissions.containsKey(pkgName);
					}
					synchronized(mPreInstalled) {
						inPre = mPreInstalled.containsKey(pkgName);
					}
					if (!inPerm && !inPre) {
						byte[] digest = getSignatureDigest(pi.signatures);
						if (digest != null) {
							synchronized(mPreInstalled) {
								mPreInstalled.put(pkgName, digest);
							}
						}
						// add to trusted list
						synchronized(mTrustedList) {
							mTrustedList.add(pkgName);
						}
					}
				} else {
					updatePackagePermission(pkgName);
				}
			}
		}
	}

	private int getUidForPackage(String pkgName) {
		return DynamicPermissionManager.getUidForPackage(mPm, pkgName);
	}

	/**
	 * Reads the sticky battery broadcast once to learn whether USB power is present, but only if
	 * no USB state has been seen yet; it then unregisters itself.
	 */
	private class PowerStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int plugged = intent.getIntExtra("plugged", DynamicPermissionService.USB_DISCONNECTED);
				if (DynamicPermissionService.this.mUsbConnected == DynamicPermissionService.USB_UNINIT) {//not init
					DynamicPermissionService.this.mUsbConnected = (plugged == BatteryManager.BATTERY_PLUGGED_USB) ?
						DynamicPermissionService.USB_CONNECTED : DynamicPermissionService.USB_DISCONNECTED;
				}
				context.unregisterReceiver(this);
			}
		}
	}

	/**
	 * Keeps mUsbConnected current on every USB state broadcast.
	 */
	private class UsbStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(UsbManager.ACTION_USB_STATE)) {
				boolean connected = intent.getExtras().getBoolean("connected");
				DynamicPermissionService.this.mUsbConnected =
					connected ? DynamicPermissionService.USB_CONNECTED : DynamicPermissionService.USB_DISCONNECTED;
			}
		}
	}

	/**
	 * Packs stored answers into a word as ubcPermToInt does, with ask values mapped to
	 * PMASK_UNDEF, and sets the trust field to 0 when trusted or 1 otherwise. For example, only
	 * index 0 stored as 0x10 and not trusted gives 0xFFFFFFFE, then 0xFFDFFFFE. Returns -1,
	 * without trust, if nothing matches.
	 */
	public int savePackage(String pkgName) {
		String[] allPerm = DynamicPermissionManager.sDynPerms;
		int res = -1;
		synchronized(mPermissions) {
			HashMap<String, Integer> perms = mPermissions.get(pkgName);
			if (perms != null) {
				for (int i = 0; i < allPerm.length; i++) {
					Integer ip = perms.get(allPerm[i]);
					if (ip != null) {
						int p = ip.intValue();
						if ((p & GTYPE_DENY) != 0) {
							p = PMASK_UNDEF;
						}
						res &= ~(sPermMasks[i]);
						res |= (p << sPermShifts[i]);
					}
				}
			}
		}
		if (res != -1) {
			boolean trust = false;
			synchronized(mTrustedList) {
				trust = mTrustedList.contains(pkgName);
				res &= ~ PMASK_TRUST;
				res |= ((trust ? PackageManager.PERMISSION_GRANTED : 1) << PSHIFT_TRUST);
			}
		}
		return res;
	}

	/**
	 * Private, and called from main. The handler thread starts before its looper is fetched, and
	 * the tables load before any receiver is registered, so broadcasts always update loaded data.
	 */
	private DynamicPermissionService(Context context) {
		mContext = context;
		mPm = context.getPackageManager();
		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mHandlerThread.start();
		mHandler = new CheckHandler(mHandlerThread.getLooper());
		// All state files live in the system directory of the data partition.
		File dataDir = Environment.getDataDirectory();
		File systemDir = new File(dataDir, "system");
		mPermFile = new File(systemDir, "dynamic_perms");
		mBackupPermFile = new File(systemDir, "dynamic_perms.bak");
		mPermFileDigestFile = new File(systemDir, "dynamic_perms.dig");
		mPreInstalledFile = new File(systemDir, "dynamic_pi");
		mPreInstFileDigestFile = new File(systemDir, "dynamic_pi.dig");
		initPermissions();

		/* package install/remove receiver */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		context.registerReceiver(new PackageReceiver(), intentFilter);

		/* power changed receiver */
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(new PowerStateReceiver(), intentFilter);

		/* usb state receiver */
		intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_STATE);
		context.registerReceiver(new UsbStateReceiver(), intentFilter);
	}

	/**
	 * Creates the service and registers it with ServiceManager under NAME.
	 */
	public static void main(Context context) {
		DynamicPermissionService service = new DynamicPermissionService(context);
		ServiceManager.addService(NAME, service);
		Log.d(TAG, "Add DynamicPermissionService to SystemServer");
	}
}
