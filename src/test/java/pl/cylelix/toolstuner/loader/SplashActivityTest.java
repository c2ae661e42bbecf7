/*
 * Robolectric tests that drive SplashActivity through whole lifecycles and check the launch-count
 * rule, the banner's link and close buttons, and what happens when the user leaves early. Each
 * test builds fresh activities on the shared application. The launch count lives in the
 * "myPreferences" store, so what a launch shows depends on the launches before it in the same
 * test.
 */
package pl.cylelix.toolstuner.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.cylelix.toolstuner.TestSupport.waitFor;
import static pl.cylelix.toolstuner.TestSupport.waitForStart;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pl.cylelix.toolstuner.R;
import pl.cylelix.toolstuner.SPL;

/** The splash: promo banner or logo by launch count, then the tuner. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * setup() runs create, start, resume and makes the activity visible, so its views and loader
	 * are live before any assertion.
	 */
	private static ActivityController<SplashActivity> launch() {
		return Robolectric.buildActivity(SplashActivity.class).setup();
	}

	/**
	 * The banner adds views to loader_root, and a count of exactly 4 children marks it as shown;
	 * child 3 is its close button.
	 */
	private static boolean showsBanner(SplashActivity splash) {
		return ((RelativeLayout) splash.findViewById(R.id.loader_root)).getChildCount() == 4;
	}

	@Test
	public void bannerLinksToTheDeveloperClosesToTheLogoAndTheTunerOpens() throws Exception {
		SplashActivity splash = launch().get();
		assertTrue(showsBanner(splash));
		View banner = splash.findViewById(R.id.loader_bg);
		banner.performClick();
		Intent link = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(splash.getString(R.string.allaps_url), link.getDataString());
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream()
				.anyMatch(log -> log.msg.contains("category=Link, action=DinoBanner")));

		// With activity checking on, starting an intent that no installed activity resolves
		// throws, which drives the browser-not-found toast; it is turned back off so later starts
		// succeed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		banner.performClick();
		assertEquals(splash.getString(R.string.msg_browsernotfound), ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		ImageView close = (ImageView) ((RelativeLayout) splash.findViewById(R.id.loader_root)).getChildAt(3);
		close.performClick();
		assertNull(close.getDrawable());
		assertNotNull(((ImageView) splash.findViewById(R.id.loader_logo)).getDrawable());
		assertEquals(SPL.class.getName(), waitForStart(splash).getComponent().getClassName());

		// The first launch has already raised the count, so this launch shows the logo without the
		// banner.
		SplashActivity second = launch().get();
		assertFalse(showsBanner(second));
		assertNotNull(((ImageView) second.findViewById(R.id.loader_logo)).getDrawable());
	}

	@Test
	public void bannerShowsOnTheFirstAndThirdLaunchAndTheCountStopsAtFour() {
		// Expected banner state for five launches in a row: only the first and third show it.
		boolean[] banner = { true, false, true, false, false };
		for (boolean expected : banner) {
			ActivityController<SplashActivity> controller = launch();
			assertEquals(expected, showsBanner(controller.get()));
			if (expected) {
				ImageView close = (ImageView) ((RelativeLayout) controller.get().findViewById(R.id.loader_root)).getChildAt(3);
				// Each banner launch must have a live close-button bitmap even though the previous
				// activity was destroyed.
				assertFalse(((BitmapDrawable) close.getDrawable()).getBitmap().isRecycled());
			}
			controller.pause().stop().destroy();
		}
		assertEquals(4, RuntimeEnvironment.getApplication()
				.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getInt("count", 0));
	}

	@Test
	public void splashLeftByTheUserOpensNothingAndStopsItsAnimation() throws Exception {
		// commit() writes synchronously, so the count is stored before the activity reads it on
		// launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
				.edit().putInt("count", 2).commit();
		ActivityController<SplashActivity> controller = launch();
		LoaderTask task = LoaderTask.getInstance(controller.get());
		controller.pause();
		// Pausing lets the loader task finish, but a paused splash must not start the next screen.
		assertTrue(waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.stop().destroy();
		// Five seconds of main-looper time let any pending animation frames run; afterwards the
		// logo drawable must hold no bitmap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(((BitmapDrawable) ((ImageView) controller.get().findViewById(R.id.loader_logo)).getDrawable()).getBitmap());
	}
}
