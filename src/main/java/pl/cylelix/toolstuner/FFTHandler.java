package pl.cylelix.toolstuner;

/**
 * Note maths and pitch detection. A note index is oct*12 + SOUND_ID_G, where SOUND_ID_G runs 1..12
 * down from B, so a higher index is a lower note: 39 is A4, the reference pitch baseSound.
 */
public class FFTHandler {

	/** Reference pitch of A4 in Hz. */
	public static float baseSound = 440;
	/** How many samples countFreqDouble analyses. */
	public static int dataSize = 60000;
	public static float micSens = 1.0f;

	private static final int BASE_INDEX = 39;
	private static final String[][] NAMES = {
		{ "B", "A#", "A", "G#", "G", "F#", "F", "E", "D#", "D", "C#", "C" },
		{ "H", "B", "A", "G#", "G", "F#", "F", "E", "D#", "D", "C#", "C" },
		{ "si", "la#", "la", "sol#", "sol", "fa#", "fa", "mi", "re#", "re", "do#", "do" } };

	private final int rate;

	public FFTHandler(int rate) {
		this.rate = rate;
	}

	public float soundFreq(int index, int cents) {
		// One index step is one semitone down and 100 cents one semitone up: soundFreq(44, 0) =
		// 440 * 2^(-5/12) = 329.63 Hz.
		return (float) (baseSound * Math.pow(2, (BASE_INDEX - index) / 12.0 + cents / 1200.0));
	}

	/** Name of semitone k = SOUND_ID_G - 1 (0 B ... 11 C) in naming 0 American, 1 European, 2 solmization. */
	public String getSoundOptName(int k, int naming) {
		return NAMES[naming][k];
	}

	public String getSoundOptNameFromSoundIndex(int index, int naming) {
		// floorMod keeps the result in 0..11 even for index 0 or below; index 39 gives 38 mod 12 =
		// 2, "A".
		return getSoundOptName(Math.floorMod(index - 1, 12), naming);
	}

	/** Nearest note index; silence gives Integer.MAX_VALUE. */
	public int getSoundInd(float freq) {
		// For 0 Hz the log is -infinity, the float becomes +infinity and Math.round turns it into
		// Integer.MAX_VALUE.
		return Math.round((float) (BASE_INDEX - 12 * Math.log(freq / baseSound) / Math.log(2)));
	}

	/** Distance in Hz from the note to half a semitone above it. */
	public float getCendedDiference(int index, int cents) {
		return soundFreq(index, cents + 50) - soundFreq(index, cents);
	}

	/** f shifted by n semitones and c cents, as the shift negated: f - f*2^((100n + c)/1200). */
	public float getCents(float f, int n, float c) {
		return (float) (f - f * Math.pow(2, (100 * n + c) / 1200.0));
	}

	/**
	 * Pitch in Hz of the first dataSize samples: the strongest peak of a Hann-windowed FFT,
	 * refined between bins by a parabola through the log magnitudes. 0 for silence or rate 0.
	 */
	public double countFreqDouble(short[] data) {
		int n = Math.min(dataSize, data.length);
		if (rate <= 0 || n <= 0)
			return 0;
		// Rounds n up to a power of two for the radix-2 FFT; 60000 samples give 65536, zero-padded
		// past n.
		int size = Integer.highestOneBit(n);
		if (size < n)
			size <<= 1;
		double[] re = new double[size];
		double[] im = new double[size];
		for (int i = 0; i < n; i++)
			re[i] = data[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1)));
		fft(re, im);
		int peak = 0;
		double max = 0;
		double[] mag = new double[size / 2];
		// Bin 0 is skipped, so a constant offset never wins; for real input only the lower half
		// holds distinct frequencies.
		for (int k = 1; k < size / 2; k++) {
			mag[k] = Math.hypot(re[k], im[k]);
			if (mag[k] > max) {
				max = mag[k];
				peak = k;
			}
		}
		if (peak == 0)
			return 0;
		double shift = 0;
		// The parabola needs both neighbours inside the half spectrum and above zero, since it
		// takes their logs.
		if (peak + 1 < size / 2 && mag[peak - 1] > 0 && mag[peak + 1] > 0) {
			double a = Math.log(mag[peak - 1]), b = Math.log(mag[peak]), c = Math.log(mag[peak + 1]);
			shift = 0.5 * (a - c) / (a - 2 * b + c);
		}
		// Bin width is rate/size: 44100/65536 ≈ 0.673 Hz, so bin 163.5 ≈ 110 Hz.
		return (peak + shift) * rate / size;
	}

	/** In-place iterative radix-2 FFT; the length is a power of two. */
	private static void fft(double[] re, double[] im) {
		int size = re.length;
		// Bit-reversal reordering: j is i with its bits reversed, and swapping only when i < j
		// moves each pair once.
		for (int i = 1, j = 0; i < size; i++) {
			int bit = size >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		// Butterfly stages of length 2, 4, … size, each combining two halves with the twiddle
		// e^(-2πik/len).
		for (int len = 2; len <= size; len <<= 1) {
			double angle = -2 * Math.PI / len;
			for (int k = 0; k < len / 2; k++) {
				double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
				for (int i = 0; i < size; i += len) {
					int a = i + k, b = i + k + len / 2;
					double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
					re[b] = re[a] - xr;
					im[b] = im[a] - xi;
					re[a] += xr;
					im[a] += xi;
				}
			}
		}
	}
}
