/*
 * Stub of the box's recorder app's service interface (a separate app, not available here): only
 * update(), which makes it re-read the reservations, in the shape of an AIDL interface. It is
 * bound by the intent whose action is this class's name; the stand-in is
 * jp.ixneno.standin.StandInRecorderService.
 */
package jp.ixneno.recorder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IIxnenoRecorderService extends IInterface {

	public static abstract class Stub extends Binder implements IIxnenoRecorderService {
		private static final String DESCRIPTOR = "jp.ixneno.recorder.IIxnenoRecorderService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IIxnenoRecorderService asInterface(IBinder obj) {
			return obj == null ? null : (IIxnenoRecorderService) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	void update() throws RemoteException;
}
