/*
 * Holds the channel and event for one EventButton and derives its pixel height from the event's
 * length, at 150 per hour with a floor of 30.
 */
package jp.ixneno.media;

import android.app.SaganoChannelInfo;
import android.app.SaganoEventInfo;

public class EventButtonParam {

	private static final int MINIMUM_SIZE = 30;
	private static final int MINUTE = 60;
	private static final int ONE_HOUR = 150;
	
	/**
	 * -1 means unset; EventButton calls setId only when the value differs from it.
	 */
	private int id = -1;
	public EventButton eventButton = null;
	public SaganoChannelInfo channelInfo;
	public SaganoEventInfo eventInfo;
	private int current_height;

	public EventButtonParam(SaganoChannelInfo channelInfo, SaganoEventInfo eventInfo) {
		this.channelInfo = channelInfo;
		this.eventInfo = eventInfo;
		int timeHeight = eventInfo.getEndTime() - eventInfo.getStartTime();
		// Duration in minutes scaled to 150 per 60: a 30-minute event gives 75, and a 10-minute
		// event gives 25, which the check below raises to 30.
		current_height = (int) (((float) timeHeight / MINUTE) * ONE_HOUR);

		if (current_height < MINIMUM_SIZE) {
			current_height = MINIMUM_SIZE;
		}
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public int getCurrentHeight() {
		return current_height;
	}

	/**
	 * An existing EventButton picks up a new value only when setMargin rebuilds its layout params;
	 * its setHeight runs once, in the constructor.
	 */
	public void setCurrentHeight(int current_height) {
		this.current_height = current_height;
	}

}
