/*
 * Stand-in for the box platform's "mount" service (IMountService), which can't be had here.
 * unmountVolume("/mnt/usbhostN", ...) makes drive N absent in the stand-in manager and sends the
 * media-unmounted broadcast for that path, as the platform does.
 */
package jp.ixneno.standin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.storage.IMountService;

public class StandInMountService extends IMountService.Stub {

	private static final String DRIVE_PATH = "/mnt/usbhost";

	private final Context context;
	private final StandInManager manager;

	public StandInMountService(Context context, StandInManager manager) {
		this.context = context;
		this.manager = manager;
	}

	public void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) {
		manager.removeDrive(Integer.parseInt(mountPoint.substring(DRIVE_PATH.length())));
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file://" + mountPoint)));
	}
}
