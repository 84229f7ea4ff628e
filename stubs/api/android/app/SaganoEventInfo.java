/*
 * Stub of the box's programme guide event (the box's firmware, not available here): the members
 * that jp.ixneno.media reads and sets, and the setters the stand-in manager fills it with. Times
 * are minutes since the epoch; reserveId is the id of the reservation made from this event, or 0.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

public class SaganoEventInfo implements Parcelable {
	private int eventId;
	private int startTime;
	private int endTime;
	private int categoryId;
	private int reserveId;
	private String title = "";
	private String description = "";
	private String extended = "";

	public SaganoEventInfo() {
	}

	public int getEventId() { return eventId; }
	public void setEventId(int eventId) { this.eventId = eventId; }
	public int getStartTime() { return startTime; }
	public void setStartTime(int startTime) { this.startTime = startTime; }
	public int getEndTime() { return endTime; }
	public void setEndTime(int endTime) { this.endTime = endTime; }
	public int getCategoryId() { return categoryId; }
	public void setCategoryId(int categoryId) { this.categoryId = categoryId; }
	public int getReserveId() { return reserveId; }
	public void setReserveId(int reserveId) { this.reserveId = reserveId; }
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
		out.writeInt(eventId);
		out.writeInt(startTime);
		out.writeInt(endTime);
		out.writeInt(categoryId);
		out.writeInt(reserveId);
		out.writeString(title);
		out.writeString(description);
		out.writeString(extended);
	}

	public static final Parcelable.Creator<SaganoEventInfo> CREATOR = new Parcelable.Creator<SaganoEventInfo>() {
		public SaganoEventInfo createFromParcel(Parcel in) {
			SaganoEventInfo info = new SaganoEventInfo();
			info.eventId = in.readInt();
			info.startTime = in.readInt();
			info.endTime = in.readInt();
			info.categoryId = in.readInt();
			info.reserveId = in.readInt();
			info.title = in.readString();
			info.description = in.readString();
			info.extended = in.readString();
			return info;
		}

		public SaganoEventInfo[] newArray(int size) {
			return new SaganoEventInfo[size];
		}
	};
}
