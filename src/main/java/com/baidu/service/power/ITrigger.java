/*
 * Defines a read-only trigger reachable over Binder, with an id, a type and a condition. The
 * condition comes back as a raw IBinder, not a typed object. Stub.onTransact serves the three
 * getters after checking the interface token. Stub.asInterface gives callers either the in-process
 * object or a Proxy that marshals each call into pooled parcels.
 */
package com.baidu.service.power;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITrigger extends IInterface {
	public int getId() throws RemoteException;

	public int getType() throws RemoteException;

	public IBinder getCondition() throws RemoteException;

	public static abstract class Stub extends Binder implements ITrigger {
		
		/**
		 * Token written first by each Proxy call and enforced by each method case.
		 */
		private static final String DESCRIPTOR = "com.baidu.service.power.ITrigger";
		/**
		 * Positional codes; changing the method order changes them on one side only.
		 */
		static final int TRANSACTION_getId = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getType = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getCondition = (IBinder.FIRST_CALL_TRANSACTION + 2);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null binder gives null, a local binder gives the object itself, and anything else is
		 * wrapped in a new Proxy.
		 */
		public static ITrigger asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ITrigger))) {
				return ((ITrigger) iin);
			}
			return new ITrigger.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getId: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getId();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getType: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getType();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getCondition: {
				data.enforceInterface(DESCRIPTOR);
				IBinder _result = this.getCondition();
				reply.writeNoException();
				// A null condition is sent as a null binder and reads back as null in
				// Proxy.getCondition.
				reply.writeStrongBinder(_result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ITrigger {
			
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

			public int getId() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int getType() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getType, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public IBinder getCondition() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IBinder _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCondition, _data, _reply, 0);
					_reply.readException();
					// The condition is returned as a raw binder; turning it into a typed interface
					// is left to the caller.
					_result = _reply.readStrongBinder();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
