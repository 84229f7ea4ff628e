/*
 * Stub of the box's recording record (the box's firmware, not available here): the members that
 * jp.ixneno.media reads, and the setters and play count the stand-in manager fills and sorts it
 * with. Times are minutes since the epoch; status 0 means the recording may be moved or deleted.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

public class SaganoRecordInfo implements Parcelable {
	private int id;
	private int type;
	private int channelNo;
	private int startTime;
	private int endTime;
	private int playCount;
	private int status;
	private String filename = "";
	private String channelName = "";
	private String title = "";
	private String description = "";
	private String extended = "";

	public SaganoRecordInfo() {
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getChannelNo() { return channelNo; }
	public void setChannelNo(int channelNo) { this.channelNo = channelNo; }
	public int getStartTime() { return startTime; }
	public void setStartTime(int startTime) { this.startTime = startTime; }
	public int getEndTime() { return endTime; }
	public void setEndTime(int endTime) { this.endTime = endTime; }
	public int getPlayCount() { return playCount; }
	public void setPlayCount(int playCount) { this.playCount = playCount; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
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
		out.writeIntArray(new int[] { id, type, channelNo, startTime, endTime, playCount, status });
		out.writeStringArray(new String[] { filename, channelName, title, description, extended });
	}

	public static final Parcelable.Creator<SaganoRecordInfo> CREATOR = new Parcelable.Creator<SaganoRecordInfo>() {
		public SaganoRecordInfo createFromParcel(Parcel in) {
			int[] n = in.createIntArray();
			String[] s = in.createStringArray();
			SaganoRecordInfo info = new SaganoRecordInfo();
			info.id = n[0];
			info.type = n[1];
			info.channelNo = n[2];
			info.startTime = n[3];
			info.endTime = n[4];
			info.playCount = n[5];
			info.status = n[6];
			info.filename = s[0];
			info.channelName = s[1];
			info.title = s[2];
			info.description = s[3];
			info.extended = s[4];
			return info;
		}

		public SaganoRecordInfo[] newArray(int size) {
			return new SaganoRecordInfo[size];
		}
	};
}
