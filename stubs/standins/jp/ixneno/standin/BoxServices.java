/*
 * Installs the stand-ins for the box's services under Robolectric: the manager as "ixneno", the
 * mount service as "mount", and the recorder service for the intent whose action is
 * IIxnenoRecorderService's class name. The start and the tests share it.
 */
package jp.ixneno.standin;

import android.app.Application;
import android.app.ISaganoManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.storage.IMountService;

import java.io.IOException;

import jp.ixneno.recorder.IIxnenoRecorderService;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;

public class BoxServices {

	public final StandInManager manager;
	public final StandInMountService mount;
	public final StandInRecorderService recorder;

	private BoxServices(Application app) throws IOException {
		manager = new StandInManager(System.getProperty("ixneno.data", "stubs/sample-data.tsv"));
		mount = new StandInMountService(app, manager);
		recorder = new StandInRecorderService();
	}

	public static BoxServices install(Application app) throws IOException {
		BoxServices box = new BoxServices(app);
		ShadowServiceManager.addBinderService("ixneno", ISaganoManager.class, box.manager);
		ShadowServiceManager.addBinderService("mount", IMountService.class, box.mount);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IIxnenoRecorderService.class.getName()),
				new ComponentName("jp.ixneno.recorder", "jp.ixneno.recorder.IxnenoRecorderService"),
				box.recorder);
		return box;
	}
}
