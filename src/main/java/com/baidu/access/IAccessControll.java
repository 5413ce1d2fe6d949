/*
 * Binder interface with an on/off switch and a per-package-name flag. Callers in another process
 * get a Proxy from Stub.asInterface, which writes each call into a Parcel and sends it under its
 * own transaction code. The service side extends Stub, whose onTransact reads the same fields in
 * the same order and calls the abstract methods. Booleans cross as ints, 1 for true and 0 for
 * false. Proxy and Stub must agree on DESCRIPTOR, on each method's code and on field order, or
 * calls are rejected or read the wrong values.
 */
package com.baidu.access;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccessControll extends IInterface {
    public void setEnabled(boolean enable) throws RemoteException;

    public boolean isEnabled() throws RemoteException;

    public void setControlled(String packageName, boolean enable) throws RemoteException;

    public boolean isControlled(String packageName) throws RemoteException;

    public static abstract class Stub extends Binder implements IAccessControll {
        /**
         * Interface token written at the head of every request and checked by enforceInterface in
         * each case; asInterface also looks up a local implementation by this string.
         */
        private static final String DESCRIPTOR = "com.baidu.access.IAccessControll";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in interface order, so setEnabled is + 0
         * and isControlled is + 3; both Proxy and Stub use these constants, so a change has to
         * reach both sides.
         */
        static final int TRANSACTION_setEnabled = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isEnabled = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setControlled = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isControlled = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
         * returns it directly instead of a Proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder is local and
         * implements this interface, and otherwise a Proxy that marshals every call.
         */
        public static IAccessControll asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAccessControll))) {
                return ((IAccessControll) iin);
            }
            return new IAccessControll.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the token, reads arguments in the order the Proxy wrote them, calls
            // the implementation and writes the no-exception header before any result; unknown
            // codes fall through to Binder's own handling.
            switch (code) {
            // A descriptor query is answered with DESCRIPTOR and has no token to check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_setEnabled: {
                data.enforceInterface(DESCRIPTOR);
                // Any nonzero int reads as true, matching the 1 or 0 the Proxy writes.
                this.setEnabled(data.readInt() != 0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isEnabled: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.isEnabled();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_setControlled: {
                data.enforceInterface(DESCRIPTOR);
                // The string comes first and the flag second, the same order setControlled writes
                // them.
                String _arg0 = data.readString();
                boolean _arg1 = data.readInt() != 0;
                this.setControlled(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isControlled: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.isControlled(data.readString());
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: holds the remote binder and turns each call into one transaction with flags
         * 0, so the caller waits for the reply.
         */
        private static class Proxy implements IAccessControll {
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

            public void setEnabled(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // The finally block recycles both parcels even when transact or readException
                // throws.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setEnabled, _data, _reply, 0);
                    // Rethrows an exception the service wrote in place of the no-exception header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isEnabled, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException has passed; nonzero means true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setControlled(String packageName, boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setControlled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isControlled(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the package name follows the token; the reply carries the exception
                    // header and then one int.
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_isControlled, _data, _reply, 0);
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
