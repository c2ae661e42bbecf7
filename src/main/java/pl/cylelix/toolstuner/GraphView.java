package pl.cylelix.toolstuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The tuner's gauge: a scale from min (left edge) to max (right edge) with the target's mark, the
 * needle at the measured pitch and the note's name.
 */
public class GraphView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float freq, min, trg, max;
	private String sname = "";

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Stores the values only; invalidate has the gauge redrawn on the next draw pass.
	 */
	public void updateData(float freq, float min, float trg, float max, String sname) {
		this.freq = freq;
		this.min = min;
		this.trg = trg;
		this.max = max;
		this.sname = sname;
		invalidate();
	}

	/**
	 * Clamped to the view, so a needle outside min..max sits at an edge; an empty or reversed
	 * range puts everything in the middle.
	 */
	private float xOf(float f) {
		if (max <= min)
			return getWidth() / 2f;
		return getWidth() * Math.max(0f, Math.min(1f, (f - min) / (max - min)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), scaleY = h * 0.6f;
		String lo = String.format("%.1f", min), mid = String.format("%.1f", trg);
		String hi = String.format("%.1f", max);
		paint.setTextSize(h * 0.15f);
		// A tall gauge would give labels too wide for its width: shrink them to keep a gap.
		float x = xOf(trg), half = paint.measureText(mid) / 2f;
		// fit is how many times the room on each side of the target label holds the edge label
		// plus half the target label.
		float fit = Math.min(x / (paint.measureText(lo) + half),
				(w - x) / (paint.measureText(hi) + half));
		// Shrinks only below 1.2, keeping 20% slack: fit 0.9 gives a size of 0.15h * 0.75.
		if (fit < 1.2f)
			paint.setTextSize(h * 0.15f * fit / 1.2f);
		paint.setStrokeWidth(Math.max(2f, h * 0.02f));
		paint.setColor(Color.WHITE);
		canvas.drawLine(0, scaleY, w, scaleY, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(lo, 0, h * 0.95f, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(hi, w, h * 0.95f, paint);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(mid, x, h * 0.95f, paint);
		canvas.drawText(sname, w / 2f, h * 0.2f, paint);
		paint.setColor(Color.GREEN);
		canvas.drawLine(x, h * 0.45f, x, h * 0.75f, paint);
		paint.setColor(Color.RED);
		canvas.drawLine(xOf(freq), h * 0.3f, xOf(freq), h * 0.8f, paint);
	}
}
