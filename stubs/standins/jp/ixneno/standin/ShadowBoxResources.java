/*
 * Part of the host stand-in: the box is a TV worked by its remote, with no touch screen, so its
 * platform's config_defaultInTouchMode is false, as on TV devices. A view that is not yet in a
 * window is then not in touch mode, and takes the focus or selection the app gives it while it
 * builds its screen. Every other resource is read as Robolectric reads it. Registered in
 * src/test/resources/robolectric.properties.
 */
package jp.ixneno.standin;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Resources.class)
public class ShadowBoxResources extends ShadowResources {

	@RealObject
	private Resources realResources;

	@Implementation
	protected boolean getBoolean(int id) {
		if (id == com.android.internal.R.bool.config_defaultInTouchMode) {
			return false;
		}
		return reflector(ResourcesReflector.class, realResources).getBoolean(id);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		boolean getBoolean(int id);
	}
}
