/*
 * Stub of the box's reservation record (the box's firmware, not available here): the members that
 * jp.ixneno.media reads and sets, and the id, event id and texts the stand-in manager fills it
 * with. Times are minutes since the epoch; week is the weekday mask (Sunday 0x01 .. Saturday 0x40,
 * 0 for once); eventId is 0 for a reservation made by hand.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

public class SaganoReserveInfo implements Parcelable {
	private int id;
	private int eventId;
	private int type;
	private int channelNo;
	private int startTime;
	private int endTime;
	private int week;
	private int hdd;
	private String channelName = "";
	private String title = "";
	private String description = "";
	private String extended = "";

	public SaganoReserveInfo() {
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getEventId() { return eventId; }
	public void setEventId(int eventId) { this.eventId = eventId; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getChannelNo() { return channelNo; }
	public void setChannelNo(int channelNo) { this.channelNo = channelNo; }
	public int getStartTime() { return startTime; }
	public void setStartTime(int startTime) { this.startTime = startTime; }
	public int getEndTime() { return endTime; }
	public void setEndTime(int endTime) { this.endTime = endTime; }
	public int getWeek() { return week; }
	public void setWeek(int week) { this.week = week; }
	public int getHdd() { return hdd; }
	public void setHdd(int hdd) { this.hdd = hdd; }
	public String getChannelName() { return channelName; }
	public void setChannelName(String channelName) { this.channelName = channelName; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getExtended() { return extended; }
	public void setExtended(String extended) { this.extended = extended; }

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeIntArray(new int[] { id, eventId, type, channelNo, startTime, endTime, week, hdd });
		out.writeStringArray(new String[] { channelName, title, description, extended });
	}

	public static final Parcelable.Creator<SaganoReserveInfo> CREATOR = new Parcelable.Creator<SaganoReserveInfo>() {
		public SaganoReserveInfo createFromParcel(Parcel in) {
			int[] n = in.createIntArray();
			String[] s = in.createStringArray();
			SaganoReserveInfo info = new SaganoReserveInfo();
			info.id = n[0];
			info.eventId = n[1];
			info.type = n[2];
			info.channelNo = n[3];
			info.startTime = n[4];
			info.endTime = n[5];
			info.week = n[6];
			info.hdd = n[7];
			info.channelName = s[0];
			info.title = s[1];
			info.description = s[2];
			info.extended = s[3];
			return info;
		}

		public SaganoReserveInfo[] newArray(int size) {
			return new SaganoReserveInfo[size];
		}
	};
}
