/*
 * Text view wrapped in a Material theme overlay that sets its line height from a text appearance,
 * both at construction and on each setTextAppearance call. At construction it checks the theme
 * flag first, then the view's own line-height attributes. Only after that does it resolve the
 * style's textAppearance and read its line height. Each TypedArray is recycled right after its
 * values are read.
 */
package app.ui.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/**
 * A text view that takes its line height from the applied text appearance.
 */
public class ThemedTextView extends AppCompatTextView {

	public ThemedTextView(Context context, AttributeSet attrs) {
		// Uses the platform textViewStyle as the default style attribute.
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
		// The context handed to the superclass is the one MaterialThemeOverlay.wrap returns, so
		// getContext() later reads that one, not the argument.
		super(MaterialThemeOverlay.wrap(context, attrs, defStyle, 0), attrs, defStyle);
		// Runs after super, so getContext() returns the wrapped context; 0 means no default style
		// resource.
		applyStyleFromAttrs(attrs, defStyle, 0);
	}

	private void applyLineHeight(Resources.Theme theme, int resid) {
		TypedArray a = theme.obtainStyledAttributes(resid, R.styleable.MaterialTextAppearance);
		int lineHeight = readFirstAttribute(getContext(), a, R.styleable.MaterialTextAppearance_android_lineHeight, R.styleable.MaterialTextAppearance_lineHeight);
		a.recycle();
		// android:lineHeight is tried before lineHeight. A result of -1 means neither is set, and
		// the current line height stays.
		if(lineHeight >= 0) setLineHeight(lineHeight);
	}

	/**
	 * Returns the first non-negative pixel size among the indexes, in order, or -1 if none is set
	 * or none are given. For example, android:lineHeight unset and lineHeight 20dp gives 20dp in
	 * pixels.
	 */
	private static int readFirstAttribute(Context context, TypedArray a, int... attrIndexes) {
		int result = -1;
		for (int i = 0; i < attrIndexes.length && result < 0; i++) {
			result = MaterialResources.getDimensionPixelSize(context, a, attrIndexes[i], -1);
		}
		return result;
	}

	private static boolean isLineHeightEnabled(Context context) {
		return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
	}

	private static int readStyleResourceId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
		// -1 stands for no textAppearance, which skips applyLineHeight.
		int appearance = a.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
		a.recycle();
		return appearance;
	}

	/**
	 * Line height comes from the text appearance only when the textAppearanceLineHeightEnabled
	 * check passes (default true) and the view's own attributes set no line height, so an explicit
	 * value wins.
	 */
	private void applyStyleFromAttrs(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		Context context = getContext();
		if (!isLineHeightEnabled(context)) return;
		Resources.Theme theme = context.getTheme();
		if (hasLineHeightAttrs(context, theme, attrs, defStyleAttr, defStyleRes)) return;
		int appearance = readStyleResourceId(theme, attrs, defStyleAttr, defStyleRes);
		if (appearance != -1) applyLineHeight(theme, appearance);
	}

	private static boolean hasLineHeightAttrs(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
		boolean hasAttrs = readFirstAttribute(context, a, R.styleable.MaterialTextView_android_lineHeight, R.styleable.MaterialTextView_lineHeight) != -1;
		a.recycle();
		return hasAttrs;
	}

	@Override
	public void setTextAppearance(Context context, int resid) {
		super.setTextAppearance(context, resid);
		// Uses the passed context for the flag and its theme, and skips the hasLineHeightAttrs
		// check. The appearance's line height therefore replaces an explicit one set in XML.
		if (!isLineHeightEnabled(context)) return;
		applyLineHeight(context.getTheme(), resid);
	}
}
