/*
 * Stub of the box platform's "mount" service interface (removed from later Android versions):
 * only unmountVolume, which jp.ixneno.media calls, in the shape of an AIDL interface. The
 * stand-in is jp.ixneno.standin.StandInMountService.
 */
package android.os.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMountService extends IInterface {

	public static abstract class Stub extends Binder implements IMountService {
		private static final String DESCRIPTOR = "android.os.storage.IMountService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMountService asInterface(IBinder obj) {
			return obj == null ? null : (IMountService) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) throws RemoteException;
}
