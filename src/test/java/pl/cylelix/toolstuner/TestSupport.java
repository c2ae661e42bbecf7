package pl.cylelix.toolstuner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.BooleanSupplier;

/** Helpers shared by the screen tests: waiting on the main looper, reading views, a test microphone. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds, for up to 10 s; returns whether it held. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms is about 10 s, plus the time spent idling.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Waits for the activity to start another one and returns its intent, or null. */
	public static Intent waitForStart(Activity activity) throws InterruptedException {
		Intent[] next = new Intent[1];
		// The array carries the intent out of the lambda; getNextStartedActivity consumes it, so
		// the one found must be kept.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	public static String text(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes every new recorder read a continuous sine of the given pitch at 44100 Hz. */
	public static void feedMicrophone(double hz) {
		// Applies to recorders made after this call, so call it before opening the tuner.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			// n persists across reads, so the sine keeps its phase from one buffer to the next.
			long n;

			@Override
			public int readInShortArray(short[] data, int off, int size, boolean blocking) {
				// Fills every requested sample and always reports a full read.
				for (int i = 0; i < size; i++, n++)
					data[off + i] = (short) (12000 * Math.sin(2 * Math.PI * hz * n / 44100));
				return size;
			}
		});
	}
}
