/*
 * Defines a cross-process handle to one profile element. Callers can read its id, its value and
 * whether it is active and visible, and they can change the value and the active flag. A service
 * subclasses Stub and implements the six methods. Stub.onTransact checks the interface token,
 * reads any argument from the data parcel, calls the method and writes a no-exception header, plus
 * the result for getters. Clients get an implementation from Stub.asInterface, which returns the
 * in-process object directly or a Proxy. The Proxy writes the token and arguments in the same
 * order that onTransact reads them.
 */
package com.baidu.service.power;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProfileElement extends IInterface {
	public int getId() throws RemoteException;

	public int getValue() throws RemoteException;

	public boolean isActive() throws RemoteException;

	public boolean isVisible() throws RemoteException;

	public void setValue(int value) throws RemoteException;

	public void setActive(boolean isActive) throws RemoteException;

	public static abstract class Stub extends Binder implements IProfileElement {
		
		/**
		 * Token written by every Proxy call and checked by every method case in onTransact; a
		 * mismatch makes enforceInterface reject the call.
		 */
		private static final String DESCRIPTOR = "com.baidu.service.power.IProfileElement";
		/**
		 * Codes follow declaration order from FIRST_CALL_TRANSACTION, so both sides must use the
		 * same method order.
		 */
		static final int TRANSACTION_getId = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getValue = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isActive = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_isVisible = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setValue = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_setActive = (IBinder.FIRST_CALL_TRANSACTION + 5);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null; a binder from this process gives the registered object itself;
		 * any other binder gets a new Proxy.
		 */
		public static IProfileElement asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IProfileElement))) {
				return ((IProfileElement) iin);
			}
			return new IProfileElement.Stub.Proxy(obj);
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
			case TRANSACTION_getValue: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getValue();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_isActive: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isActive();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_isVisible: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isVisible();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_setValue: {
				data.enforceInterface(DESCRIPTOR);
				// Reads the single int that Proxy.setValue wrote after the token; the value is
				// passed on unchecked, so any int, including a negative one, reaches setValue.
				int _arg0 = data.readInt();
				this.setValue(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setActive: {
				data.enforceInterface(DESCRIPTOR);
				// Decodes the flag that Proxy.setActive sends as 1 or 0; any non-zero int counts
				// as true.
				boolean _arg0 = (0 != data.readInt());
				this.setActive(_arg0);
				// Setters reply with only the header, but the Proxy still reads it, so an
				// exception on the service side reaches the caller.
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above fall to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IProfileElement {
			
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
				// Pooled parcels, always recycled in finally whether or not the transaction
				// succeeds.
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

			public int getValue() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getValue, _data, _reply, 0);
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

			public boolean isVisible() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isVisible, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void setValue(int value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The argument follows the token, and onTransact reads them in this same
					// order.
					_data.writeInt(value);
					mRemote.transact(Stub.TRANSACTION_setValue, _data, _reply, 0);
					// The reply carries only the header; reading it turns a failure on the service
					// side into an exception here instead of a silent return.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setActive(boolean isActive) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The flag goes out as 1 or 0 because the parcel carries it as an int.
					_data.writeInt(((isActive) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setActive, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
