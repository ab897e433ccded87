/*
 * Draws its text a quarter turn counterclockwise: onMeasure swaps the text bounds into width and
 * height, and onDraw rotates the canvas to match.
 */
package phev.watchdog.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

// Create a vertical TextView
public class VerticalTextView extends TextView {
	private TextPaint paint;
	private Rect textBounds = new Rect();
	/**
	 * Read once at creation; later color changes do not reach onDraw.
	 */
	private int textColor = getCurrentTextColor();

	public VerticalTextView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// paint is assigned in onMeasure, so drawing relies on a measure pass having run first.
		paint.setColor(textColor);
		canvas.rotate(-90, textBounds.width(), 0);
		canvas.drawText((String) getText(), 0, -textBounds.width()
				+ textBounds.height(), paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint = getPaint();
		paint.getTextBounds((String) getText(), 0, getText().length(),
				textBounds);
		setMeasuredDimension((int) (textBounds.height() + paint.descent()),
				textBounds.width());
	}

}
