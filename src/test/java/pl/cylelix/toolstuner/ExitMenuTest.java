/*
 * Exercises the tuner's exit popup, its options menu and the alert for a recorder that cannot
 * start. A fresh SPL is set up before each test. The helpers idle the main looper so that posted
 * clicks and popups have run, fetch the latest popup, click one of its buttons and take the VIEW
 * intent the tuner started. The last test swaps in a shadow of AudioRecord whose native set-up
 * returns ERROR.
 */
package pl.cylelix.toolstuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.cylelix.toolstuner.TestSupport.click;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The tuner's exit popup, its options menu and the alert for a microphone that can't be used. */
@RunWith(RobolectricTestRunner.class)
public class ExitMenuTest {

	private SPL spl;

	@Before
	public void open() {
		spl = Robolectric.buildActivity(SPL.class).setup().get();
	}

	/**
	 * Idles the looper first so that a popup still being posted is shown; the result is the most
	 * recent popup, so after a button opens another popup it is the new one.
	 */
	private PopupWindow popup() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(spl.getApplication()).getLatestPopupWindow();
	}

	private void press(int button) {
		popup().getContentView().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call takes one intent off the shadow's queue of started activities, so the calls must
	 * match the clicks one to one.
	 */
	private String openedLink() {
		Intent intent = shadowOf(spl).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void exitPopupButtonsOpenTheirLinksAboutAndSettings() {
		// The settings button opens the same exit popup that the back key opens further down.
		click(spl, R.id.t_settings);
		press(R.id.rate);
		assertEquals("market://details?id=pl.cylelix.toolstuner", openedLink());
		press(R.id.facebook);
		assertEquals(spl.getString(R.string.facebook_url), openedLink());
		// The Facebook button closes the popup, so back is pressed to reopen it before each of the
		// later buttons.
		assertFalse(popup().isShowing());

		spl.onBackPressed();
		press(R.id.website);
		assertEquals(spl.getString(R.string.website_url), openedLink());
		spl.onBackPressed();
		press(R.id.others);
		assertEquals(spl.getString(R.string.allaps_url), openedLink());

		spl.onBackPressed();
		press(R.id.about);
		// About opens a second popup, and popup() now returns that one.
		PopupWindow about = popup();
		assertTrue(about.isShowing());
		about.getContentView().findViewById(R.id.buttonOK).performClick();
		assertFalse(about.isShowing());

		// With activity checking on, starting an intent that nothing resolves fails, as on a
		// device without a browser; the test expects the browser-not-found toast in place of a
		// crash.
		shadowOf(spl.getApplication()).checkActivities(true);
		spl.onBackPressed();
		press(R.id.website);
		assertEquals(spl.getString(R.string.msg_browsernotfound), ShadowToast.getTextOfLatestToast());
		shadowOf(spl.getApplication()).checkActivities(false);

		spl.onBackPressed();
		press(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(spl).getNextStartedActivity().getComponent().getClassName());
		// The settings button both starts SettingsActivity and finishes the tuner.
		assertTrue(spl.isFinishing());
	}

	@Test
	public void exitPopupQuitFinishesTheTuner() {
		spl.onBackPressed();
		press(R.id.quit);
		assertTrue(spl.isFinishing());
	}

	@Test
	public void optionsMenuItemsDoWhatTheirPopupTwinsDo() {
		Menu menu = new RoboMenu(spl);
		assertTrue(spl.onCreateOptionsMenu(menu));
		// The six items are quit, rate, Facebook, website, about and settings, each checked below
		// against what its popup button does.
		assertEquals(6, menu.size());
		assertEquals(spl.getString(R.string.quit), menu.findItem(SPL.MENU_QUIT).getTitle());
		shadowOf(spl).clickMenuItem(SPL.MENU_RATE_ME);
		assertEquals("market://details?id=pl.cylelix.toolstuner", openedLink());
		shadowOf(spl).clickMenuItem(SPL.MENU_FACEBOOK);
		assertEquals(spl.getString(R.string.facebook_url), openedLink());
		shadowOf(spl).clickMenuItem(SPL.MENU_WEBSITE);
		assertEquals(spl.getString(R.string.website_url), openedLink());
		shadowOf(spl).clickMenuItem(SPL.MENU_ABOUT);
		assertTrue(popup().isShowing());
		popup().getContentView().findViewById(R.id.buttonOK).performClick();
		shadowOf(spl).clickMenuItem(SPL.MENU_SETTINGS);
		assertEquals(SettingsActivity.class.getName(), shadowOf(spl).getNextStartedActivity().getComponent().getClassName());

		// A fresh tuner, so that isFinishing below can only come from the quit item.
		SPL other = Robolectric.buildActivity(SPL.class).setup().get();
		assertTrue(other.onMenuItemSelected(0, new RoboMenuItem(SPL.MENU_QUIT)));
		assertTrue(other.isFinishing());
	}

	/** A recorder whose native set-up fails, as on a device with no usable microphone. */
	@Implements(AudioRecord.class)
	public static class NoMicrophone {
		/**
		 * The parameter list must match AudioRecord's private native method for Robolectric to
		 * apply this stub.
		 */
		@Implementation
		protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] session, Parcel source,
				long nativeRecordInJavaObj, int maxSharedAudioHistoryMs, int halInputFlags) {
			// Returning ERROR leaves the recorder uninitialised, the state a device without a
			// working microphone gives.
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = NoMicrophone.class)
	public void noUsableMicrophoneShowsTheAlert() {
		// Built after the one from open(); both run under the failing shadow, so the latest dialog
		// is this tuner's alert.
		Robolectric.buildActivity(SPL.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Cannot initialize recorder. \n Check your microphone.", shadowOf(alert).getMessage());
		// The failure must also reach the analytics log as an event whose action names the
		// recorder error.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream()
				.anyMatch(log -> log.msg.contains("action=Recorder init RecorderError")));
		// Each mode can still be turned on and off again.
		for (int mode : new int[] { R.id.t_sound, R.id.t_auto }) {
			click(spl, mode);
			click(spl, mode);
		}
	}
}
