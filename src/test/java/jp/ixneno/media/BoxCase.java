/*
 * What the activity tests share: the box's stand-ins installed as the start installs them, a
 * 1280x720 screen in Japanese not in touch mode, and the remote's keys.
 */
package jp.ixneno.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ISaganoManager;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowServiceManager;

import static org.junit.Assert.assertTrue;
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

	/**
	 * Creates an activity that must finish in onCreate, then destroys it without resuming it, as
	 * the platform does; it must not unbind what it never bound.
	 */
	protected static <T extends Activity> void closesAtCreate(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW)).create();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
	}

	/** Serves the manager again with the named calls failing as calls to a dead service do. */
	protected void failing(String... calls) {
		final List<String> names = Arrays.asList(calls);
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (names.contains(method.getName())) {
					throw new DeadObjectException();
				}
				try {
					return method.invoke(box.manager, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
		ShadowServiceManager.addBinderService("ixneno", ISaganoManager.class, (ISaganoManager) Proxy.newProxyInstance(
				ISaganoManager.class.getClassLoader(), new Class<?>[] { ISaganoManager.class }, handler));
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
