/*
 * Keeps a persistent set of package names whose notifications are blocked and answers binder calls
 * about it. The set lives in memory, guarded by its own monitor, and is loaded once at
 * construction from an XML policy file under /data/system held in an AtomicFile; each call to
 * setNotificationsEnabledForPackage rewrites the whole file. defense checks the set and checkAds,
 * and for a blocked notification posts a log write to a private handler thread; blocking a package
 * also queues a message on that thread asking the system notification manager to cancel that
 * package's existing notifications. main builds the service and registers it with ServiceManager
 * under Name.
 */
package com.baidu.notificationdefense;

import android.app.INotificationManager;
import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import com.android.internal.util.FastXmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * Notification Defense Service, keeps the set of packages whose
 * notifications are blocked.
 */
public class NotificationDefenseService extends
        INotificationDefenseService.Stub {
    public static final String Name = "NotificationDefenseService";
    public static final String TAG = Name;

    private static final boolean DEBUG = false;

    public static void main(Context context) {
        NotificationDefenseService service = new NotificationDefenseService(
                context);
        ServiceManager.addService(Name, service);
    }

    private Context mContext;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private static final int MSG_NOTIFY_CANCEL = 11;

    /**
     * Shared set of blocked package names; every read and write of it, including loading and
     * saving the file, synchronizes on this object.
     */
    private HashSet<String> mBlockedPackages;

    private AtomicFile mPolicyFile;

    private static final int DB_VERSION = 1;

    private static final String TAG_BODY = "notification-policy";
    private static final String ATTR_VERSION = "version";

    private static final String TAG_BLOCKED_PKGS = "blocked-packages";
    private static final String TAG_PACKAGE = "package";
    private static final String ATTR_NAME = "name";

    /**
     * Runs only while mPolicyFile is still null, so it loads at most once per instance. A missing
     * file is silently treated as an empty set, while read or parse errors are logged and keep
     * whatever packages were added before the failure.
     */
    private void loadBlockDb() {
        synchronized (mBlockedPackages) {
            if (mPolicyFile == null) {
                File dir = new File("/data/system");
                mPolicyFile = new AtomicFile(new File(dir,
                        "notifydefense_policy.xml"));

                mBlockedPackages.clear();

                FileInputStream infile = null;
                try {
                    infile = mPolicyFile.openRead();
                    final XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(infile, null);

                    int type;
                    int version = DB_VERSION;
                    while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                        final String tag = parser.getName();
                        if (type == XmlPullParser.START_TAG) {
                            if (TAG_BODY.equals(tag)) {
                                // A missing or non-numeric version attribute makes parseInt throw
                                // NumberFormatException, which ends loading through the catch
                                // below.
                                version = Integer.parseInt(parser
                                        .getAttributeValue(null, ATTR_VERSION));
                            } else if (TAG_BLOCKED_PKGS.equals(tag)) {
                                // Consumes events up to the matching blocked-packages end tag,
                                // adding the name attribute of each package start tag; for
                                // example, <blocked-packages><package name="a"/><package
                                // name="b"/></blocked-packages> yields {a, b}, and a repeated name
                                // collapses because the target is a HashSet.
                                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                                    final String pkgtag = parser.getName();
                                    if (TAG_PACKAGE.equals(pkgtag) && type == XmlPullParser.START_TAG) {
                                        String name = parser.getAttributeValue(
                                                null, ATTR_NAME);
                                        mBlockedPackages.add(name);
                                    } else if (TAG_BLOCKED_PKGS.equals(pkgtag)
                                            && type == XmlPullParser.END_TAG) {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    Log.wtf(TAG, "Unable to read blocked notifications database", e);
                } catch (NumberFormatException e) {
                    Log.wtf(TAG, "Unable to parse blocked notifications database", e);
                } catch (XmlPullParserException e) {
                    Log.wtf(TAG, "Unable to parse blocked notifications database", e);
                } finally {
                    IoUtils.closeQuietly(infile);
                }
            }
        }
    }

    /**
     * Serializes the whole current set as one notification-policy root carrying DB_VERSION,
     * holding one blocked-packages element with a package child per name. startWrite and
     * finishWrite replace the file only after a complete write, and on IOException failWrite
     * discards the partial output so the previous file remains. It relies on loadBlockDb having
     * set mPolicyFile first.
     */
    private void writeBlockDb() {
        synchronized (mBlockedPackages) {
            FileOutputStream outfile = null;
            try {
                outfile = mPolicyFile.startWrite();

                XmlSerializer out = new FastXmlSerializer();
                out.setOutput(outfile, "utf-8");

                out.startDocument(null, true);

                out.startTag(null, TAG_BODY);
                out.attribute(null, ATTR_VERSION, String.valueOf(DB_VERSION));

                out.startTag(null, TAG_BLOCKED_PKGS);
                // HashSet iteration order is not fixed, so the order of package elements can
                // differ between writes; loading does not depend on that order.
                for (String pkg : mBlockedPackages) {
                    out.startTag(null, TAG_PACKAGE);
                    out.attribute(null, ATTR_NAME, pkg);
                    out.endTag(null, TAG_PACKAGE);
                }
                out.endTag(null, TAG_BLOCKED_PKGS);
                out.endTag(null, TAG_BODY);

                out.endDocument();

                mPolicyFile.finishWrite(outfile);
            } catch (IOException e) {
                if (outfile != null) {
                    mPolicyFile.failWrite(outfile);
                }
            }
        }
    }

    private NotificationDefenseService(Context context) {
        mContext = context;

        // The thread is started before the handler is built on its looper; both cancel messages
        // and log saving run there, off the binder threads.
        mHandlerThread = new HandlerThread(Name);
        mHandlerThread.start();
        mHandler = new DefenseHandler(mHandlerThread.getLooper());

        mBlockedPackages = new HashSet<String>();
        // mBlockedPackages must exist before this call, because loadBlockDb synchronizes on it.
        loadBlockDb();
    }

    @Override
    public boolean areNotificationsEnabledForPackage(String pkg) {
        synchronized (mBlockedPackages) {
            return !mBlockedPackages.contains(pkg);
        }
    }

    @Override
    public void setNotificationsEnabledForPackage(String pkg, boolean enabled) {
        // Callers without STATUS_BAR_SERVICE, other than this process itself, get a
        // SecurityException before the set changes.
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.STATUS_BAR_SERVICE, null);
        synchronized (mBlockedPackages) {
            if (enabled) {
                mBlockedPackages.remove(pkg);
            } else {
                mBlockedPackages.add(pkg);

                /**
                 * cancel all notifications of the package, if any.
                 */
                Message msg = mHandler.obtainMessage(MSG_NOTIFY_CANCEL, pkg);
                // Cancelling is queued so the binder call returns without waiting on the
                // notification manager; enabling a package only removes it from the set and
                // cancels nothing.
                mHandler.sendMessage(msg);
            }
        }

        // writeBlockDb takes the same lock itself, and the file is rewritten on every call, even
        // when the set did not change, such as enabling a package that was never blocked.
        writeBlockDb();
    }

    @Override
    public boolean defense(String pkg, int id, Notification notification) {
        boolean blocked = false;

        synchronized (mBlockedPackages) {
            // The lock covers only the lookup; checkAds runs outside it.
            blocked = mBlockedPackages.contains(pkg);
        }

        if (!blocked) {
            blocked |= checkAds(pkg, notification);
        }

        if (blocked) {
            /**
             * Save the log on the handler thread, after returning.
             */
            final String clonePkg = pkg;
            final int cloneId = id;
            final Notification ntf = notification;
            // Posting defers the view inflation and provider insert in savelog until after the
            // result is returned to the caller.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    NfLogsHelper.savelog(mContext, clonePkg, cloneId, ntf);
                }
            });
        }

        return blocked;
    }

    private boolean checkAds(String pkg, Notification notification) {
        boolean blocked = false;
        CharSequence title = notification.tickerText;

        /**
         * no ad checks are implemented yet
         */

        return blocked;
    }

    /**
     * Handles messages on the service thread.
     * 
     */
    private class DefenseHandler extends Handler {

        public DefenseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch (what) {
            case MSG_NOTIFY_CANCEL: {
                String pkg = (String) msg.obj;
                // The notification manager is looked up afresh for each message; if it is not
                // registered the request is dropped, and a RemoteException is ignored as well.
                INotificationManager nm = INotificationManager.Stub
                        .asInterface(ServiceManager
                                .getService(Context.NOTIFICATION_SERVICE));
                if (nm != null) {
                    try {
                        // Cancels for the user id of this process, not the user of the original
                        // caller.
                        nm.cancelAllNotifications(pkg, UserHandle.myUserId());
                    } catch (RemoteException e) {
                    }
                }
            }
                break;

            default:
                // Any other message type gets the default Handler behaviour.
                super.handleMessage(msg);
                break;
            }
        }
    }
}
