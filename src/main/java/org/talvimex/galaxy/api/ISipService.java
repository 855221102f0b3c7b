package org.talvimex.galaxy.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls that the activities make on the bound SIP service.
 */
public interface ISipService extends IInterface {

	public void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

	public void makeCall(String callee, int accountId) throws RemoteException;

	public void ignoreNextOutgoingCallFor(String number) throws RemoteException;

	/**
	 * Local binder: the service lives in the app's own process.
	 */
	public static abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "org.talvimex.galaxy.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (ISipService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
