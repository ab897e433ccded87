/*
 * Forces the image view square: after measuring as usual it sets the height to the measured width,
 * so the width the parent allows decides both sides.
 */
package phev.watchdog.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// Class CellImageView make square for ImageView  
public class CellImageView extends ImageView {

	public CellImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
