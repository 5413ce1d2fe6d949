/*
 * Binder interface that sends a package name, an int id and a Notification to a service and gets a
 * boolean back, and that turns notifications on or off per package name or asks whether they are
 * on. Clients get a Proxy from Stub.asInterface unless the service is in their own process, where
 * they get the implementation itself. Proxy and Stub.onTransact must write and read fields in the
 * same order under the same codes: for defense that is the string, the id, then a presence flag
 * followed by the Notification.
 */
package com.baidu.notificationdefense;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INotificationDefenseService extends IInterface {
    public boolean defense(String pkg, int id, Notification notification) throws RemoteException;

    public void setNotificationsEnabledForPackage(String pkg, boolean enabled) throws RemoteException;

    public boolean areNotificationsEnabledForPackage(String pkg) throws RemoteException;

    public static abstract class Stub extends Binder implements INotificationDefenseService {
        /**
         * Token at the head of every request, checked by enforceInterface in each case and used by
         * asInterface to look up a local implementation.
         */
        private static final String DESCRIPTOR = "com.baidu.notificationdefense.INotificationDefenseService";
        /**
         * Codes are FIRST_CALL_TRANSACTION + 0, + 1 and + 2 in interface order; both sides use
         * these constants.
         */
        static final int TRANSACTION_defense = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setNotificationsEnabledForPackage = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_areNotificationsEnabledForPackage = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Attaching under DESCRIPTOR lets same-process callers receive this object directly from
         * asInterface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a local implementation is returned unwrapped, any other binder gets a
         * Proxy.
         */
        public static INotificationDefenseService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof INotificationDefenseService))) {
                return ((INotificationDefenseService) iin);
            }
            return new INotificationDefenseService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the token, reads arguments in Proxy order, calls the implementation
            // and writes the no-exception header before any result.
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_defense: {
                data.enforceInterface(DESCRIPTOR);
                // The field order here, string then int then flag, has to match defense in the
                // Proxy exactly, or the Notification is read from the wrong offset.
                String _arg0 = data.readString();
                int _arg1 = data.readInt();
                // A 0 flag means the caller passed no Notification, and the implementation
                // receives null.
                Notification _arg2 = data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null;
                boolean _result = this.defense(_arg0, _arg1, _arg2);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_setNotificationsEnabledForPackage: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // Any nonzero int reads as true, matching the 1 or 0 the Proxy writes.
                boolean _arg1 = data.readInt() != 0;
                this.setNotificationsEnabledForPackage(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_areNotificationsEnabledForPackage: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.areNotificationsEnabledForPackage(data.readString());
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            }
            // Codes not listed go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each method obtains two parcels, transacts with flags 0 so the call waits
         * for the reply, and recycles both in finally even when it throws.
         */
        private static class Proxy implements INotificationDefenseService {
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

            public boolean defense(String pkg, int id, Notification notification) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkg);
                    _data.writeInt(id);
                    // Writes 1 and the Notification's fields, or only 0 for null, the layout the
                    // stub's flag check expects.
                    if (notification != null) {
                        _data.writeInt(1);
                        notification.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_defense, _data, _reply, 0);
                    // Rethrows an exception the service wrote in place of the no-exception header,
                    // before the result is read.
                    _reply.readException();
                    // Nonzero means true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setNotificationsEnabledForPackage(String pkg, boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkg);
                    _data.writeInt(enabled ? 1 : 0);
                    // No result follows the header, so only readException is called on the reply.
                    mRemote.transact(Stub.TRANSACTION_setNotificationsEnabledForPackage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean areNotificationsEnabledForPackage(String pkg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkg);
                    // One string in, one int out, read as true when nonzero.
                    mRemote.transact(Stub.TRANSACTION_areNotificationsEnabledForPackage, _data, _reply, 0);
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
