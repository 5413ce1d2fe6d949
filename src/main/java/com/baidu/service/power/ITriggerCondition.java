/*
 * Defines a trigger condition reachable over Binder. It has an id, a type and two int data fields
 * that callers can read and overwrite separately. Stub.onTransact checks the interface token,
 * reads the int argument for the two setters, calls the matching method, and writes a no-exception
 * header plus the result for getters. Stub.asInterface returns the in-process object or a Proxy.
 * Each Proxy method makes one blocking transaction, so setting both fields takes two calls, and
 * another caller can observe the state between them.
 */
package com.baidu.service.power;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITriggerCondition extends IInterface {
	public int getId() throws RemoteException;

	public int getType() throws RemoteException;

	public int getData1() throws RemoteException;

	public int getData2() throws RemoteException;

	public void setData1(int data) throws RemoteException;

	public void setData2(int data) throws RemoteException;

	public static abstract class Stub extends Binder implements ITriggerCondition {
		
		/**
		 * Token written by each Proxy call and checked by enforceInterface in every method case.
		 */
		private static final String DESCRIPTOR = "com.baidu.service.power.ITriggerCondition";
		/**
		 * Positional codes from FIRST_CALL_TRANSACTION in declaration order; both sides must list
		 * the methods identically.
		 */
		static final int TRANSACTION_getId = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getType = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getData1 = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getData2 = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setData1 = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_setData2 = (IBinder.FIRST_CALL_TRANSACTION + 5);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null binder gives null, an in-process binder gives the registered object, and any other
		 * binder gets a new Proxy.
		 */
		public static ITriggerCondition asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ITriggerCondition))) {
				return ((ITriggerCondition) iin);
			}
			return new ITriggerCondition.Stub.Proxy(obj);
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
			case TRANSACTION_getData1: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getData1();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getData2: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getData2();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setData1: {
				data.enforceInterface(DESCRIPTOR);
				// Reads the int that Proxy.setData1 wrote after the token and passes it on
				// unchecked.
				int _arg0 = data.readInt();
				this.setData1(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setData2: {
				data.enforceInterface(DESCRIPTOR);
				// Same layout as setData1: token, then one int, then a header-only reply.
				int _arg0 = data.readInt();
				this.setData2(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ITriggerCondition {
			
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
				// Pooled parcels, returned in finally on every path.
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

			public int getData1() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getData1, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int getData2() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getData2, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void setData1(int data) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The value follows the token, the order the setData1 case reads them.
					_data.writeInt(data);
					mRemote.transact(Stub.TRANSACTION_setData1, _data, _reply, 0);
					// Reading the header makes a failure on the service side throw here instead of
					// passing silently.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setData2(int data) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The second field travels the same way as the first, under its own code.
					_data.writeInt(data);
					mRemote.transact(Stub.TRANSACTION_setData2, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
