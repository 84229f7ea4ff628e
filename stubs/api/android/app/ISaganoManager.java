/*
 * Stub of the box's "ixneno" system service interface (the box's firmware, not available here):
 * only the members that jp.ixneno.media calls, in the shape of an AIDL interface. On the box the
 * platform provides it; the working stand-in is jp.ixneno.standin.StandInManager. Times are
 * minutes since the epoch.
 */
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISaganoManager extends IInterface {

	public static abstract class Stub extends Binder implements ISaganoManager {
		private static final String DESCRIPTOR = "android.app.ISaganoManager";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISaganoManager asInterface(IBinder obj) {
			return obj == null ? null : (ISaganoManager) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	int getLastLivePreview() throws RemoteException;
	int getType(int tuner) throws RemoteException;
	int getChannel(int tuner, int type) throws RemoteException;
	/** listType is the channel type + 6; null when the type has no channels. */
	SaganoChannelInfo[] getChannelList(int listType) throws RemoteException;
	SaganoEventInfo[] getEventInfoList(int type, int channelNo, int startTime, int endTime) throws RemoteException;
	/** Free space of drive hdd, or -1 when the drive is absent. */
	int getFreeSpace(int hdd) throws RemoteException;
	int getDefaultHdd() throws RemoteException;
	void setDefaultHdd(int hdd) throws RemoteException;
	boolean isRecording(int tuner) throws RemoteException;
	void HddSleep(int hdd) throws RemoteException;
	void registerCallback(ISaganoManagerCallback cb) throws RemoteException;
	void unregisterCallback(ISaganoManagerCallback cb) throws RemoteException;
	void registerSyncFolderCallback(ISaganoManagerSyncFolderCallback cb) throws RemoteException;
	void unregisterSyncFolderCallback(ISaganoManagerSyncFolderCallback cb) throws RemoteException;
	/** The new reservation's id, or 0 when it is refused. */
	int insertReserveByEventInfo(SaganoChannelInfo channel, SaganoEventInfo event, int hdd, int week) throws RemoteException;
	void deleteReserveByEventInfo(SaganoEventInfo event) throws RemoteException;
	SaganoReserveInfo getReserve(int reserveId) throws RemoteException;
	SaganoReserveInfo[] getReserveList() throws RemoteException;
	/** The new reservation's id, or 0 when it is refused. */
	int insertReserveInfo(SaganoReserveInfo info) throws RemoteException;
	/** false when the change is refused. */
	boolean updateReserveInfo(SaganoReserveInfo info) throws RemoteException;
	void deleteReserveInfo(SaganoReserveInfo info) throws RemoteException;
	/** The drive's folders, the default folder "" first. */
	String[] getFolderList(int hdd) throws RemoteException;
	/** sortType: 0 / 1 start time, 2 / 3 title, 4 / 5 play count, ascending / descending. */
	SaganoRecordInfo[] getRecordList(int hdd, String folder, int sortType) throws RemoteException;
	void deleteRecord(int hdd, String folder, int id, String filename) throws RemoteException;
	void moveRecord(int hdd, String folder, int id, String filename, String toFolder) throws RemoteException;
	/** code 1 adds name, 2 deletes it, 3 renames it to newName. */
	void syncFolder(int hdd, String name, String newName, int code) throws RemoteException;
}
