/*
 * Defines a one-method Binder interface through which a remote side delivers an integer result
 * with localTrans. A Stub subclass receives incoming transactions and dispatches them to its own
 * localTrans. asInterface hands back the local object when the binder lives in this process, and
 * otherwise wraps it in a Proxy that marshals the call. The call is sent one-way, so the sender
 * never waits for a reply.
 */
package com.baidu.server.dp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISyncTransport extends IInterface {
    void localTrans(int result) throws RemoteException;

    abstract class Stub extends Binder implements ISyncTransport {
        private static final String DESCRIPTOR = "com.baidu.server.dp.ISyncTransport";
        /**
         * Transaction code matched in onTransact; Proxy sends the same value, so both sides must
         * agree on it.
         */
        static final int TRANSACTION_localTrans = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISyncTransport asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the stub itself without marshalling when the binder was created in this
            // process, because the constructor registered it under DESCRIPTOR via attachInterface.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof ISyncTransport)) {
                return (ISyncTransport) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_localTrans:
                    // Rejects a parcel whose leading interface token does not match DESCRIPTOR
                    // before the int is read; nothing is written to reply because the call arrives
                    // one-way.
                    data.enforceInterface(DESCRIPTOR);
                    localTrans(data.readInt());
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISyncTransport {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void localTrans(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver to run
                    // localTrans, which is why the reply parcel is null.
                    this.mRemote.transact(Stub.TRANSACTION_localTrans, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
