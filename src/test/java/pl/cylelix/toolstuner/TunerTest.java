/*
 * Drives the tuner screen SPL under Robolectric. Before each test the static SOUND_ID_G is set to
 * the note A, and feedMicrophone makes each recorder read a steady sine. The helpers read back the
 * texts the gauge draws and estimate the pitch of the PCM the tone generator writes to AudioTrack.
 * The tests cover auto mode, the manual reference, the generator, string and piano buttons, the
 * arrows, the shown rounding, and the ending of worker threads on pause and destroy.
 */
package pl.cylelix.toolstuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.cylelix.toolstuner.TestSupport.click;
import static pl.cylelix.toolstuner.TestSupport.feedMicrophone;
import static pl.cylelix.toolstuner.TestSupport.text;
import static pl.cylelix.toolstuner.TestSupport.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The tuner screen SPL: auto mode, manual reference, tone generator, strings and arrows. */
@RunWith(RobolectricTestRunner.class)
public class TunerTest {

	private ActivityController<SPL> controller;
	private SPL spl;

	@Before
	public void selectA() {
		// SOUND_ID_G is static and outlives each test, so it is set again; 3 is A, as
		// getSoundOptName(3 − 1) is "A".
		SPL.SOUND_ID_G = 3;
	}

	private void open() {
		controller = Robolectric.buildActivity(SPL.class).setup();
		spl = controller.get();
	}

