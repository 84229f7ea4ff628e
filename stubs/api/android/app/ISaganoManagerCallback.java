/*
 * Stub of the box's tuner callback interface (the box's firmware, not available here), in the
 * shape of an AIDL interface; the stand-in manager calls onTuneError.
 */
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISaganoManagerCallback extends IInterface {

	public static abstract class Stub extends Binder implements ISaganoManagerCallback {
		private static final String DESCRIPTOR = "android.app.ISaganoManagerCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISaganoManagerCallback asInterface(IBinder obj) {
			return obj == null ? null : (ISaganoManagerCallback) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	void onTuneRestart() throws RemoteException;
	void onTuneError(int error_code, int param_value) throws RemoteException;
	void onTuneSignalLevel(double current_level, double max_level) throws RemoteException;
	void onVideoSize(int width, int height, int aspectX, int aspectY) throws RemoteException;
	void onAudioNum(int num) throws RemoteException;
	void onCaptionNum(int num) throws RemoteException;
	void onCaption(String caption) throws RemoteException;
}
