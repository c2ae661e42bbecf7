/*
 * Checks FFTHandler's note arithmetic and its FFT pitch detector at a rate of 44100 Hz. baseSound
 * and dataSize are static and some tests change them, so the @Before resets them to 440 Hz and
 * 60000 samples. Sines of known pitch are fed to the detector.
 */
package pl.cylelix.toolstuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The note maths and pitch detection that the tuner screen rests on. */
public class FFTHandlerTest {

	private final FFTHandler fft = new FFTHandler(44100);

	@Before
	public void reference440() {
		FFTHandler.baseSound = 440;
		FFTHandler.dataSize = 60000;
	}

	/**
	 * The 200 trailing zero samples make the buffer longer than dataSize, so only the first
	 * dataSize samples are analysed.
	 */
	private static short[] sine(double hz, int n) {
		short[] data = new short[n + 200];
		for (int i = 0; i < n; i++)
			data[i] = (short) (10000 * Math.sin(2 * Math.PI * hz * i / 44100));
		return data;
	}

	@Test
	public void noteFrequenciesFollowTheIndexTheReferenceAndCents() {
		assertEquals(440f, fft.soundFreq(39, 0), 0.01f);
		// Index 68 is 29 semitones below A4: 440·2^(−29/12) ≈ 82.41 Hz, the low E.
		assertEquals(82.41f, fft.soundFreq(68, 0), 0.01f);
		assertEquals(329.63f, fft.soundFreq(44, 0), 0.01f);
		// Index 0 is 39 semitones above A4, 440·2^(39/12) ≈ 4186 Hz, so the tolerance is wider for
		// float rounding.
		assertEquals(4186.01f, fft.soundFreq(0, 0), 0.05f);
		assertEquals(466.16f, fft.soundFreq(39, 100), 0.01f);
		FFTHandler.baseSound = 432;
		assertEquals(216f, fft.soundFreq(51, 0), 0.01f);
	}

	@Test
	public void namesFollowTheNaming() {
		assertEquals("B", fft.getSoundOptName(0, 0));
		assertEquals("A#", fft.getSoundOptName(1, 0));
		assertEquals("H", fft.getSoundOptName(0, 1));
		assertEquals("B", fft.getSoundOptName(1, 1));
		assertEquals("si", fft.getSoundOptName(0, 2));
		assertEquals("do", fft.getSoundOptName(11, 2));
		assertEquals("A", fft.getSoundOptNameFromSoundIndex(39, 0));
		assertEquals("E", fft.getSoundOptNameFromSoundIndex(68, 0));
		assertEquals("C", fft.getSoundOptNameFromSoundIndex(0, 0));
		assertEquals("H", fft.getSoundOptNameFromSoundIndex(37, 1));
	}

	@Test
	public void nearestIndexSnapsWithinHalfASemitoneAndSilenceIsOutOfRange() {
		assertEquals(39, fft.getSoundInd(440f));
		assertEquals(68, fft.getSoundInd(82.4f));
		// 452 Hz is 12·log2(452/440) ≈ 0.47 semitone above A4 and still rounds to 39; 454 Hz is ≈
		// 0.54 and rounds to 38.
		assertEquals(39, fft.getSoundInd(452f));
		assertEquals(38, fft.getSoundInd(454f));
		assertEquals(40, fft.getSoundInd(427f));
		// log(0) is minus infinity, so the index is plus infinity and Math.round gives
		// Integer.MAX_VALUE.
		assertTrue(fft.getSoundInd(0f) > 72);
	}

	@Test
	public void gaugeHalfRangeAndCentShift() {
		float half = fft.getCendedDiference(39, 0);
		assertEquals(452.89f - 440f, half, 0.01f);
		assertEquals(39, fft.getSoundInd(440f + half - 0.01f));
		// 440 − 440·2^(38/1200) = 440 − 449.77 = −9.77.
		assertEquals(-9.77f, fft.getCents(440f, 0, 38f), 0.01f);
		assertEquals(-440f, fft.getCents(440f, 12, 0f), 0.01f);
	}

	@Test
	public void pitchIsTheStrongestPeakWithinAFewHundredthsOfAHertz() {
		assertEquals(110.0, fft.countFreqDouble(sine(110, 60000)), 0.03);
		assertEquals(82.41, fft.countFreqDouble(sine(82.41, 60000)), 0.03);
		assertEquals(1318.5, fft.countFreqDouble(sine(1318.5, 60000)), 0.03);
		FFTHandler.dataSize = 30000;
		// With 30000 samples the FFT pads to 32768 points, not 65536, so bins are twice as wide
		// and the parabola does more of the work.
		assertEquals(440.97, fft.countFreqDouble(sine(440.97, 30000)), 0.03);
	}

	@Test
	public void silenceOrNoSampleRateGiveZero() {
		assertEquals(0.0, fft.countFreqDouble(new short[60200]), 0);
		assertEquals(0.0, new FFTHandler(0).countFreqDouble(sine(440, 60000)), 0);
	}
}