	/** The texts the gauge draws: min, max and target in Hz, and the note's name. */
	private List<String> gauge() {
		// The legacy shadow canvas records each drawText call, in GraphView's order: low, high and
		// target labels, then the note name.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		spl.graphView.draw(canvas);
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++)
			texts.add(shadow.getDrawnTextEvent(i).text);
		return texts;
	}

	/** The pitch of 16-bit PCM from its zero crossings, at 44100 Hz. */
	private static double pitch(byte[] pcm) {
		// Counts sign changes between consecutive samples; each period has two, so crossings/2
		// divided by the duration (pcm.length/2 samples at 44100 Hz) is the pitch. For example,
		// 176 crossings in 4410 samples (0.1 s) give 880 Hz.
		int crossings = 0;
		short previous = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			// The low byte is masked to unsigned and the high byte keeps its sign, which rebuilds
			// a signed little-endian 16-bit sample.
			short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			if (i > 0 && (sample >= 0) != (previous >= 0))
				crossings++;
			previous = sample;
		}
		return crossings / 2.0 * 44100 / (pcm.length / 2);
	}

	/** Issue 9: on a portrait phone the gauge's min, target and max labels keep apart. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w411dp-h914dp-port-xxhdpi")
	public void gaugeLabelsKeepApartOnAPortraitPhone() throws Exception {
		feedMicrophone(108.3);
		open();
		click(spl, R.id.t_auto);
		assertTrue(waitFor(() -> "0108.3".equals(text(spl, R.id.v_freq))));
		click(spl, R.id.t_auto);
		GraphView view = spl.graphView;
		List<float[]> labels = new ArrayList<>();
		// Align ordinals are LEFT 0, CENTER 1 and RIGHT 2, so left = x − width·ordinal/2 gives
		// each label's left edge; texts above mid-height (the note name at 0.2·h) are skipped.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				float width = paint.measureText(text), left = x - width * paint.getTextAlign().ordinal() / 2;
				if (y > view.getHeight() / 2)
					labels.add(new float[] {left, left + width, paint.getTextSize()});
			}
		});
		assertEquals(3, labels.size());
		labels.sort((a, b) -> Float.compare(a[0], b[0]));
		assertTrue(labels.get(0)[2] >= 36); // 12 sp at xxhdpi
		assertTrue(labels.get(0)[0] >= 0 && labels.get(2)[1] <= view.getWidth());
		// Each label ends left of where the next one starts, so no two overlap.
		for (int i = 0; i < 2; i++)
			assertTrue(labels.get(i)[1] < labels.get(i + 1)[0]);
	}

	@Test
	public void autoModeShowsTheNearestNoteAndPitchWithArrowsOff() throws Exception {
		feedMicrophone(110);
		open();
		click(spl, R.id.t_auto);
		// In auto mode the arrows lose their click listener and show their off drawable.
		assertNull(shadowOf((View) spl.findViewById(R.id.ar_left)).getOnClickListener());
		assertSame(spl.but_left_ar_off, ((ImageView) spl.findViewById(R.id.ar_left)).getDrawable());
		// 110 Hz is index 63, so the name is A and the gauge's target is 110.0.
		assertTrue(waitFor(() -> "0110.0".equals(text(spl, R.id.v_freq))));
		assertEquals("A", text(spl, R.id.v_sound));
		assertTrue(gauge().contains("110.0"));

		click(spl, R.id.t_auto);
		assertSame(spl.but_auto_off, ((ImageView) spl.findViewById(R.id.t_auto)).getDrawable());
		assertTrue(shadowOf((View) spl.findViewById(R.id.ar_left)).getOnClickListener() != null);
	}

	@Test
	public void leavingTheTunerInAutoModeEndsItsMicrophoneWorker() throws Exception {
		feedMicrophone(110);
		open();
		click(spl, R.id.t_auto);
		assertTrue(waitFor(() -> "0110.0".equals(text(spl, R.id.v_freq))));
		// The worker is read by reflection from its private field and must end within 3 s of
		// destroy.
		controller.pause().stop().destroy();
		Field field = SPL.class.getDeclaredField("recordingThread");
		field.setAccessible(true);
		Thread worker = (Thread) field.get(spl);
		worker.join(3000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void manualReferenceShowsThePitchAgainstTheSelectedNote() throws Exception {
		// 415.3 Hz is G#4, index 40, but with a manual reference the name stays the selected A and
		// the target is 440.0.
		feedMicrophone(415.3);
		open();
		click(spl, R.id.t_sound);
		assertEquals(View.VISIBLE, spl.findViewById(R.id.line).getVisibility());
		assertEquals("1-line octave", text(spl, R.id.line));
		assertTrue(waitFor(() -> "0415.3".equals(text(spl, R.id.v_freq))));
		assertEquals("A", text(spl, R.id.v_sound));
		assertTrue(gauge().contains("440.0"));

		click(spl, R.id.t_sound);
		// The octave line is shown only while the manual reference is on.
		assertEquals(View.INVISIBLE, spl.findViewById(R.id.line).getVisibility());
	}

	@Test
	public void generatorPlaysTheNoteFollowsStringsAndArrowsAndStops() throws Exception {
		AtomicReference<byte[]> written = new AtomicReference<>();
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> written.set(bytes.clone()));
		open();
		click(spl, R.id.t_play);
		assertEquals(View.VISIBLE, spl.findViewById(R.id.x3).getVisibility());
		// SOUND_ID_G 3 + 24 is A5.
		assertTrue(waitFor(() -> written.get() != null && Math.abs(pitch(written.get()) - 880) < 9));

		// The right arrow lowers SOUND_ID_G by one, here 3 to 2, so A becomes A# and the tone
		// rises to 880·2^(1/12) ≈ 932.3 Hz.
		click(spl, R.id.ar_right);
		assertEquals("A#", text(spl, R.id.v_sound));
		assertTrue(waitFor(() -> Math.abs(pitch(written.get()) - 932.3) < 9));
		click(spl, R.id.s1);
		assertEquals("E", text(spl, R.id.v_sound));
		// After the E string the generator plays 659.3 Hz, eight times the string's 82.4 Hz.
		assertTrue(waitFor(() -> Math.abs(pitch(written.get()) - 659.3) < 7));

		// Pause must end the generator thread within 2 s; resume has to start writing again.
		controller.pause();
		spl.soundGenerator.playTh.join(2000);
		assertFalse(spl.soundGenerator.playTh.isAlive());
		written.set(null);
		controller.resume();
		assertTrue(waitFor(() -> written.get() != null));

		// A second press on play stops the thread and hides the x3 marker again.
		click(spl, R.id.t_play);
		spl.soundGenerator.playTh.join(2000);
		assertFalse(spl.soundGenerator.playTh.isAlive());
		assertEquals(View.INVISIBLE, spl.findViewById(R.id.x3).getVisibility());
	}

	@Test
	public void stringAndPianoButtonsSetTheNoteAndPlayTheirSample() {
		open();
		click(spl, R.id.s1);
		assertEquals("E", text(spl, R.id.v_sound));
		assertEquals("0000.0", text(spl, R.id.v_freq));
		assertTrue(gauge().contains("82.4"));
		// With the reference at 440 Hz the string sample plays at rate 1.0.
		assertEquals(1.0f, shadowOf(spl.soundPool).getResourcePlaybacks(R.raw.s1).get(0).rate, 0.001f);

		// The piano key x2 selects A, targets 440 Hz and plays the ap sample.
		click(spl, R.id.x2);
		assertEquals("A", text(spl, R.id.v_sound));
		assertTrue(gauge().contains("440.0"));
		assertTrue(shadowOf(spl.soundPool).wasResourcePlayed(R.raw.ap));
	}

	@Test
	public void dAndGStringsAimAtTheirOwnOctave() {
		open();
		click(spl, R.id.s3);
		assertEquals("D", text(spl, R.id.v_sound));
		// The D and G strings target 146.8 and 196.0 Hz, a fourth and a seventh semitone above the
		// A string.
		assertTrue(gauge().contains("146.8"));
		assertTrue(shadowOf(spl.soundPool).wasResourcePlayed(R.raw.s3));
		click(spl, R.id.s4);
		assertEquals("G", text(spl, R.id.v_sound));
		assertTrue(gauge().contains("196.0"));
	}

	@Test
	public void arrowsStepTheNoteAndWrap() {
		SPL.SOUND_ID_G = 1;
		open();
		// From B (1) the right arrow wraps to C (12) in the same octave, so the target falls from
		// B4 at 493.9 Hz to C4 at 261.6 Hz; the left arrow wraps back.
		click(spl, R.id.ar_right);
		assertEquals(12, SPL.SOUND_ID_G);
		assertEquals("C", text(spl, R.id.v_sound));
		assertTrue(gauge().contains("261.6"));
		click(spl, R.id.ar_left);
		assertEquals(1, SPL.SOUND_ID_G);
		assertEquals("B", text(spl, R.id.v_sound));
		assertTrue(gauge().contains("493.9"));
	}

	@Test
	public void shownFrequencyCarriesItsRoundedTenth() {
		open();
		// The arguments after the name are the gauge's min, target and max; both updates round the
		// shown pitch to a tenth, so 440.97 becomes 0441.0 and 109.96 becomes 0110.0.
		spl.updateUI_Continue(440.97f, "A", 427.6f, 440f, 452.9f);
		assertEquals("0441.0", text(spl, R.id.v_freq));
		spl.updateUI_PresentHZ(109.96f, "A", 106.9f, 110f, 113.2f);
		assertEquals("0110.0", text(spl, R.id.v_freq));
	}
}
