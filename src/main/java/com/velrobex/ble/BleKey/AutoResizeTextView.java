/*
 * Shrinks the text one pixel at a time, whenever the view's size or text changes, until one line
 * fits inside the padded box or MIN_TEXT_SIZE is reached. Each pass restarts from the size the
 * view was built with, so shorter text grows back.
 */
package com.velrobex.ble.BleKey;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given down to MIN_TEXT_SIZE, until the
 * text fits its box on one line.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE = 8;
	private float mMaxTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once, in pixels. While the superclass constructor sets the text, this is still 0,
		// and the guard in resizeText skips that case.
		mMaxTextSize = getTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText(w, h);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth(), getHeight());
	}

	private void resizeText(int width, int height) {
		int textWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int textHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (mMaxTextSize == 0 || textWidth <= 0 || textHeight <= 0) {
			return;
		}
		// A copy, so trial sizes never touch the view's own paint.
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		while (size > MIN_TEXT_SIZE && (paint.measureText(getText().toString()) > textWidth
				|| paint.getFontSpacing() > textHeight)) {
			size--;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
