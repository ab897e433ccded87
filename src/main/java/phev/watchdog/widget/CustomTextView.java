/*
 * Shrinks the text to fit the view. When the size, text or line settings change, autofit
 * binary-searches integer pixel sizes from the minimum up to just under the requested size, asking
 * the size tester whether each trial fits the padded content box. The tester measures on its own
 * TextPaint, as one line when the limit is 1, else through a StaticLayout that must stay within
 * the limit. Results are cached by text length, and the text-size setters only record the target
 * for autofit.
 */
package phev.watchdog.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.Styleables;

public class CustomTextView extends AppCompatTextView {

	// Internal constants and data structures
	// /////////////////////////////////////////////////////////////////
	private static interface SizeTester {
		/**
		 * AutoResize
		 * 
		 * @param suggestedSize
		 *            Size of text to be tested
		 * @param availableSpace
		 *            available space in which text must fit
		 * @return an integer < 0 if after applying {@code suggestedSize} to
		 *         text, it takes less space than {@code availableSpace}; > 0
		 *         otherwise
		 */
		public int testSize(int suggestedSize, RectF availableSpace);
	}

	private int maxLines;
	private RectF textBounds = new RectF();
	private float lineSpacingMultiplier = 1.0f;
	private float lineSpacingExtra = 0.0f;
	private float minTextSize = 20;
	private float originalTextSize;
	private TextPaint textPaint;
	private boolean cacheEnabled = true;
	private boolean sizeToFit = true;
	private RectF sizeBounds;
	private boolean sizeChanged;
	private SparseIntArray textSizeCache;
	private int availableWidth;

	/**
	 * Measures on textPaint, so the view's own paint keeps its size, and returns -1 when the text
	 * fits and 1 when it does not.
	 */
	private final SizeTester sizeTester = new SizeTester() {
		@TargetApi(16)
		@Override
		public int testSize(int suggestedSize, RectF availableSpace) {
			textPaint.setTextSize(suggestedSize);
			String text = getTransformedText();

			boolean singleline = getMaxLines() == 1;
			if (singleline) {
				textBounds.bottom = textPaint.getFontSpacing();
				textBounds.right = textPaint.measureText(text);
			} else {
				StaticLayout layout = new StaticLayout(text, textPaint,
						availableWidth, Layout.Alignment.ALIGN_NORMAL,
						lineSpacingMultiplier, lineSpacingExtra, true);
				// More lines than the limit fails at once; with -1 (no limit) only width and
				// height decide.
				if (getMaxLines() != -1
						&& layout.getLineCount() > getMaxLines()) {
					return 1;
				}

				textBounds.bottom = layout.getHeight();
				int maxWidth = -1;
				for (int i = 0; i < layout.getLineCount(); i++) {
					if (maxWidth < layout.getLineWidth(i)) {
						maxWidth = (int) layout.getLineWidth(i);
					}
				}
				textBounds.right = maxWidth;
			}

			textBounds.offsetTo(0, 0);
			if (availableSpace.contains(textBounds)) {
				return -1;
			}

			return 1;
		}
	};

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Applies the transformation method, such as all caps, so the tester measures the text as
	 * displayed.
	 */
	private String getTransformedText() {
		CharSequence text = getText();
		if (null != text) {
			TransformationMethod tm = getTransformationMethod();
			if (null != tm) {
				text = tm.getTransformation(text, this);
			}
		}

		return null != text ? text.toString() : null;
	}

