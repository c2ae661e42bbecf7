/*
 * Drives the app from its launcher splash to the tuner. The splash is built and set up, the test
 * waits until it starts another activity and checks that this is SPL, then builds SPL from that
 * same intent and reads its first note and its pitch readout.
 */
package pl.cylelix.toolstuner;

import static org.junit.Assert.assertEquals;
import static pl.cylelix.toolstuner.TestSupport.text;
import static pl.cylelix.toolstuner.TestSupport.waitForStart;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.cylelix.toolstuner.loader.SplashActivity;

/** The app's start: the launcher splash, then the tuner screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashOpensTheTunerShowingItsFirstNote() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Polls the main looper for up to 10 s; if nothing is started, the null intent fails on
		// the next line.
		Intent next = waitForStart(splash.get());
		assertEquals(SPL.class.getName(), next.getComponent().getClassName());
		splash.pause().stop();

		SPL spl = Robolectric.buildActivity(SPL.class, next).setup().get();
		// With no pitch heard yet, the readout is zero, padded to four integer digits and one
		// decimal.
		assertEquals("A", text(spl, R.id.v_sound));
		assertEquals("0000.0", text(spl, R.id.v_freq));
	}
}
