/*
 * Binder implementation that keeps a global enabled flag and a set of controlled package names,
 * persisted as XML in /data/system/access_controll_policy.xml. main builds the service, which
 * loads the file once, and registers it under the name the manager looks up. setEnabled and
 * setControlled require WRITE_SECURE_SETTINGS and change memory at once. They then post MSG_WRITE,
 * so the whole file is rewritten on the service's own handler thread. The package set doubles as
 * the lock that serialises loading, writing and membership checks.
 */
package com.baidu.access;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ServiceManager;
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

public class AccessControllService extends IAccessControll.Stub {
    private static final boolean DEBUG = false;
    public static final String TAG = "AccessControllManager";

    /**
     * This is the only message the handler acts on; any other what value goes to the default
     * Handler handling.
     */
    private static final int MSG_WRITE = 11;

    private final Handler mHandler;
    private final HandlerThread mHandlerThread;

    private Context mContext;

    private HashSet<String> mBlockedPackages;

    private AtomicFile mPolicyFile;

    /**
     * Stays false when the file is absent or has no blocked-packages element.
     */
    private boolean mEnabled = false;

    private class AccessHandler extends Handler {
        public AccessHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_WRITE:
                writeBlockDb();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    private static final int DB_VERSION = 1;

    /**
     * Expected layout: <access-controll-policy version="1"><blocked-packages enable="1"><package
     * name="..."/>...</blocked-packages></access-controll-policy>.
     */
    private static final String TAG_BODY = "access-controll-policy";
    private static final String ATTR_VERSION = "version";

    private static final String TAG_BLOCKED_PKGS = "blocked-packages";
    private static final String ATTR_ENABLE = "enable";

    private static final String TAG_PACKAGE = "package";
    private static final String ATTR_NAME = "name";

    private void loadBlockDb() {
        synchronized (mBlockedPackages) {
            // Only the first call creates the AtomicFile and reads it; later calls do nothing.
            // writeBlockDb relies on mPolicyFile having been set here.
            if (mPolicyFile == null) {
                File dir = new File("/data/system");
                mPolicyFile = new AtomicFile(new File(dir,
                        "access_controll_policy.xml"));

                mBlockedPackages.clear();

                FileInputStream infile = null;
                try {
                    infile = mPolicyFile.openRead();
                    final XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(infile, null);

                    int type;
                    int version = DB_VERSION;
                    while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                        String tag = parser.getName();
                        if (type == XmlPullParser.START_TAG) {
                            if (TAG_BODY.equals(tag)) {
                                // A missing or non-numeric version attribute throws
                                // NumberFormatException, which is caught below and ends the load.
                                version = Integer.parseInt(parser
                                        .getAttributeValue(null, ATTR_VERSION));
                            } else if (TAG_BLOCKED_PKGS.equals(tag)) {
                                // Only the value 1 enables; "0" or any other number gives false,
                                // and a missing attribute throws before any package is read.
                                mEnabled = Integer.parseInt(parser.getAttributeValue(
                                        null, ATTR_ENABLE)) == 1 ? true : false;
                                // Consumes events up to the closing blocked-packages tag, adding
                                // each package element's name attribute; after the break the outer
                                // loop carries on with the following events.
                                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                                    tag = parser.getName();
                                    if (TAG_PACKAGE.equals(tag) && type == XmlPullParser.START_TAG) {
                                        mBlockedPackages.add(parser
                                                .getAttributeValue(null,
                                                        ATTR_NAME));
                                    } else if (TAG_BLOCKED_PKGS.equals(tag)
                                            && type == XmlPullParser.END_TAG) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    // No data yet
                } catch (IOException e) {
                    // On any caught failure the set and flag keep whatever was read before the
                    // exception.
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
     * Rewrites the whole file from the current state. AtomicFile writes to a separate file that
     * finishWrite swaps in, and failWrite discards it, leaving the previous file intact.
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
                out.attribute(null, ATTR_ENABLE, mEnabled ? "1" : "0");
                // HashSet iteration order, so package order in the file is arbitrary.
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
                // A null outfile means startWrite itself failed and there is nothing to discard;
                // the IOException is not logged.
                if (outfile != null)
                    mPolicyFile.failWrite(outfile);
            }
        }
    }

    private AccessControllService(Context context) {
        mContext = context;
        // A dedicated thread keeps disk writes off Binder threads, and queued writes run in the
        // order they were posted.
        mHandlerThread = new HandlerThread("AccessControllService");
        mHandlerThread.start();
        mHandler = new AccessHandler(mHandlerThread.getLooper());
        mBlockedPackages = new HashSet<String>();
        // Must come after the set is created, because loadBlockDb synchronises on it.
        loadBlockDb();
    }

    @Override
    public void setEnabled(boolean enable) {
        // Throws SecurityException for a caller without the permission, before any state changes.
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
        mEnabled = enable;
        // Every change queues a full rewrite; several quick changes give several rewrites, each
        // writing the latest state.
        Message msg = mHandler.obtainMessage(MSG_WRITE);
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isControlled(String packageName) {
        // Reads need no permission.
        boolean status = false;
        synchronized (mBlockedPackages) {
            status = mBlockedPackages.contains(packageName);
        }
        return status;
    }

    @Override
    public void setControlled(String packageName, boolean enable) {
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
        synchronized (mBlockedPackages) {
            // Adding a name that is already present or removing an absent one changes nothing, but
            // still triggers a write.
            if (enable) {
                mBlockedPackages.add(packageName);
            } else {
                mBlockedPackages.remove(packageName);
            }
        }
        Message msg = mHandler.obtainMessage(MSG_WRITE);
        mHandler.sendMessage(msg);
    }

    /**
     * Entry point; it registers under AccessControllManager.SERVICE_NAME, the same name the client
     * looks up.
     */
    public static void main(Context context) {
        AccessControllService service = new AccessControllService(context);
        ServiceManager.addService(AccessControllManager.SERVICE_NAME, service);
    }
}
