/*
 * The start: opens one activity under Robolectric with the stand-ins and the sample data, on the
 * box's 1280x720 screen and not in touch mode (the box has a remote), and writes a PNG of its
 * window to target/. Not a test that `mvn test` runs; the README gives its command. It opens the
 * guide (EpgViewerActivity) unless the system property activity names ReservationActivity or
 * RecorderActivity.
 */
package jp.ixneno.standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP-w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "EpgViewerActivity");
		Class<? extends Activity> type = Class.forName("jp.ixneno.media." + name).asSubclass(Activity.class);
		BoxServices.install(RuntimeEnvironment.getApplication());
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		Activity activity = Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW)).setup().get();
		shadowOf(activity.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		String file = "target/" + name + ".png";
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start: wrote " + file);
	}
}
