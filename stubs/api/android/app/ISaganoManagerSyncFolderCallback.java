/*
 * Stub of the box's folder-sync callback interface (the box's firmware, not available here), in
 * the shape of an AIDL interface; the stand-in manager calls it after syncFolder and moveRecord.
 */
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISaganoManagerSyncFolderCallback extends IInterface {

	public static abstract class Stub extends Binder implements ISaganoManagerSyncFolderCallback {
		private static final String DESCRIPTOR = "android.app.ISaganoManagerSyncFolderCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISaganoManagerSyncFolderCallback asInterface(IBinder obj) {
			return obj == null ? null : (ISaganoManagerSyncFolderCallback) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	void onSyncFolderResult(int result) throws RemoteException;
}
