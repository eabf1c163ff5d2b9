/*
 * Declares the six remote calls of the task manager service. Stub is its server side: it checks
 * each Binder transaction's interface token, runs the matching method and writes the result or
 * return status into the reply parcel.
 */
package com.sec.android.app.controlpanel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskManagerService extends IInterface {

	public abstract int getRunningApplicationCount() throws RemoteException;

	public abstract void initCPUUsage() throws RemoteException;

	public abstract void updateCPUUsage() throws RemoteException;

	public abstract boolean isCPUWarning() throws RemoteException;

	public abstract String getCPUWarningLevel() throws RemoteException;

	public abstract String getCPUWarningMessage() throws RemoteException;

	public static abstract class Stub extends Binder implements
			ITaskManagerService {
		/**
		 * Interface token: every call except INTERFACE_TRANSACTION is checked against it by
		 * enforceInterface, so the caller must write the same string first.
		 */
		private static final String DESCRIPTOR = "com.sec.android.app.controlpanel.service.ITaskManagerService";
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in declaration order, and a client must send
		 * the same numbers.
		 */
		static final int TRANSACTION_getRunningApplicationCount = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_initCPUUsage = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_updateCPUUsage = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_isCPUWarning = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getCPUWarningLevel = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getCPUWarningMessage = (IBinder.FIRST_CALL_TRANSACTION + 5);

		public Stub() {
			// Registers this object under DESCRIPTOR, so a queryLocalInterface in the same process
			// returns it directly.
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {

			switch (code) {
			// Answers with the descriptor and skips enforceInterface, so a client can ask which
			// interface this binder implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getRunningApplicationCount: {
				data.enforceInterface(DESCRIPTOR);

				int _result = this.getRunningApplicationCount();
				// The status is written before the value, so the client reads the exception header
				// first and then the int.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_initCPUUsage: {
				data.enforceInterface(DESCRIPTOR);

				this.initCPUUsage();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_updateCPUUsage: {
				data.enforceInterface(DESCRIPTOR);

				this.updateCPUUsage();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isCPUWarning: {
				data.enforceInterface(DESCRIPTOR);

				boolean _result = this.isCPUWarning();
				reply.writeNoException();
				// The boolean is sent as an int, 1 for true and 0 for false.
				reply.writeInt(_result ? 1 : 0);

				return true;
			}
			case TRANSACTION_getCPUWarningLevel: {
				data.enforceInterface(DESCRIPTOR);

				String _result = this.getCPUWarningLevel();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getCPUWarningMessage: {
				data.enforceInterface(DESCRIPTOR);

				String _result = this.getCPUWarningMessage();
				reply.writeNoException();
				reply.writeString(_result);

				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

	}

}
