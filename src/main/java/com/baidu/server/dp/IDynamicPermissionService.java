/*
 * Declares a Binder IPC contract for a permission-control service together with the marshaling
 * code for both ends of each call. A client gets an object through Stub.asInterface: inside the
 * same process that is the service itself, otherwise a Proxy that writes arguments into a Parcel,
 * sends a numbered transaction and reads the reply. On the service side Stub.onTransact reads the
 * arguments back in the same order, calls the matching abstract method and writes the result. Both
 * ends must agree on the descriptor string, each transaction number and the exact order and types
 * of every field.
 */
package com.baidu.server.dp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Through the Proxy each method may throw RemoteException, for example when the service process
 * has died.
 */
public interface IDynamicPermissionService extends IInterface {
    boolean isOn() throws RemoteException;

    void turnOn() throws RemoteException;

    void turnOff() throws RemoteException;

    boolean isTrusted(String pkgName) throws RemoteException;

    void setTrusted(String pkgName, boolean trust) throws RemoteException;

    boolean isPreInstalled(String pkgName) throws RemoteException;

    int queryPermission(String pkgName, String perm) throws RemoteException;

    /**
     * Returned as a raw Map that travels through Parcel.writeMap and readHashMap, so keys and
     * values must be types a Parcel can write.
     */
    Map queryPackagePermission(String pkgName) throws RemoteException;

    /**
     * perm and grant are sent as two separate arrays; nothing in this marshaling checks that their
     * lengths match.
     */
    void setPermission(String pkgName, String[] perm, int[] grant) throws RemoteException;

    /**
     * Same encoding as setPermission plus one byte, written last and read last.
     */
    void setPermissionWithSrc(String pkgName, String[] perm, int[] grant, byte src) throws RemoteException;

    /**
     * t may be null; it is sent behind a presence flag.
     */
    int checkSendSmsPermission(int uid, int pid, long time, SmsTransaction t) throws RemoteException;

    int checkCallPermission(int uid, int pid, long time, CallTransaction t) throws RemoteException;

    /**
     * it crosses as a binder reference rather than a copy of its state, and may be null.
     */
    int checkPermissionSync(int uid, int pid, String perm, long time, ISyncTransport it) throws RemoteException;

    int savePackage(String pkgName) throws RemoteException;

