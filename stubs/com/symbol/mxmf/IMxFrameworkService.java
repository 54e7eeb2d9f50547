/*
 * Stand-in for the device-management framework's binder interface, which can't be had here. It
 * holds only what the CSP calls, and binds in-process only: the Stub is a local android.os.Binder
 * and asInterface hands back that same object, with no transact or parcelling.
 */
package com.symbol.mxmf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface IMxFrameworkService extends IInterface {

	String processXML(String request) throws RemoteException;

	String processXmlRequest(String request, Map extra) throws RemoteException;

	abstract class Stub extends Binder implements IMxFrameworkService {
		private static final String DESCRIPTOR = "com.symbol.mxmf.IMxFrameworkService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMxFrameworkService asInterface(IBinder obj) {
			// A binder from another process gives null here, whereas an AIDL-generated Stub wraps
			// it in a Proxy.
			return obj == null ? null : (IMxFrameworkService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
