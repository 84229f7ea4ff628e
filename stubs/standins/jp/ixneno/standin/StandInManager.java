/*
 * Stand-in for the box's "ixneno" system service (ISaganoManager), which is the box's own
 * firmware and can't be had here. It does the work in memory, from a plain sample data file
 * (stubs/sample-data.tsv, or the file named by the system property ixneno.data; the file says its
 * format). Reservations get ids and show on their event's reserveId; one that overlaps another on
 * the same channel is refused. syncFolder and moveRecord change the folders and records, then
 * report through the sync-folder callbacks. Results are copies, as they would be across a binder.
 */
package jp.ixneno.standin;

import android.app.ISaganoManager;
import android.app.ISaganoManagerCallback;
import android.app.ISaganoManagerSyncFolderCallback;
import android.app.SaganoChannelInfo;
import android.app.SaganoEventInfo;
import android.app.SaganoRecordInfo;
import android.app.SaganoReserveInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class StandInManager extends ISaganoManager.Stub {

	/** A recording and where it lies. */
	private static class Record {
		int hdd;
		String folder;
		SaganoRecordInfo info;
	}

	/** A guide event and its channel. */
	private static class Event {
		int type;
		int channelNo;
		SaganoEventInfo info;
	}

	private int lastLivePreview = 0;
	private final int[] tunerType = new int[2];
	private final int[] tunerChannel = new int[2];
	private final boolean[] recording = new boolean[2];
	private final int[] freeSpace = { -1, -1 };
	private int defaultHdd = 0;
	private final List<SaganoChannelInfo> channels = new ArrayList<SaganoChannelInfo>();
	private final List<Event> events = new ArrayList<Event>();
	private final List<List<String>> folders = new ArrayList<List<String>>();
	private final List<Record> records = new ArrayList<Record>();
	private final List<SaganoReserveInfo> reserves = new ArrayList<SaganoReserveInfo>();
	private final List<ISaganoManagerCallback> callbacks = new ArrayList<ISaganoManagerCallback>();
	private final List<ISaganoManagerSyncFolderCallback> syncCallbacks = new ArrayList<ISaganoManagerSyncFolderCallback>();
	private int nextEventId = 1;
	private int nextRecordId = 1;
	private int nextReserveId = 1;

	/** Loads the data file; its times count from the start of the current hour. */
	public StandInManager(String dataFile) throws IOException {
		int now = (int) (System.currentTimeMillis() / 60 / 1000);
		int base = now - now % 60;
		folders.add(new ArrayList<String>());
		folders.add(new ArrayList<String>());
		folders.get(0).add("");
		folders.get(1).add("");
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			switch (f[0]) {
			case "preview":
				lastLivePreview = num(f[1]);
				break;
			case "tuner":
				tunerType[num(f[1])] = num(f[2]);
				tunerChannel[num(f[1])] = num(f[3]);
				recording[num(f[1])] = num(f[4]) != 0;
				break;
			case "drive":
				freeSpace[num(f[1])] = num(f[2]);
				if (f.length > 3 && f[3].equals("default")) {
					defaultHdd = num(f[1]);
				}
				break;
			case "channel":
				SaganoChannelInfo channel = new SaganoChannelInfo();
				channel.setType(num(f[1]));
				channel.setChannelNo(num(f[2]));
				channel.setChannelName(f[3]);
				channels.add(channel);
				break;
			case "event":
				Event event = new Event();
				event.type = num(f[1]);
				event.channelNo = num(f[2]);
				event.info = new SaganoEventInfo();
				event.info.setEventId(nextEventId++);
				event.info.setStartTime(base + num(f[3]));
				event.info.setEndTime(base + num(f[3]) + num(f[4]));
				event.info.setCategoryId(num(f[5]));
				event.info.setTitle(f[6]);
				event.info.setDescription(f[7]);
				event.info.setExtended(f[8]);
				events.add(event);
				break;
			case "folder":
				folders.get(num(f[1])).add(f[2]);
				break;
			case "record":
				Record record = new Record();
				record.hdd = num(f[1]);
				record.folder = f[2];
				record.info = new SaganoRecordInfo();
				record.info.setId(nextRecordId++);
				record.info.setFilename(f[3]);
				record.info.setType(num(f[4]));
				record.info.setChannelNo(num(f[5]));
				record.info.setChannelName(f[6]);
				record.info.setStartTime(base + num(f[7]));
				record.info.setEndTime(base + num(f[7]) + num(f[8]));
				record.info.setPlayCount(num(f[9]));
				record.info.setStatus(num(f[10]));
				record.info.setTitle(f[11]);
				record.info.setDescription(f[12]);
				record.info.setExtended(f[13]);
				records.add(record);
				break;
			case "reserve":
				SaganoReserveInfo reserve = new SaganoReserveInfo();
				reserve.setType(num(f[1]));
				reserve.setChannelNo(num(f[2]));
				reserve.setChannelName(channelName(num(f[1]), num(f[2])));
				reserve.setStartTime(base + num(f[3]));
				reserve.setEndTime(base + num(f[3]) + num(f[4]));
				reserve.setWeek(num(f[5]));
				reserve.setHdd(num(f[6]));
				reserve.setTitle(f[7]);
				insertReserveInfo(reserve);
				break;
			case "guidereserve":
				for (Event e : events) {
					if (e.type == num(f[1]) && e.channelNo == num(f[2]) && e.info.getStartTime() == base + num(f[3])) {
						SaganoChannelInfo c = new SaganoChannelInfo();
						c.setType(e.type);
						c.setChannelNo(e.channelNo);
						c.setChannelName(channelName(e.type, e.channelNo));
						insertReserveByEventInfo(c, e.info, num(f[5]), num(f[4]));
					}
				}
				break;
			default:
				throw new IOException("unknown line in " + dataFile + ": " + line);
			}
		}
	}

	private static int num(String s) {
		return Integer.parseInt(s.trim());
	}

	private String channelName(int type, int channelNo) {
		for (SaganoChannelInfo c : channels) {
			if (c.getType() == type && c.getChannelNo() == channelNo) {
				return c.getChannelName();
			}
		}
		return "";
	}

	/** A copy made through a Parcel, as a binder call would give. */
	private static <T extends Parcelable> T copy(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		try {
			value.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	// --- what the stand-in lets a person or a test change -----------------------------------

	/** Marks drive hdd absent, as when it is unmounted. */
	public synchronized void removeDrive(int hdd) {
		freeSpace[hdd] = -1;
	}

	public synchronized void setFreeSpace(int hdd, int free) {
		freeSpace[hdd] = free;
	}

	public synchronized void setRecording(int tuner, boolean value) {
		recording[tuner] = value;
	}

	/** Sends a tune error to every registered callback. */
	public void raiseTuneError(int errorCode, int paramValue) throws RemoteException {
		for (ISaganoManagerCallback cb : new ArrayList<ISaganoManagerCallback>(callbacks)) {
			cb.onTuneError(errorCode, paramValue);
		}
	}

	// --- ISaganoManager ---------------------------------------------------------------------

	public synchronized int getLastLivePreview() {
		return lastLivePreview;
	}

	public synchronized int getType(int tuner) {
		return tunerType[tuner];
	}

	public synchronized int getChannel(int tuner, int type) {
		return tunerType[tuner] == type ? tunerChannel[tuner] : 0;
	}

	public synchronized SaganoChannelInfo[] getChannelList(int listType) {
		List<SaganoChannelInfo> list = new ArrayList<SaganoChannelInfo>();
		for (SaganoChannelInfo c : channels) {
			if (c.getType() + 6 == listType) {
				list.add(copy(c, SaganoChannelInfo.CREATOR));
			}
		}
		return list.isEmpty() ? null : list.toArray(new SaganoChannelInfo[0]);
	}

	public synchronized SaganoEventInfo[] getEventInfoList(int type, int channelNo, int startTime, int endTime) {
		List<SaganoEventInfo> list = new ArrayList<SaganoEventInfo>();
		for (Event e : events) {
			if (e.type == type && e.channelNo == channelNo
					&& e.info.getStartTime() < endTime && startTime < e.info.getEndTime()) {
				SaganoEventInfo info = copy(e.info, SaganoEventInfo.CREATOR);
				for (SaganoReserveInfo r : reserves) {
					if (r.getEventId() == info.getEventId()) {
						info.setReserveId(r.getId());
					}
				}
				list.add(info);
			}
		}
		list.sort(Comparator.comparingInt(SaganoEventInfo::getStartTime));
		return list.isEmpty() ? null : list.toArray(new SaganoEventInfo[0]);
	}

	public synchronized int getFreeSpace(int hdd) {
		return freeSpace[hdd];
	}

	public synchronized int getDefaultHdd() {
		return defaultHdd;
	}

	public synchronized void setDefaultHdd(int hdd) {
		defaultHdd = hdd;
	}

	public synchronized boolean isRecording(int tuner) {
		return recording[tuner];
	}

	public void HddSleep(int hdd) {
	}

	public synchronized void registerCallback(ISaganoManagerCallback cb) {
		if (!callbacks.contains(cb)) {
			callbacks.add(cb);
		}
	}

	public synchronized void unregisterCallback(ISaganoManagerCallback cb) {
		callbacks.remove(cb);
	}

	public synchronized void registerSyncFolderCallback(ISaganoManagerSyncFolderCallback cb) {
		if (!syncCallbacks.contains(cb)) {
			syncCallbacks.add(cb);
		}
	}

	public synchronized void unregisterSyncFolderCallback(ISaganoManagerSyncFolderCallback cb) {
		syncCallbacks.remove(cb);
	}

	/** True when r overlaps another reservation (not the one with id except) on its channel. */
	private boolean overlaps(SaganoReserveInfo r, int except) {
		for (SaganoReserveInfo o : reserves) {
			if (o.getId() != except && o.getType() == r.getType() && o.getChannelNo() == r.getChannelNo()
					&& o.getStartTime() < r.getEndTime() && r.getStartTime() < o.getEndTime()) {
				return true;
			}
		}
		return false;
	}

	public synchronized int insertReserveByEventInfo(SaganoChannelInfo channel, SaganoEventInfo event, int hdd, int week) {
		SaganoReserveInfo r = new SaganoReserveInfo();
		r.setEventId(event.getEventId());
		r.setType(channel.getType());
		r.setChannelNo(channel.getChannelNo());
		r.setChannelName(channel.getChannelName());
		r.setStartTime(event.getStartTime());
		r.setEndTime(event.getEndTime());
		r.setTitle(event.getTitle());
		r.setDescription(event.getDescription());
		r.setExtended(event.getExtended());
		r.setHdd(hdd);
		r.setWeek(week);
		return insertReserveInfo(r);
	}

	public synchronized void deleteReserveByEventInfo(SaganoEventInfo event) {
		for (SaganoReserveInfo r : new ArrayList<SaganoReserveInfo>(reserves)) {
			if (r.getId() == event.getReserveId() || r.getEventId() == event.getEventId()) {
				reserves.remove(r);
			}
		}
	}

	public synchronized SaganoReserveInfo getReserve(int reserveId) {
		for (SaganoReserveInfo r : reserves) {
			if (r.getId() == reserveId) {
				return copy(r, SaganoReserveInfo.CREATOR);
			}
		}
		return null;
	}

	public synchronized SaganoReserveInfo[] getReserveList() {
		List<SaganoReserveInfo> list = new ArrayList<SaganoReserveInfo>();
		for (SaganoReserveInfo r : reserves) {
			list.add(copy(r, SaganoReserveInfo.CREATOR));
		}
		list.sort(Comparator.comparingInt(SaganoReserveInfo::getStartTime));
		return list.isEmpty() ? null : list.toArray(new SaganoReserveInfo[0]);
	}

	public synchronized int insertReserveInfo(SaganoReserveInfo info) {
		if (overlaps(info, 0)) {
			return 0;
		}
		SaganoReserveInfo r = copy(info, SaganoReserveInfo.CREATOR);
		r.setId(nextReserveId++);
		reserves.add(r);
		return r.getId();
	}

	public synchronized boolean updateReserveInfo(SaganoReserveInfo info) {
		for (int i = 0; i < reserves.size(); i++) {
			if (reserves.get(i).getId() == info.getId()) {
				if (overlaps(info, info.getId())) {
					return false;
				}
				reserves.set(i, copy(info, SaganoReserveInfo.CREATOR));
				return true;
			}
		}
		return false;
	}

	public synchronized void deleteReserveInfo(SaganoReserveInfo info) {
		for (SaganoReserveInfo r : new ArrayList<SaganoReserveInfo>(reserves)) {
			if (r.getId() == info.getId()) {
				reserves.remove(r);
			}
		}
	}

	public synchronized String[] getFolderList(int hdd) {
		return folders.get(hdd).toArray(new String[0]);
	}

	public synchronized SaganoRecordInfo[] getRecordList(int hdd, String folder, int sortType) {
		List<SaganoRecordInfo> list = new ArrayList<SaganoRecordInfo>();
		for (Record r : records) {
			if (r.hdd == hdd && r.folder.equals(folder)) {
				list.add(copy(r.info, SaganoRecordInfo.CREATOR));
			}
		}
		Comparator<SaganoRecordInfo> order;
		if (sortType / 2 == 1) {
			order = Comparator.comparing(SaganoRecordInfo::getTitle);
		} else if (sortType / 2 == 2) {
			order = Comparator.comparingInt(SaganoRecordInfo::getPlayCount);
		} else {
			order = Comparator.comparingInt(SaganoRecordInfo::getStartTime);
		}
		list.sort(sortType % 2 == 1 ? order.reversed() : order);
		return list.isEmpty() ? null : list.toArray(new SaganoRecordInfo[0]);
	}

	public synchronized void deleteRecord(int hdd, String folder, int id, String filename) {
		for (Record r : new ArrayList<Record>(records)) {
			if (r.hdd == hdd && r.folder.equals(folder) && r.info.getId() == id) {
				records.remove(r);
			}
		}
	}

	public void moveRecord(int hdd, String folder, int id, String filename, String toFolder) throws RemoteException {
		synchronized (this) {
			for (Record r : records) {
				if (r.hdd == hdd && r.folder.equals(folder) && r.info.getId() == id) {
					r.folder = toFolder;
				}
			}
		}
		reportSync();
	}

	public void syncFolder(int hdd, String name, String newName, int code) throws RemoteException {
		synchronized (this) {
			List<String> list = folders.get(hdd);
			if (code == 1 && !list.contains(name)) {
				list.add(name);
			} else if (code == 2) {
				list.remove(name);
				records.removeIf(r -> r.hdd == hdd && r.folder.equals(name));
			} else if (code == 3 && list.contains(name)) {
				list.set(list.indexOf(name), newName);
				for (Record r : records) {
					if (r.hdd == hdd && r.folder.equals(name)) {
						r.folder = newName;
					}
				}
			}
		}
		reportSync();
	}

	private void reportSync() throws RemoteException {
		for (ISaganoManagerSyncFolderCallback cb : new ArrayList<ISaganoManagerSyncFolderCallback>(syncCallbacks)) {
			cb.onSyncFolderResult(0);
		}
	}
}
