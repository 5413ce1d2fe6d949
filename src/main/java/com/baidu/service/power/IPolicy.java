/*
 * Defines a binder interface for reading and changing one policy object held by another process:
 * four boolean flags, an id, a name, and binder references to its profile and trigger. Stub is the
 * receiving side; onTransact matches each transaction code to one method, runs it, and writes the
 * success marker followed by any result into the reply. Proxy is the calling side; each method
 * sends the interface token and any argument, blocks for the reply, and unpacks the marker and
 * result in that same order. asInterface returns the local object when the policy lives in the
 * caller's process and a Proxy otherwise, so callers use one code path for both.
 */
package com.baidu.service.power;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPolicy extends IInterface {
	public boolean isActive() throws RemoteException;

	public boolean isDisableData() throws RemoteException;

	public boolean isAutoClean() throws RemoteException;

	public boolean isVisible() throws RemoteException;

	public int getId() throws RemoteException;

	public String getName() throws RemoteException;

	public void setActive(boolean active) throws RemoteException;

	public void setDisableData(boolean active) throws RemoteException;

	public void setAutoClean(boolean active) throws RemoteException;

	public IBinder getProfile() throws RemoteException;

	public IBinder getTrigger() throws RemoteException;

	public static abstract class Stub extends Binder implements IPolicy {
		
		/**
		 * Token that Proxy writes first into every request and enforceInterface checks; a mismatch
		 * on either side rejects the call.
		 */
		private static final String DESCRIPTOR = "com.baidu.service.power.IPolicy";
		/**
		 * Codes are positional offsets from FIRST_CALL_TRANSACTION, which is 1, so isActive is 1
		 * and getTrigger is 1 + 10 = 11; both ends must agree on this numbering, so new methods
		 * belong at the end.
		 */
		static final int TRANSACTION_isActive = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isDisableData = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isAutoClean = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_isVisible = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getId = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getName = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_setActive = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_setDisableData = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_setAutoClean = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_getProfile = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_getTrigger = (IBinder.FIRST_CALL_TRANSACTION + 10);

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface can hand it back
			// directly to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null binder gives null; a binder whose local interface is an IPolicy is returned as is,
		 * skipping parcels entirely; anything else is wrapped in a new Proxy.
		 */
		public static IPolicy asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPolicy))) {
				return ((IPolicy) iin);
			}
			return new IPolicy.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)throws RemoteException {
			switch (code) {
			// Answers the standard interface-name query; no token is present, so enforceInterface
			// is not called here.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_isActive: {
				// Throws SecurityException before running isActive if the request was not written
				// for this interface.
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isActive();
				// The success marker must come before the result, because Proxy reads it with
				// readException before reading the value.
				reply.writeNoException();
				// Booleans cross as ints: true is sent as 1 and false as 0.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_isDisableData: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isDisableData();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_isAutoClean: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isAutoClean();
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
			case TRANSACTION_getId: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getId();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getName: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getName();
				reply.writeNoException();
				// writeString also accepts null, so a null name reaches the caller as null.
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_setActive: {
				data.enforceInterface(DESCRIPTOR);
				// Any nonzero int counts as true; Proxy's setters only ever send 1 or 0.
				boolean _arg0 = (0 != data.readInt());
				this.setActive(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setDisableData: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0 = (0 != data.readInt());
				this.setDisableData(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setAutoClean: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0 = (0 != data.readInt());
				this.setAutoClean(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getProfile: {
				data.enforceInterface(DESCRIPTOR);
				IBinder _result = this.getProfile();
				reply.writeNoException();
				// Sends a reference to the profile binder rather than a copy of its data, so the
				// caller talks to the same object the policy holds; a null result is written as a
				// null binder.
				reply.writeStrongBinder(_result);
				return true;
			}
			case TRANSACTION_getTrigger: {
				data.enforceInterface(DESCRIPTOR);
				IBinder _result = this.getTrigger();
				reply.writeNoException();
				reply.writeStrongBinder(_result);
				return true;
			}
			}
			// Unmatched codes go to Binder's default handling, which covers its built-in requests
			// and returns false for anything else.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPolicy {
			
			/**
			 * Remote end of the policy; every method below sends its transaction through this one
			 * binder.
			 */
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

			public boolean isActive() throws RemoteException {
				// Parcels are pooled and are recycled in the finally block whether or not the
				// transaction throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make the call two-way, so this thread waits for the remote isActive
					// to finish before reading the reply.
					mRemote.transact(Stub.TRANSACTION_isActive, _data, _reply, 0);
					// Rethrows an exception the remote side wrote; only after this is it safe to
					// read the result that follows the marker.
					_reply.readException();
					// Decodes the 1 or 0 written by onTransact back into a boolean.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean isDisableData() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isDisableData, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean isAutoClean() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isAutoClean, _data, _reply, 0);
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

			public void setActive(boolean active) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((active) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setActive, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * All three setters name their parameter active, but each sends its own transaction
			 * code, so setDisableData(true) reaches the remote setDisableData with 1, not
			 * setActive.
			 */
			public void setDisableData(boolean active) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((active) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setDisableData, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setAutoClean(boolean active) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((active) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setAutoClean, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public IBinder getProfile() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IBinder _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getProfile, _data, _reply, 0);
					_reply.readException();
					// Returns a raw IBinder, which is a handle to an object in another process
					// when the profile lives elsewhere; no typed wrapper is applied here.
					_result = _reply.readStrongBinder();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public IBinder getTrigger() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IBinder _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getTrigger, _data, _reply, 0);
					_reply.readException();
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
