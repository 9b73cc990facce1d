package app.ui.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.i0_2;

import k4.k_2;

/**
 * A text view that takes its line height from the applied text appearance.
 */
public class ThemedTextView extends i0_2 {

	public ThemedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
		// The context handed to the superclass is the one h5.a_2.c returns, so getContext() later
		// reads that one, not the argument.
		super(h5.a_2.c(context, attrs, defStyle, 0), attrs, defStyle);
		applyStyleFromAttrs(attrs, defStyle, 0);
	}

	private void applyLineHeight(Resources.Theme theme, int resid) {
		TypedArray a = theme.obtainStyledAttributes(resid, k_2.r3);
		int lineHeight = readFirstAttribute(getContext(), a, k_2.t3, k_2.u3);
		a.recycle();
		// A negative value means neither attribute resolved, so the current line height is left
		// unchanged.
		if(lineHeight >= 0) setLineHeight(lineHeight);
	}

	private static int readFirstAttribute(Context context, TypedArray a, int... attrIndexes) {
		int result = -1;
		// Stops at the first index that yields a non-negative value; -1 means none of the given
		// attributes was set.
		for (int i = 0; i < attrIndexes.length && result < 0; i++) {
			result = a5.c_2.c(context, a, attrIndexes[i], -1);
		}
		return result;
	}

	private static boolean isLineHeightEnabled(Context context) {
		return a5.b_2.b(context, k4.b_2.T, true);
	}

	private static int readStyleResourceId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray a = theme.obtainStyledAttributes(attrs, k_2.v3, defStyleAttr, defStyleRes);
		int appearance = a.getResourceId(k_2.w3, -1);
		a.recycle();
		return appearance;
	}

	/**
	 * Line height comes from the text appearance only when the k4.b_2.T check passes (default
	 * true) and the view's own attributes set no line height, so an explicit value wins.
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
		TypedArray a = theme.obtainStyledAttributes(attrs, k_2.v3, defStyleAttr, defStyleRes);
		boolean hasAttrs = readFirstAttribute(context, a, k_2.x3, k_2.y3) != -1;
		a.recycle();
		return hasAttrs;
	}

	@Override
	public void setTextAppearance(Context context, int resid) {
		super.setTextAppearance(context, resid);
		// Unlike construction, an explicit appearance applies its line height even when the view's
		// attributes already set one.
		if (!isLineHeightEnabled(context)) return;
		applyLineHeight(context.getTheme(), resid);
	}
}
