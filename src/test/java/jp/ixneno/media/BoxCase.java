/*
 * What the activity tests share: the box's stand-ins installed as the start installs them, a
 * 1280x720 screen in Japanese not in touch mode, and the remote's keys.
 */
package jp.ixneno.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import jp.ixneno.standin.BoxServices;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP-w1280dp-h720dp-land-mdpi")
public abstract class BoxCase {

	protected BoxServices box;
	/** The current minute, as the activities count time. */
	protected int now;
	/** The start of the current hour: the sample data's times count from it. */
	protected int base;

	@Before
	public void installBox() throws Exception {
		box = BoxServices.install(RuntimeEnvironment.getApplication());
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		now = (int) (System.currentTimeMillis() / 60 / 1000);
		base = now - now % 60;
	}

	protected static <T extends Activity> ActivityController<T> controller(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW)).setup();
		idle();
		return controller;
	}

	protected static <T extends Activity> T open(Class<T> type) {
		return controller(type).get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A remote key pressed on the activity's window. */
	protected static void key(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** A remote key pressed on a dialog. */
	protected static void key(Dialog dialog, int keyCode) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	/** A remote key pressed on a menu dialog, which ignores keys for a second after it opens. */
	protected static void menuKey(Dialog dialog, int keyCode) throws InterruptedException {
		Thread.sleep(1100);
		key(dialog, keyCode);
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String message() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	protected static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	protected static void click(View view) {
		view.performClick();
		idle();
	}

	/** The next activity the given one started, or null. */
	protected static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
