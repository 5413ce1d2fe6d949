/*
 * Binder interface for registering and unregistering tasks, either as a Parcelable Task or as a
 * string handed to the service as read; each call returns a boolean. Stub.asInterface gives
 * same-process callers the implementation itself and others a Proxy. Each Proxy method writes the
 * token and its argument, sends one transaction, checks the reply's exception header and reads the
 * result as an int. Stub.onTransact mirrors that: it verifies the token, rebuilds the argument,
 * calls the abstract method and writes the result after the no-exception header.
 */
package com.baidu.ifttt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IIftttService extends IInterface {
    public boolean registerTask(Task task) throws RemoteException;

    public boolean unregisterTask(Task task) throws RemoteException;

    public boolean registerTask4Str(String taskJson) throws RemoteException;

    public boolean unregisterTask4Str(String taskJson) throws RemoteException;

    public static abstract class Stub extends Binder implements IIftttService {

        /**
         * Token at the head of every request, checked by enforceInterface; asInterface uses it to
         * find a local implementation.
         */
        private static final String DESCRIPTOR = "com.baidu.ifttt.IIftttService";
        /**
         * Codes run from FIRST_CALL_TRANSACTION + 0 for registerTask to + 3 for
         * unregisterTask4Str; Proxy and Stub share these constants, so they must change together.
         */
        static final int TRANSACTION_registerTask = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterTask = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_registerTask4Str = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_unregisterTask4Str = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Attaching under DESCRIPTOR lets queryLocalInterface return this object to callers in the
         * same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out; a local implementation is returned as is, any other binder is
         * wrapped in a Proxy.
         */
        public static IIftttService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IIftttService))) {
                return ((IIftttService) iin);
            }
            return new IIftttService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every method case writes the no-exception header before its boolean result, because
            // the Proxy calls readException before it reads the int.
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_registerTask: {
                data.enforceInterface(DESCRIPTOR);
                // A Task arrives behind a presence flag: 0 means the caller passed null and the
                // implementation receives null, otherwise Task.CREATOR rebuilds it from the bytes
                // that follow.
                Task _arg0 = (0 != data.readInt()) ? Task.CREATOR.createFromParcel(data) : null;
                boolean _result = this.registerTask(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_unregisterTask: {
                data.enforceInterface(DESCRIPTOR);
                // Same presence-flag layout as registerTask.
                Task _arg0 = (0 != data.readInt()) ? Task.CREATOR.createFromParcel(data) : null;
                boolean _result = this.unregisterTask(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_registerTask4Str: {
                data.enforceInterface(DESCRIPTOR);
                // The string goes straight to the implementation; no flag precedes it.
                boolean _result = this.registerTask4Str(data.readString());
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_unregisterTask4Str: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.unregisterTask4Str(data.readString());
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            }
            // Codes not listed here, including system ones, go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: wraps the remote binder; each method obtains two parcels, transacts with
         * flags 0 so it waits for the reply, and recycles both in finally.
         */
        private static class Proxy implements IIftttService {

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

            public boolean registerTask(Task task) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the Task's fields, or only 0 for null, the layout the
                    // stub's presence check expects; flags 0 mark it as an argument.
                    if (task != null) {
                        _data.writeInt(1);
                        task.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_registerTask, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException has passed; any nonzero int counts as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean unregisterTask(Task task) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same null handling as registerTask, under the unregister code.
                    if (task != null) {
                        _data.writeInt(1);
                        task.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_unregisterTask, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean registerTask4Str(String taskJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string is written without a presence flag, matching the stub's plain
                    // readString.
                    _data.writeString(taskJson);
                    mRemote.transact(Stub.TRANSACTION_registerTask4Str, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean unregisterTask4Str(String taskJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(taskJson);
                    mRemote.transact(Stub.TRANSACTION_unregisterTask4Str, _data, _reply, 0);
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
