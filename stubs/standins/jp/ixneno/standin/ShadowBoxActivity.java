/*
 * Part of the host stand-in: Robolectric's Activity.getCurrentFocus answers only what a test set,
 * while the box's platform answers the view that has the focus in the activity's window, which
 * the guide reads to shift its columns. Registered in src/test/resources/robolectric.properties.
 */
package jp.ixneno.standin;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowBoxActivity extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected View getCurrentFocus() {
		Window window = realActivity.getWindow();
		return window == null ? null : window.getCurrentFocus();
	}
}
