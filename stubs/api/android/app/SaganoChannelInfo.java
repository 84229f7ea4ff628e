/*
 * Stub of the box's channel record (the box's firmware, not available here): the members that
 * jp.ixneno.media reads, and the setters the stand-in manager fills it with. type is 0
 * terrestrial, 1 BS, 2 CS.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

public class SaganoChannelInfo implements Parcelable {
	private int type;
	private int channelNo;
	private int subChannelNo;
	private String channelName = "";

	public SaganoChannelInfo() {
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getChannelNo() { return channelNo; }
	public void setChannelNo(int channelNo) { this.channelNo = channelNo; }
	public int getSubChannelNo() { return subChannelNo; }
	public void setSubChannelNo(int subChannelNo) { this.subChannelNo = subChannelNo; }
	public String getChannelName() { return channelName; }
	public void setChannelName(String channelName) { this.channelName = channelName; }

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeInt(channelNo);
		out.writeInt(subChannelNo);
		out.writeString(channelName);
	}

	public static final Parcelable.Creator<SaganoChannelInfo> CREATOR = new Parcelable.Creator<SaganoChannelInfo>() {
		public SaganoChannelInfo createFromParcel(Parcel in) {
			SaganoChannelInfo info = new SaganoChannelInfo();
			info.type = in.readInt();
			info.channelNo = in.readInt();
			info.subChannelNo = in.readInt();
			info.channelName = in.readString();
			return info;
		}

		public SaganoChannelInfo[] newArray(int size) {
			return new SaganoChannelInfo[size];
		}
	};
}
