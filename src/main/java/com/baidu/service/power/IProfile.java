/*
 * Defines a Binder IPC interface with one call, which returns an int and fills a caller's list
 * with binders. Stub is the receiving side: onTransact unmarshals a call and runs the local
 * implementation. Proxy is the calling side and marshals over a remote IBinder. asInterface picks
 * between the local Stub and a new Proxy. Both sides must write and read the reply in the same
 * order: the int first, then the binder list.
 */
package com.baidu.service.power;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IProfile extends IInterface {
	public int getProfileElements(List<IBinder> profiles) throws RemoteException;

	public static abstract class Stub extends Binder implements IProfile {
		
		private static final String DESCRIPTOR = "com.baidu.service.power.IProfile";
		/**
		 * Proxy sends this code and Stub dispatches on it, so the two must agree.
		 */
		static final int TRANSACTION_getProfileElements = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder yields null. An in-process binder returns the Stub itself, which avoids
		 * parceling. Any other binder is wrapped in a Proxy.
		 */
		public static IProfile asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IProfile))) {
				return ((IProfile) iin);
			}
			return new IProfile.Stub.Proxy(obj);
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
			case TRANSACTION_getProfileElements: {
				// Rejects a call whose interface token, written by the Proxy, does not match
				// DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				List<IBinder> _arg0;
				// The implementation fills a fresh empty list; the caller's list contents are
				// never sent across.
				_arg0 = new ArrayList<IBinder>();
				int _result = this.getProfileElements(_arg0);
				reply.writeNoException();
				// Writes the int, then the list, matching the order the Proxy reads them in.
				reply.writeInt(_result);
				reply.writeBinderList(_arg0);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IProfile {
			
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

			public int getProfileElements(List<IBinder> profiles) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getProfileElements, _data, _reply, 0);
					// Rethrows any exception reported by the remote side before the result is
					// read.
					_reply.readException();
					_result = _reply.readInt();
					_reply.readBinderList(profiles);
				} finally {
					// Both parcels are recycled in finally, even when the transaction throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
