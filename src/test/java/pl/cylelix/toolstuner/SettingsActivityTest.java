/*
 * Opens SettingsActivity the way a user reaches it, from the tuner's exit popup. It checks the
 * three setups, each stored in the "settings" preferences under keys ending in its number (hertz1,
 * mic_sens2, ...), the cents and hertz buttons and their bounds, reset, labels in Arabic numerals,
 * and the way back to a tuner that applies the values.
 */
package pl.cylelix.toolstuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.cylelix.toolstuner.TestSupport.click;
import static pl.cylelix.toolstuner.TestSupport.text;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings screen: setups, their values, the pitch buttons and the way back to the tuner. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private SettingsActivity settings;
	private SharedPreferences prefs;

	/** Opens the settings as a user does: the tuner's exit popup, then its settings button. */
	@Before
	public void openFromTheTuner() {
		SPL spl = Robolectric.buildActivity(SPL.class).setup().get();
		spl.onBackPressed();
		// The latest popup is the exit popup opened by back; its settings button starts
		// SettingsActivity, and that intent builds the screen under test.
		shadowOf(spl.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menu_settings).performClick();
		Intent intent = shadowOf(spl).getNextStartedActivity();
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		prefs = settings.getSharedPreferences("settings", SettingsActivity.MODE_PRIVATE);
	}

	private void select(int spinner, int position) {
		((Spinner) settings.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachSetupKeepsItsOwnValuesAndTheTunerAppliesThem() {
		click(settings, R.id.set2);
		assertFalse(settings.findViewById(R.id.set2).isEnabled());
		// OPTION_SET holds the zero-based setup index, so set2 stores 1, and the active setup's
		// button is disabled.
		assertEquals(1, prefs.getInt("OPTION_SET", 0));
		((SeekBar) settings.findViewById(R.id.seek_sens)).setProgress(100);
		// The stored octave is the spinner position plus two: position 4 is saved as octawe2 = 6.
		select(R.id.sp_oct, 4);
		select(R.id.sp_nam, 1);
		// One cent up from 440 Hz is 440·2^(1/1200) ≈ 440.25, shown as 440.3.
		click(settings, R.id.cp_enc);
		assertEquals("1.00", text(settings, R.id.cp_tv));
		assertEquals("440.3", text(settings, R.id.hz_tv));
		// The step starts from the shown 440.3, not the exact 440.25: 441.3 Hz gives
		// 1200·log2(441.3/440) ≈ 5.11 cents.
		click(settings, R.id.hz_enc1);
		assertEquals("441.3", text(settings, R.id.hz_tv));
		assertEquals("5.11", text(settings, R.id.cp_tv));
		click(settings, R.id.hz_dec);
		assertEquals("441.2", text(settings, R.id.hz_tv));
		assertEquals(1.5f, prefs.getFloat("mic_sens2", 0), 0.001f);
		assertEquals(6, prefs.getInt("octawe2", 0));
		assertEquals(1, prefs.getInt("note_name2", 0));
		assertEquals(441.2f, prefs.getFloat("hertz2", 0), 0.01f);
		// Setup 1's reference stays at 440 while setup 2 changed, so each setup writes only its
		// own keys.
		assertEquals(440f, prefs.getFloat("hertz1", 0), 0.01f);

		// Switching setups reloads the labels from that setup's keys.
		click(settings, R.id.set1);
		assertEquals("440.0", text(settings, R.id.hz_tv));
		click(settings, R.id.set2);
		assertEquals("441.2", text(settings, R.id.hz_tv));

		settings.onBackPressed();
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals(SPL.class.getName(), back.getComponent().getClassName());
		SPL spl = Robolectric.buildActivity(SPL.class, back).setup().get();
		// Naming 1 is the European naming, where B is called H; octave 6 is labelled "4-line
		// octave".
		assertEquals("H", text(spl, R.id.st5));
		assertEquals("4-line octave", text(spl, R.id.line));
		click(spl, R.id.s2);
		// The string sample plays at reference/440, here 441.2/440 ≈ 1.00273.
		assertEquals(441.2f / 440f, shadowOf(spl.soundPool).getResourcePlaybacks(R.raw.s2).get(0).rate, 0.0001f);
	}

	@Test
	public void resetRestoresTheDefaultsOfTheActiveSetup() {
		click(settings, R.id.set3);
		((SeekBar) settings.findViewById(R.id.seek_sens)).setProgress(0);
		select(R.id.sp_nam, 2);
		click(settings, R.id.hz_dec1);
		// Reset affects only the active setup 3: sensitivity 1.0, naming 0, octave 3 and 440 Hz,
		// with cents back to 0.00.
		click(settings, R.id.reset);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1.0f, prefs.getFloat("mic_sens3", 0), 0.001f);
		assertEquals(0, prefs.getInt("note_name3", -1));
		assertEquals(3, prefs.getInt("octawe3", 0));
		assertEquals(440f, prefs.getFloat("hertz3", 0), 0.001f);
		assertEquals("0.00", text(settings, R.id.cp_tv));
		assertEquals("440.0", text(settings, R.id.hz_tv));
	}

	@Test
	public void pitchButtonsStopAtTheirBounds() {
		// 40 clicks are more than the cents label allows: it stops at 38, which is 440·2^(38/1200)
		// ≈ 449.8 Hz; downwards it stops at −39, ≈ 430.2 Hz.
		for (int i = 0; i < 40; i++)
			click(settings, R.id.cp_enc);
		assertEquals("38.00", text(settings, R.id.cp_tv));
		assertEquals("449.8", text(settings, R.id.hz_tv));
		for (int i = 0; i < 80; i++)
			click(settings, R.id.cp_dec);
		assertEquals("-39.00", text(settings, R.id.cp_tv));
		assertEquals("430.2", text(settings, R.id.hz_tv));
		// The hertz buttons can go below the cents bound, to 429.1, but a further one-hertz step
		// to 428.1 is refused.
		click(settings, R.id.hz_dec);
		assertEquals("430.1", text(settings, R.id.hz_tv));
		click(settings, R.id.hz_dec1);
		assertEquals("429.1", text(settings, R.id.hz_tv));
		click(settings, R.id.hz_dec1);
		assertEquals("429.1", text(settings, R.id.hz_tv));
		assertEquals(429.1f, prefs.getFloat("hertz1", 0), 0.01f);
	}

	/** Labels in Eastern Arabic digits with the Arabic decimal sign are read back as numbers. */
	@Test
	@Config(qualifiers = "ar-rEG")
	public void pitchButtonsStepInTheDevicesOwnNumerals() {
		click(settings, R.id.cp_enc);
		// String.format uses the default locale, which the qualifier sets, so the expected texts
		// carry the same digits as the labels.
		assertEquals(String.format("%.2f", 1f), text(settings, R.id.cp_tv));
		click(settings, R.id.hz_dec1);
		// The label 440.3 shown after one cent is read back as a number, and one hertz less gives
		// 439.3.
		assertEquals(String.format("%.1f", 439.3f), text(settings, R.id.hz_tv));
		assertEquals(439.3f, prefs.getFloat("hertz1", 0), 0.01f);
	}

	@Test
	public void centsAndHertzConvertBothWaysAcrossTheRange() {
		// countCenteds is 1200·log2(f/440), so 441 Hz is ≈ 3.93 cents; countHertz inverts it, so
		// 38 cents is ≈ 449.77 Hz.
		assertEquals(0f, settings.countCenteds(440f), 0f);
		assertEquals(3.93f, settings.countCenteds(441f), 0.01f);
		assertEquals(38.91f, settings.countCenteds(450f), 0.01f);
		assertEquals(-39.80f, settings.countCenteds(430f), 0.01f);
		assertEquals(-0.39f, settings.countCenteds(439.9f), 0.01f);
		assertEquals(449.77f, settings.countHertz(38f), 0.01f);
		assertEquals(430.19f, settings.countHertz(-39f), 0.01f);
		assertEquals(440f, settings.countHertz(0f), 0f);
		assertTrue(Math.abs(settings.countHertz(settings.countCenteds(445.5f)) - 445.5f) < 0.01f);
	}
}
