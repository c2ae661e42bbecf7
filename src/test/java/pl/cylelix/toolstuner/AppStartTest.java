package pl.cylelix.toolstuner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.cylelix.toolstuner.loader.SplashActivity;

/** The app's start: the launcher splash, then the tuner screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Runs the main looper until the activity has started another one, for up to 10 s. */
	public static Intent waitForStart(Activity activity) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(20);
		}
		return null;
	}

	public static String text(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void splashOpensTheTunerShowingItsFirstNote() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = waitForStart(splash.get());
		assertEquals(SPL.class.getName(), next.getComponent().getClassName());
		splash.pause().stop();

		SPL spl = Robolectric.buildActivity(SPL.class, next).setup().get();
		assertEquals("A", text(spl, R.id.v_sound));
		assertEquals("0000.0", text(spl, R.id.v_freq));
	}
}
