/*
 * Makes the pager page vertically: touch coordinates are rescaled across swapped axes so vertical
 * drags look horizontal to the base class, and a page transformer cancels the horizontal slide and
 * shifts pages vertically instead.
 */
package phev.watchdog.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

// Create a vertical ViewPager
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	private void setup() {
		setPageTransformer(true, new VerticalPageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	private class VerticalPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View view, float position) {

			// Pages more than one page away are hidden.
			if (position < -1 || !(position <= 1)) {
				view.setAlpha(0);
			} else {
				view.setAlpha(1);
				// E.g. at position 0.5, minus half the width cancels the base slide and
				// translationY moves the page down half its height.
				view.setTranslationX(view.getWidth() * -position);
				float yPosition = position * view.getHeight();
				view.setTranslationY(yPosition);
			}
		}

	}

	private MotionEvent swapAxes(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();
		float newX = (event.getY() / height) * width;
		float newY = (event.getX() / width) * height;
		event.setLocation(newX, newY);
		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = super.onInterceptTouchEvent(swapAxes(event));
		// swapAxes is its own inverse, so this call hands children the original coordinates.
		swapAxes(event);
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(swapAxes(event));
	}
}
