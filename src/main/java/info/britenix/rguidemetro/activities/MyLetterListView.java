/*
 * Draws the letters A to Z in 26 equal slots down the view. Each letter is centered across the
 * width, its text size is 0.8 of a slot and its baseline sits 0.2 of a slot above the slot's
 * bottom. A touch maps its Y to a slot. The listener hears the letter on every press, but during a
 * slide only when the slot changes; choose holds the last slot reported.
 */
package info.britenix.rguidemetro.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letters A to Z down the view's height; touching or sliding over them reports the letter
 * under the finger.
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener listener;
	/**
	 * -1 means no letter has been touched yet.
	 */
	private int choose = -1;
	private Paint paint = new Paint();

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float slot = (float) getHeight() / LETTERS.length;
		paint.setTextSize(slot * 0.8f);
		for (int i = 0; i < LETTERS.length; i++) {
			float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
			canvas.drawText(LETTERS[i], x, slot * (i + 1) - slot * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// With height 520 each slot is 20 px, so y = 45 gives 45 / 520 × 26 = 2.25, truncated
			// to 2, which is "C".
			int c = (int) (event.getY() / getHeight() * LETTERS.length);
			// a slide may leave the view
			if (c >= 0 && c < LETTERS.length) {
				if ((action == MotionEvent.ACTION_DOWN || c != choose) && listener != null)
					listener.onTouchingLetterChanged(LETTERS[c]);
				choose = c;
			}
		}
		// Returning true keeps ACTION_MOVE events coming for the rest of the slide.
		return true;
	}
}
