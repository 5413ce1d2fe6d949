/*
 * Defines a binder interface through which another process can arm a quick-boot alarm and report
 * power-key presses, battery status and quick-boot completion to a service. Stub is the receiving
 * side: a service subclasses it, and onTransact unpacks each incoming call by its transaction code
 * and invokes the matching method on itself. Proxy is the calling side: each method packs its
 * arguments into a Parcel in a fixed order, sends it to the remote binder and waits for the reply.
 * asInterface chooses between the two, so callers obtain an IQuickBootService the same way whether
 * the service runs in their process or another.
 */
package com.baidu.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IQuickBootService extends IInterface {
    public void enableQuickBootService(int alarmType, long when) throws RemoteException;

    public void notifyPowerLongPress() throws RemoteException;

    public void notifyPowerShortPress() throws RemoteException;

    public void notifyPowerPressOnce() throws RemoteException;

    public void notifyBatteryStatus(int batteryLevel, boolean charged) throws RemoteException;

    public void notifyQuickBootComplete() throws RemoteException;

    public static abstract class Stub extends Binder implements IQuickBootService {
        /**
         * Token written at the start of every request and checked by enforceInterface on receipt;
         * both sides must use the same string or each call is rejected.
         */
        private static final String DESCRIPTOR = "com.baidu.service.IQuickBootService";
        /**
         * Codes are positional offsets from FIRST_CALL_TRANSACTION, which is 1, so
         * notifyBatteryStatus travels as 1 + 4 = 5; reordering or inserting entries changes the
         * codes and breaks peers built against the old numbering.
         */
        static final int TRANSACTION_enableQuickBootService = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_notifyPowerLongPress = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_notifyPowerShortPress = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_notifyPowerPressOnce = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_notifyBatteryStatus = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_notifyQuickBootComplete = (IBinder.FIRST_CALL_TRANSACTION + 5);

        public Stub() {
            // Registers this object as the local implementation for DESCRIPTOR, which is what lets
            // queryLocalInterface in asInterface find it when the caller shares the process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process so no
         * marshalling happens, and otherwise a Proxy that forwards every call across the binder.
         */
        public static IQuickBootService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IQuickBootService))) {
                return ((IQuickBootService) iin);
            }
            return new IQuickBootService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Standard query for the interface name; it is answered without enforceInterface
            // because the request carries no token.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_enableQuickBootService: {
                // Throws SecurityException when the request does not start with this interface's
                // token, before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in exactly the order Proxy.enableQuickBootService wrote them,
                // int then long; swapping either side garbles both values.
                int _arg0 = data.readInt();
                long _arg1 = data.readLong();
                this.enableQuickBootService(_arg0, _arg1);
                // Writes the success marker that Proxy's readException consumes before returning
                // normally.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_notifyPowerLongPress: {
                data.enforceInterface(DESCRIPTOR);
                this.notifyPowerLongPress();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_notifyPowerShortPress: {
                data.enforceInterface(DESCRIPTOR);
                this.notifyPowerShortPress();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_notifyPowerPressOnce: {
                data.enforceInterface(DESCRIPTOR);
                this.notifyPowerPressOnce();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_notifyBatteryStatus: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                // The boolean arrives as an int: Proxy sends 1 for true and 0 for false, and any
                // nonzero value is taken as true.
                boolean _arg1 = data.readInt() != 0;
                this.notifyBatteryStatus(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_notifyQuickBootComplete: {
                data.enforceInterface(DESCRIPTOR);
                this.notifyQuickBootComplete();
                reply.writeNoException();
                return true;
            }
            }
            // Codes not matched above fall to Binder's default handling, which serves its built-in
            // requests such as dump and returns false for unknown codes.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IQuickBootService {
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

            public void enableQuickBootService(int alarmType, long when) throws RemoteException {
                // Both parcels come from a shared pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(alarmType);
                    _data.writeLong(when);
                    // Flags 0 make this a two-way call: the thread blocks until the service's
                    // onTransact finishes and fills _reply.
                    mRemote.transact(Stub.TRANSACTION_enableQuickBootService, _data, _reply, 0);
                    // Rethrows any exception the service recorded in the reply; otherwise returns
                    // normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyPowerLongPress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_notifyPowerLongPress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyPowerShortPress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_notifyPowerShortPress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyPowerPressOnce() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_notifyPowerPressOnce, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyBatteryStatus(int batteryLevel, boolean charged) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(batteryLevel);
                    // Encodes the boolean as 1 or 0 to match the readInt() != 0 decode in
                    // onTransact; for example level 80 with charged true sends the ints 80 then 1.
                    _data.writeInt(charged ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_notifyBatteryStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyQuickBootComplete() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_notifyQuickBootComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