	/**
	 * Does nothing until onSizeChanged sets sizeChanged, as the measured size is unknown before
	 * then. Compound padding includes drawables, so the box is the room left for text.
	 */
	private void autofit() {
		if (sizeToFit && sizeChanged) {
			int startSize = (int) minTextSize;
			int height = getMeasuredHeight() - getCompoundPaddingBottom()
					- getCompoundPaddingTop();
			int width = getMeasuredWidth() - getCompoundPaddingLeft()
					- getCompoundPaddingRight();
			availableWidth = width;

			sizeBounds.right = width;
			sizeBounds.bottom = height;

			float textSize = findTextSize(startSize, (int) originalTextSize,
					sizeTester, sizeBounds);
			// Goes to the superclass in pixels, so the overrides here neither reset
			// originalTextSize nor re-enter autofit.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	/**
	 * Searches [min, max) and returns the last mid. E.g. min 20, max 30 with every trial fitting
	 * tries 24, 27, 28, 29 and returns 29; max itself is never tried.
	 */
	private static int binarySearchTextSize(int min, int max,
			SizeTester sizeTester, RectF availableSpace) {
		// Binary search -> best match; mid also keeps the last fitting lower bound
		int low = min;
		int high = max - 1;
		int mid = low;

		while (low <= high) {
			mid = (low + high) >>> 1;

			int midValSign = sizeTester.testSize(mid, availableSpace);
			if (midValSign < 0) {
				int nextLow = mid + 1;
				mid = low;
				low = nextLow;
			} else if (midValSign > 0) {
				high = mid - 1;
				mid = high;
			} else {
				break;
			}
		}
		return mid;
	}

	private int findTextSize(int startSize, int maxSize,
			SizeTester sizeTester, RectF availableSpace) {
		if (!cacheEnabled) {
			return binarySearchTextSize(startSize, maxSize, sizeTester,
					availableSpace);
		}

		// Keyed by text length, so texts of equal length share one cached size until the cache is
		// cleared.
		int key = getText().toString().length();

		// A missing key reads as 0, so 0 means no entry.
		int size = textSizeCache.get(key);
		if (size != 0) {
			return size;
		}

		size = binarySearchTextSize(startSize, maxSize, sizeTester,
				availableSpace);
		textSizeCache.put(key, size);

		return size;
	}

	/**
	 * Attributes are read before the paint is copied, so a typeface set from them is also used
	 * when measuring.
	 */
	private void init(Context context, AttributeSet attrs) {
		readAttributes(context, attrs);
		textPaint = new TextPaint(getPaint());

		originalTextSize = getTextSize();
		sizeBounds = new RectF();
		textSizeCache = new SparseIntArray();
		if (maxLines == 0) {
			maxLines = -1;
		}
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Cases 1, 0 and 2 are indices into this styleable array: font asset path, fit switch and
		// minimum size.
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.CUSTOM_TEXT_VIEW_ATTRS);

		int count = a.getIndexCount();
		for (int i = 0; i < count; i++) {
			int attr = a.getIndex(i);
			try {
				switch (attr) {
				case 1:
					String fontName = a.getString(attr);
					Typeface tf = Typeface.createFromAsset(
							getResources().getAssets(), fontName);
					if (tf != null) {
						setTypeface(tf);
					}
					break;
				case 0:
					sizeToFit = a.getBoolean(attr, true);
					break;
				case 2:
					minTextSize = a
							.getDimension(attr, minTextSize);
					break;
				}
			} catch (RuntimeException e) {
				// an invalid attribute value is ignored
			}
		}
		a.recycle();
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cached sizes belong to the old box; autofit then runs only if a dimension really
		// changed.
		sizeChanged = true;
		textSizeCache.clear();
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			autofit();
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		// If the superclass constructor sets text, this runs before field initializers, while
		// sizeToFit is still false, so autofit returns early.
		super.onTextChanged(text, start, before, after);
		autofit();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		lineSpacingMultiplier = mult;
		lineSpacingExtra = add;
	}

	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		maxLines = lines;
		autofit();
	}

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		maxLines = maxlines;
		autofit();
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		autofit();
	}

	@Override
	public void setSingleLine() {
		super.setSingleLine();
		maxLines = 1;	
		autofit();
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		maxLines = singleLine ? 1 : -1;
		autofit();
	}

	@Override
	public void setTextSize(float size) {
		// Stored as given and used as the pixel upper bound, with no unit conversion, unlike the
		// two-argument form.
		originalTextSize = size;
		textSizeCache.clear();
		autofit();
	}

	@Override
	public void setTextSize(int unit, float size) {
		Context context = getContext();
		Resources r = null;

		if (null == context) {
			r = Resources.getSystem();
		} else {
			r = context.getResources();
		}

		// E.g. 20 sp at a scaled density of 2 gives 40 px, so the search tries sizes up to 39.
		originalTextSize = TypedValue.applyDimension(unit, size, r
				.getDisplayMetrics());
		textSizeCache.clear();
		autofit();
	}
}
