/*
 * Part of the host stand-in: makes Robolectric bind services as the box's platform does. Like
 * Android before 5.0, it binds an implicit service intent for an app that targets such a version
 * (the app binds the recorder service by its action alone); for newer targets it refuses, as
 * Robolectric does. Registered in src/test/resources/robolectric.properties.
 */
package jp.ixneno.standin;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBoxContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
