/*
 * Stand-in for the box's recorder app's service (IIxnenoRecorderService), which can't be had
 * here: it counts the update() calls that tell it to re-read the reservations.
 */
package jp.ixneno.standin;

import jp.ixneno.recorder.IIxnenoRecorderService;

public class StandInRecorderService extends IIxnenoRecorderService.Stub {

	private int updates = 0;

	public synchronized void update() {
		updates++;
	}

	public synchronized int getUpdates() {
		return updates;
	}
}
