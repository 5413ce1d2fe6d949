/*
 * Defines the cross-process entry point of the power service. Clients can list the available modes
 * and policies, fetch a profile by id, switch to a mode, and apply or remove a policy. The list
 * and profile calls hand back raw IBinder objects rather than typed interfaces. A service
 * subclasses Stub and implements the six methods. onTransact checks the interface token, reads any
 * id argument, runs the method and writes the reply. The Proxy writes the same token and arguments
 * and reads the replies in the matching order.
 */
package com.baidu.service.power;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface ISmartPowerService extends IInterface {
	public int getPowerModeList(List<IBinder> modes) throws RemoteException;

	public int getPolicys(List<IBinder> policys) throws RemoteException;

	public IBinder getProfile(int id) throws RemoteException;

	public void applyMode(int id) throws RemoteException;

	public void applyPolicy(int id) throws RemoteException;

	public void unapplyPolicy(int id) throws RemoteException;

	public static abstract class Stub extends Binder implements ISmartPowerService {
		
		/**
		 * Interface token that each Proxy call writes and each onTransact case enforces before
		 * reading arguments.
		 */
		private static final String DESCRIPTOR = "com.baidu.service.power.ISmartPowerService";
		/**
		 * Codes are positional offsets from FIRST_CALL_TRANSACTION, so the method order must match
		 * on client and service.
		 */
		static final int TRANSACTION_getPowerModeList = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getPolicys = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getProfile = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_applyMode = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_applyPolicy = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_unapplyPolicy = (IBinder.FIRST_CALL_TRANSACTION + 5);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISmartPowerService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISmartPowerService))) {
				return ((ISmartPowerService) iin);
			}
			return new ISmartPowerService.Stub.Proxy(obj);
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
			case TRANSACTION_getPowerModeList: {
				data.enforceInterface(DESCRIPTOR);
				// The list is output-only: the service starts from a new empty list, so nothing
				// the client's list held is ever sent, and the implementation fills this one.
				List<IBinder> _arg0 = new ArrayList<IBinder>();
				int _result = this.getPowerModeList(_arg0);
				reply.writeNoException();
				// The int result is written before the list, and Proxy.getPowerModeList reads them
				// in that order.
				reply.writeInt(_result);
				// Each entry is sent as a binder reference, so the client receives references to
				// the same remote objects rather than copies.
				reply.writeBinderList(_arg0);
				return true;
			}
			case TRANSACTION_getPolicys: {
				data.enforceInterface(DESCRIPTOR);
				List<IBinder> _arg0 = new ArrayList<IBinder>();
				int _result = this.getPolicys(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				reply.writeBinderList(_arg0);
				return true;
			}
			case TRANSACTION_getProfile: {
				data.enforceInterface(DESCRIPTOR);
				// The id is passed to getProfile unchecked; an unknown id is handled by the
				// implementation, not here.
				int _arg0 = data.readInt();
				IBinder _result = this.getProfile(_arg0);
				reply.writeNoException();
				// A null result is written as a null binder, and Proxy.getProfile then returns
				// null.
				reply.writeStrongBinder(_result);
				return true;
			}
			case TRANSACTION_applyMode: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				this.applyMode(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_applyPolicy: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				this.applyPolicy(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unapplyPolicy: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				this.unapplyPolicy(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISmartPowerService {
			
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

			/**
			 * Sends only the token, with no list; the list passed in is used just to receive the
			 * reply.
			 */
			public int getPowerModeList(List<IBinder> modes) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPowerModeList, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
					// Reads the returned binders into modes after the int result, so modes must be
					// a non-null list that allows changes.
					_reply.readBinderList(modes);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int getPolicys(List<IBinder> policys) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPolicys, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
					// Same order as getPowerModeList: the int first, then the binders into
					// policys, which must be non-null and modifiable.
					_reply.readBinderList(policys);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public IBinder getProfile(int id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				IBinder _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The id follows the token, matching the single readInt in the getProfile
					// case.
					_data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_getProfile, _data, _reply, 0);
					_reply.readException();
					// Returns the binder as received; callers wrap it with the matching
					// asInterface themselves.
					_result = _reply.readStrongBinder();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void applyMode(int id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_applyMode, _data, _reply, 0);
					// Only the header comes back, so a failure in applyMode on the service side
					// surfaces here as an exception.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void applyPolicy(int id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_applyPolicy, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void unapplyPolicy(int id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_unapplyPolicy, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
