/*
 * Replaces TextView's own measuring and drawing: each character gets one line of the font's full
 * height, the view is as wide as its widest character, and the column is centred both ways inside
 * the padding.
 */
package com.obletia.icongo.android.model.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text vertically, one upright character under the other, centred.
 */
public class VerticalTextView extends TextView {

	public VerticalTextView(Context context) {
		super(context);
	}

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private float lineHeight() {
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		// Ascent is negative, so descent minus ascent is the full line height.
		return fm.descent - fm.ascent;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		CharSequence text = getText();
		float w = 0;
		for (int i = 0; i < text.length(); i++)
			w = Math.max(w, getPaint().measureText(text, i, i + 1));
		int width = (int) Math.ceil(w) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(lineHeight() * text.length()) + getPaddingTop() + getPaddingBottom();
		// resolveSize honours the parent's spec, so an exact size from the parent wins over the
		// text's size.
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		CharSequence text = getText();
		float lineH = lineHeight();
		float innerH = getHeight() - getPaddingTop() - getPaddingBottom();
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		// Subtracting the negative ascent moves from the top of the first line to its baseline.
		// Example: inner height 100, line height 20, three characters leave a top gap of (100 -
		// 60) / 2 = 20.
		float y = getPaddingTop() + (innerH - lineH * text.length()) / 2f - paint.getFontMetrics().ascent;
		for (int i = 0; i < text.length(); i++) {
			float cw = paint.measureText(text, i, i + 1);
			canvas.drawText(text, i, i + 1, x - cw / 2f, y + i * lineH, paint);
		}
	}
}