    /**
     * Base class a service extends; it supplies only the transport and leaves every interface
     * method abstract.
     */
    abstract class Stub extends Binder implements IDynamicPermissionService {
        /**
         * Written as the interface token before each call's arguments and checked with
         * enforceInterface; a mismatch makes the call fail.
         */
        private static final String DESCRIPTOR = "com.baidu.server.dp.IDynamicPermissionService";
        /**
         * Codes run upward from FIRST_CALL_TRANSACTION, one per method, so savePackage is
         * FIRST_CALL_TRANSACTION + 13; renumbering breaks clients built against the old numbers.
         */
        static final int TRANSACTION_isOn = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_turnOn = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_turnOff = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isTrusted = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setTrusted = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isPreInstalled = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_queryPermission = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_queryPackagePermission = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setPermission = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setPermissionWithSrc = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_checkSendSmsPermission = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_checkCallPermission = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_checkPermissionSync = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_savePackage = IBinder.FIRST_CALL_TRANSACTION + 13;

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers in
         * the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a local object is returned directly with no parceling; any
         * other binder is wrapped in a new Proxy.
         */
        public static IDynamicPermissionService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IDynamicPermissionService)) {
                return (IDynamicPermissionService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the order the Proxy wrote them, calls the
         * implementation, and writes a no-exception header before any result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers descriptor queries such as IBinder.getInterfaceDescriptor without a
                // token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isOn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isOn();
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0; the Proxy treats any nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_turnOn:
                    data.enforceInterface(DESCRIPTOR);
                    turnOn();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_turnOff:
                    data.enforceInterface(DESCRIPTOR);
                    turnOff();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isTrusted: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isTrusted(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setTrusted: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // Reads the string first and the flag second, mirroring the order of the
                    // Proxy's writes.
                    setTrusted(_arg0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPreInstalled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isPreInstalled(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_queryPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = queryPermission(_arg0, data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_queryPackagePermission: {
                    data.enforceInterface(DESCRIPTOR);
                    Map _result = queryPackagePermission(data.readString());
                    reply.writeNoException();
                    // Pairs with readHashMap in the Proxy.
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_setPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // A null array written by the Proxy comes back null here, so implementations
                    // can receive a null perm or grant.
                    String[] _arg1 = data.createStringArray();
                    setPermission(_arg0, _arg1, data.createIntArray());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPermissionWithSrc: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String[] _arg1 = data.createStringArray();
                    int[] _arg2 = data.createIntArray();
                    // The byte is read last because the Proxy writes it after both arrays.
                    setPermissionWithSrc(_arg0, _arg1, _arg2, data.readByte());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkSendSmsPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    long _arg2 = data.readLong();
                    // A zero flag means the caller passed null; otherwise the object is rebuilt by
                    // its CREATOR from the bytes that follow.
                    SmsTransaction _arg3 = data.readInt() != 0 ? SmsTransaction.CREATOR.createFromParcel(data) : null;
                    int _result = checkSendSmsPermission(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_checkCallPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    long _arg2 = data.readLong();
                    CallTransaction _arg3 = data.readInt() != 0 ? CallTransaction.CREATOR.createFromParcel(data) : null;
                    int _result = checkCallPermission(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_checkPermissionSync: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    long _arg3 = data.readLong();
                    // The caller's object arrives as a binder and is converted through
                    // ISyncTransport.Stub.asInterface before the implementation sees it.
                    ISyncTransport _arg4 = ISyncTransport.Stub.asInterface(data.readStrongBinder());
                    int _result = checkPermissionSync(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_savePackage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = savePackage(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default:
                    // Codes not listed here go to Binder.onTransact, which handles its own system
                    // codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client end of the contract: each method obtains two parcels, writes the token and
         * arguments, blocks on transact, rethrows any remote exception, reads the result and
         * recycles both parcels in finally, even when the call throws.
         */
        private static class Proxy implements IDynamicPermissionService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the remote binder, not this proxy, so the reference can be passed on or
             * compared with other references to the same service.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean isOn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that waits for the reply.
                    mRemote.transact(TRANSACTION_isOn, _data, _reply, 0);
                    // Must come before reading the result: it consumes the header written by
                    // writeNoException and rethrows an exception the service reported.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    // Recycling returns the parcels to the pool; they must not be used after this.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void turnOn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_turnOn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void turnOff() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_turnOff, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isTrusted(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_isTrusted, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setTrusted(String pkgName, boolean trust) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    // Sent as 1 or 0 to match the Stub's nonzero check.
                    _data.writeInt(trust ? 1 : 0);
                    mRemote.transact(TRANSACTION_setTrusted, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isPreInstalled(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_isPreInstalled, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int queryPermission(String pkgName, String perm) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    // The order pkgName then perm must match the Stub's two readString calls.
                    _data.writeString(perm);
                    mRemote.transact(TRANSACTION_queryPermission, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Map queryPackagePermission(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_queryPackagePermission, _data, _reply, 0);
                    _reply.readException();
                    // The proxy class's loader resolves any custom classes inside the map; the
                    // result is a raw HashMap.
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setPermission(String pkgName, String[] perm, int[] grant) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeStringArray(perm);
                    // Written after the string array, matching createStringArray then
                    // createIntArray on the Stub.
                    _data.writeIntArray(grant);
                    mRemote.transact(TRANSACTION_setPermission, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setPermissionWithSrc(String pkgName, String[] perm, int[] grant, byte src) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    _data.writeStringArray(perm);
                    _data.writeIntArray(grant);
                    // Last field, matching the Stub's final readByte.
                    _data.writeByte(src);
                    mRemote.transact(TRANSACTION_setPermissionWithSrc, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int checkSendSmsPermission(int uid, int pid, long time, SmsTransaction t) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeInt(pid);
                    _data.writeLong(time);
                    // Presence flag 1 followed by the object's fields, or 0 alone for null, which
                    // the Stub turns back into null.
                    if (t != null) {
                        _data.writeInt(1);
                        t.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_checkSendSmsPermission, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int checkCallPermission(int uid, int pid, long time, CallTransaction t) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeInt(pid);
                    _data.writeLong(time);
                    // Same presence-flag encoding as for SMS transactions.
                    if (t != null) {
                        _data.writeInt(1);
                        t.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_checkCallPermission, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int checkPermissionSync(int uid, int pid, String perm, long time, ISyncTransport it) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeInt(pid);
                    _data.writeString(perm);
                    _data.writeLong(time);
                    // A null it sends a null binder; otherwise only the binder reference crosses,
                    // not the object's state.
                    _data.writeStrongBinder(it != null ? it.asBinder() : null);
                    mRemote.transact(TRANSACTION_checkPermissionSync, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int savePackage(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_savePackage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
