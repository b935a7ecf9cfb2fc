package common.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Text helpers for views.
 */
public class TextFormatter {

	/**
	 * A span that takes a share of its TextView's width (set when the text is shown), so columns of text line up.
	 */
	public static class WidthSpan extends ReplacementSpan {

		private final float share;

		private int width;

		public WidthSpan(float share) {
			this.share = share;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			return Math.max(Math.round(paint.measureText(text, start, end)), Math.round(width * share));
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
				Paint paint) {
			canvas.drawText(text, start, end, x, y, paint);
		}
	}
}
