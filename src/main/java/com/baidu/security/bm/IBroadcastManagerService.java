/*
 * Binder interface to a service dealing in AutoLaunchAppInfo records, which can be read one by one
 * or as an array and pushed singly or in bulk, in package names that can be locked, unlocked and
 * listed or reported as cleaned, and in yes-or-no questions about one package name.
 * Stub.asInterface gives same-process callers the implementation itself and others a Proxy. Each
 * Proxy method writes the interface token and its arguments, makes one blocking transaction and
 * unpacks the reply after readException. Stub.onTransact reads the arguments in the same order,
 * calls the abstract method and writes the no-exception header before any result.
 */
package com.baidu.security.bm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IBroadcastManagerService extends IInterface {
    public AutoLaunchAppInfo[] getCurrentAutoLaunchApps() throws RemoteException;

    public AutoLaunchAppInfo getAutoLaunchAppInfo(String packageName) throws RemoteException;

    public void updateBlackListItem(AutoLaunchAppInfo appInfo) throws RemoteException;

    public void updateBlackList(AutoLaunchAppInfo[] newPart) throws RemoteException;

    public boolean packageInBlackList(String packageName) throws RemoteException;

    public void addCleanedApp(String packageName) throws RemoteException;

    public void addCleanedApps(String[] packageNameArray) throws RemoteException;

    public void addLockedApp(String packageName) throws RemoteException;

    public void addLockedApps(String[] packageNameArray) throws RemoteException;

    public void removeLockedApp(String packageName) throws RemoteException;

    public void removeLockedApps(String[] packageNameArray) throws RemoteException;

    public String[] getLockedApps() throws RemoteException;

    public boolean appIsLocked(String packageName) throws RemoteException;

    public boolean isPackageStopped(String packageName) throws RemoteException;

    public boolean isTrustedApp(String packageName) throws RemoteException;

    public static abstract class Stub extends Binder implements IBroadcastManagerService {
        /**
         * Token at the head of every request, checked by enforceInterface in each case;
         * asInterface looks up a local implementation by the same string.
         */
        private static final String DESCRIPTOR = "com.baidu.security.bm.IBroadcastManagerService";
        /**
         * Codes run from FIRST_CALL_TRANSACTION + 0 to + 14 in interface order, so getLockedApps
         * is + 11; Proxy and Stub both use these constants, so a change has to reach both sides.
         */
        static final int TRANSACTION_getCurrentAutoLaunchApps = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getAutoLaunchAppInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_updateBlackListItem = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_updateBlackList = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_packageInBlackList = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_addCleanedApp = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_addCleanedApps = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_addLockedApp = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_addLockedApps = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_removeLockedApp = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_removeLockedApps = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getLockedApps = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_appIsLocked = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_isPackageStopped = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_isTrustedApp = (IBinder.FIRST_CALL_TRANSACTION + 14);

        /**
         * Attaching under DESCRIPTOR lets queryLocalInterface return this object to callers in the
         * same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it is local and implements this
         * interface, and a Proxy for any other binder.
         */
        public static IBroadcastManagerService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBroadcastManagerService))) {
                return ((IBroadcastManagerService) iin);
            }
            return new IBroadcastManagerService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Cases with no return value write only the no-exception header; the rest write the
            // result after it, because the Proxy calls readException before reading anything else.
            switch (code) {
            // A descriptor query is answered with DESCRIPTOR and carries no token to check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_getCurrentAutoLaunchApps: {
                data.enforceInterface(DESCRIPTOR);
                // The array goes out with PARCELABLE_WRITE_RETURN_VALUE, marking its elements as a
                // returned value; writeTypedArray also handles a null array, which the Proxy's
                // createTypedArray reads back as null.
                AutoLaunchAppInfo[] _result = this.getCurrentAutoLaunchApps();
                reply.writeNoException();
                reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_getAutoLaunchAppInfo: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                AutoLaunchAppInfo _result = this.getAutoLaunchAppInfo(_arg0);
                reply.writeNoException();
                // A single record travels behind a flag: 1 and its fields when present, 0 alone
                // when the implementation returned null, which the Proxy turns back into null.
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_updateBlackListItem: {
                data.enforceInterface(DESCRIPTOR);
                // The same flag in the other direction: 0 hands the implementation a null appInfo.
                AutoLaunchAppInfo _arg0 = data.readInt() != 0 ? AutoLaunchAppInfo.CREATOR.createFromParcel(data) : null;
                this.updateBlackListItem(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_updateBlackList: {
                data.enforceInterface(DESCRIPTOR);
                // Rebuilds, through AutoLaunchAppInfo.CREATOR, the array the Proxy wrote with
                // writeTypedArray; a null array arrives as null.
                AutoLaunchAppInfo[] _arg0 = data.createTypedArray(AutoLaunchAppInfo.CREATOR);
                this.updateBlackList(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_packageInBlackList: {
                data.enforceInterface(DESCRIPTOR);
                // A single string follows the token; the reply is the header and one int, 1 for
                // true.
                String _arg0 = data.readString();
                boolean _result = this.packageInBlackList(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_addCleanedApp: {
                data.enforceInterface(DESCRIPTOR);
                // Nothing is written back beyond the header, so the Proxy only checks for an
                // exception.
                String _arg0 = data.readString();
                this.addCleanedApp(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_addCleanedApps: {
                data.enforceInterface(DESCRIPTOR);
                // createStringArray mirrors the Proxy's writeStringArray; addLockedApps and
                // removeLockedApps use the same layout.
                String[] _arg0 = data.createStringArray();
                this.addCleanedApps(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_addLockedApp: {
                data.enforceInterface(DESCRIPTOR);
                // Same single-string layout as addCleanedApp, under its own code.
                String _arg0 = data.readString();
                this.addLockedApp(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_addLockedApps: {
                data.enforceInterface(DESCRIPTOR);
                String[] _arg0 = data.createStringArray();
                this.addLockedApps(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_removeLockedApp: {
                data.enforceInterface(DESCRIPTOR);
                // Same single-string layout, under the remove code.
                String _arg0 = data.readString();
                this.removeLockedApp(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_removeLockedApps: {
                data.enforceInterface(DESCRIPTOR);
                String[] _arg0 = data.createStringArray();
                this.removeLockedApps(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getLockedApps: {
                data.enforceInterface(DESCRIPTOR);
                // The String array returns through writeStringArray, which the Proxy reads with
                // createStringArray.
                String[] _result = this.getLockedApps();
                reply.writeNoException();
                reply.writeStringArray(_result);
                return true;
            }
            case TRANSACTION_appIsLocked: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // The three remaining cases are the same one-string-in, int-out exchange, each
                // under its own code.
                boolean _result = this.appIsLocked(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_isPackageStopped: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                boolean _result = this.isPackageStopped(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_isTrustedApp: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                boolean _result = this.isTrustedApp(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            }
            // Codes not listed, including system ones, go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: every method obtains two parcels, transacts with flags 0 so the call waits
         * for the reply, and recycles both parcels in finally even when transact or readException
         * throws.
         */
        private static class Proxy implements IBroadcastManagerService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Nothing follows the token; the reply holds the exception header and then the typed
             * array.
             */
            public AutoLaunchAppInfo[] getCurrentAutoLaunchApps() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                AutoLaunchAppInfo[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentAutoLaunchApps, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException has passed, so a failure in the service
                    // surfaces as an exception instead of as array data.
                    _result = _reply.createTypedArray(AutoLaunchAppInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Returns null when the service answered with the 0 flag, otherwise a record rebuilt
             * by AutoLaunchAppInfo.CREATOR from the reply.
             */
            public AutoLaunchAppInfo getAutoLaunchAppInfo(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                AutoLaunchAppInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getAutoLaunchAppInfo, _data, _reply, 0);
                    _reply.readException();
                    // The flag must be read before the record's fields, the order the stub wrote
                    // them.
                    if (0 != _reply.readInt()) {
                        _result = AutoLaunchAppInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void updateBlackListItem(AutoLaunchAppInfo appInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The 1 or 0 presence flag lets a null argument cross the call; flags 0 mark
                    // an argument, unlike the return-value flag the stub uses.
                    if (appInfo != null) {
                        _data.writeInt(1);
                        appInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_updateBlackListItem, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void updateBlackList(AutoLaunchAppInfo[] newPart) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the array's length and then each element behind its own presence
                    // flag, with flags 0 for arguments.
                    _data.writeTypedArray(newPart, 0);
                    mRemote.transact(Stub.TRANSACTION_updateBlackList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One string in, one boolean out; the stub writes 1 or 0 after the header.
             */
            public boolean packageInBlackList(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_packageInBlackList, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Only the header comes back, so readException is the whole reply check.
             */
            public void addCleanedApp(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_addCleanedApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Array form of addCleanedApp: one transaction carries every name, written with
             * writeStringArray.
             */
            public void addCleanedApps(String[] packageNameArray) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(packageNameArray);
                    mRemote.transact(Stub.TRANSACTION_addCleanedApps, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Single-name form; addLockedApps sends many names in one transaction.
             */
            public void addLockedApp(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_addLockedApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Array form of addLockedApp, sent in one transaction.
             */
            public void addLockedApps(String[] packageNameArray) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(packageNameArray);
                    mRemote.transact(Stub.TRANSACTION_addLockedApps, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Single-name form of the unlock call; removeLockedApps takes an array.
             */
            public void removeLockedApp(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_removeLockedApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Array form of removeLockedApp, sent in one transaction.
             */
            public void removeLockedApps(String[] packageNameArray) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(packageNameArray);
                    mRemote.transact(Stub.TRANSACTION_removeLockedApps, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Returns the array that createStringArray rebuilds from the reply, null when the
             * service returned null.
             */
            public String[] getLockedApps() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLockedApps, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Same one-string-in, boolean-out exchange as packageInBlackList, under its own code.
             */
            public boolean appIsLocked(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_appIsLocked, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Same exchange again; the result is true for any nonzero int.
             */
            public boolean isPackageStopped(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_isPackageStopped, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Same exchange under the last code, FIRST_CALL_TRANSACTION + 14.
             */
            public boolean isTrustedApp(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_isTrustedApp, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
