/*
 * Defines a read-only power mode that callers reach over Binder, with an id, a type, an active
 * flag and a name. A service subclasses Stub and implements the four getters. Stub.onTransact
 * decodes each incoming call by its transaction code, runs the getter and writes a no-exception
 * header followed by the result. A client passes its IBinder to Stub.asInterface, which returns
 * the local object when caller and service share a process and otherwise wraps the binder in a
 * Proxy that marshals each call into parcels. Both sides must agree on the descriptor and on the
 * order of the transaction codes.
 */
package com.baidu.service.power;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPowerMode extends IInterface {
	public int getId() throws RemoteException;

	public int getType() throws RemoteException;

	public boolean isActive() throws RemoteException;

	public String getName() throws RemoteException;

	public static abstract class Stub extends Binder implements IPowerMode {
		
		/**
		 * Interface token that every Proxy call writes first and every method case checks with
		 * enforceInterface; if the client and service copies differ, the call is rejected instead
		 * of being misread.
		 */
		private static final String DESCRIPTOR = "com.baidu.service.power.IPowerMode";
		/**
		 * Each code is FIRST_CALL_TRANSACTION plus the method's position, so reordering or
		 * inserting a method shifts the codes and breaks callers that use the old numbering.
		 */
		static final int TRANSACTION_getId = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getType = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isActive = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getName = (IBinder.FIRST_CALL_TRANSACTION + 3);

		public Stub() {
			// Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
			// this object when the binder is used inside its own process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, this object for an in-process binder, and a new Proxy
		 * otherwise; no transaction is made here.
		 */
		public static IPowerMode asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPowerMode))) {
				return ((IPowerMode) iin);
			}
			return new IPowerMode.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)throws RemoteException {
			switch (code) {
			// Answers the descriptor query without checking a token, so any caller can ask which
			// interface this binder implements.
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
			case TRANSACTION_isActive: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isActive();
				reply.writeNoException();
				// Booleans travel as an int, 1 for true and 0 for false; Proxy.isActive treats any
				// non-zero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_getName: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getName();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			}
			// Codes not listed here fall to Binder's own handling, which returns false for codes
			// it does not know.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side of the interface: each call is forwarded to mRemote, and the object keeps no
		 * other state.
		 */
		private static class Proxy implements IPowerMode {
			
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
				// Both parcels come from the platform pool and are returned in the finally block,
				// even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flag 0 makes the call two-way, so transact blocks until the service has
					// written the reply.
					mRemote.transact(Stub.TRANSACTION_getId, _data, _reply, 0);
					// Rethrows an exception the service wrote in place of the no-exception header;
					// it must be read first because the header comes before the result.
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

			public boolean isActive() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isActive, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public String getName() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getName, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
