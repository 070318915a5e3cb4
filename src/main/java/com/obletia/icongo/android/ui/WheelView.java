/*
 * Draws a vertical number picker from a NumbericWheelAdapter and turns vertical drags into item
 * changes. Touch events add the finger's movement to offset, and onDraw adds offset to every row's
 * position. Each full row height dragged calls step, which goes through setCurrentItem, the one
 * place that wraps or bounds the index and notifies the changing listeners. Scroll listeners hear
 * when the first move starts a drag and when the gesture ends. The shared Paint is changed for the
 * label while drawing and then restored, because row height and measuring read its size.
 */
package com.obletia.icongo.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of numbers: the current item sits in the middle with its label, two neighbours above and
 * below. Dragging up or down moves one item per row height; the wheel wraps when cyclic.
 */
public class WheelView extends View {

	/**
	 * Sets the measured height in rows. onDraw paints one extra row beyond each end (k from -3 to
	 * 3 for 5) so that a row dragged partly into view is drawn.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private NumbericWheelAdapter adapter;
	private String label = "";
	private boolean cyclic = false;
	/**
	 * Stays within 0 to count-1 once there are items, because every change goes through
	 * setCurrentItem.
	 */
	private int currentItem = 0;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastY;
	/**
	 * Vertical drag distance in pixels not yet turned into item steps; positive means the rows are
	 * dragged down. It is kept under one row height while dragging and reset to 0 on down and on
	 * up.
	 */
	private float offset;
	/**
	 * True from the first ACTION_MOVE to the end of the gesture, so each drag fires exactly one
	 * start and one finish.
	 */
	private boolean scrolling;

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Text of 22sp; itemHeight, onMeasure and the label all scale from this size.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(NumbericWheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Ignored when there are no items. Listeners run only on a real change and only after
	 * currentItem is updated, so getCurrentItem inside a callback returns the new value; the view
	 * redraws either way.
	 */
	public void setCurrentItem(int index) {
		int count = count();
		if (count == 0)
			return;
		// A cyclic wheel wraps any index: with 12 items, -1 becomes ((-1 % 12) + 12) % 12 = 11 and
		// 13 becomes 1. A non-cyclic wheel silently ignores an out-of-range index.
		if (cyclic)
			index = ((index % count) + count) % count;
		else if (index < 0 || index >= count)
			return;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners)
				l.onChanged(this, old, currentItem);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/**
	 * Zero without an adapter, which makes onDraw and onTouchEvent do nothing.
	 */
	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private float itemHeight() {
		return paint.getTextSize() * 1.8f;
	}

	/** Moves one item; false at an end of a non-cyclic wheel. */
	private boolean step(int delta) {
		// The bounds test comes first because setCurrentItem ignores an out-of-range index without
		// telling the caller; the false it returns here is what stops the drag loops. A cyclic
		// wheel always reports true.
		int next = currentItem + delta;
		if (!cyclic && (next < 0 || next >= count()))
			return false;
		setCurrentItem(next);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The number in the middle, the label to its right, and as much room on the left.
		int width = (int) (paint.measureText("00") + 2 * (paint.measureText(label) * 0.6f + paint.getTextSize() * 0.5f))
				+ getPaddingLeft() + getPaddingRight();
		// Five rows of itemHeight plus padding; resolveSize then fits the result to the parent's
		// constraints.
		int height = (int) (itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = count();
		if (count == 0)
			return;
		float h = itemHeight();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Baseline shift that centres the text vertically on a given y. Ascent is negative and
		// descent positive, so ascent -50 and descent 14 put the baseline 18 below centre.
		float base = -(paint.ascent() + paint.descent()) / 2f;
		paint.setColor(Color.GRAY);
		// The two lines frame the middle row, half a row above and half a row below the centre.
		canvas.drawLine(0, cy - h / 2, getWidth(), cy - h / 2, paint);
		canvas.drawLine(0, cy + h / 2, getWidth(), cy + h / 2, paint);
		for (int k = -VISIBLE_ITEMS / 2 - 1; k <= VISIBLE_ITEMS / 2 + 1; k++) {
			int index = currentItem + k;
			// Neighbours wrap around on a cyclic wheel; on a non-cyclic wheel, rows beyond either
			// end are left blank.
			if (cyclic)
				index = ((index % count) + count) % count;
			else if (index < 0 || index >= count)
				continue;
			paint.setColor(k == 0 ? Color.BLACK : Color.GRAY);
			// Row k sits k row heights from the centre, shifted by the pending drag offset.
			canvas.drawText(adapter.getItem(index), cx, cy + k * h + offset + base, paint);
		}
		if (label != null && label.length() > 0) {
			// The label starts just right of a two-digit number centred at cx, after a gap of 0.2
			// of the text size, and is drawn at 0.6 of the text size.
			float x = cx + paint.measureText("00") / 2f + paint.getTextSize() * 0.2f;
			float size = paint.getTextSize();
			paint.setColor(Color.BLACK);
			paint.setTextSize(size * 0.6f);
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(label, x, cy + base, paint);
			// Alignment and size are put back because the same Paint draws the numbers next time
			// and feeds itemHeight and onMeasure.
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(size);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without items the touch is not consumed, so it passes on to other views.
		if (count() == 0)
			return false;
		float h = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			offset = 0;
			// Keeps a scrolling parent from taking over the vertical drag after the down event.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingStarted(this);
			}
			offset += event.getY() - lastY;
			lastY = event.getY();
			// Dragging down brings the previous numbers into the middle.
			while (offset >= h)
				offset = step(-1) ? offset - h : 0;
			// In this loop and the one above, each full row dragged moves one item and removes one
			// row from offset: with h 70, a drag of 150 down steps back twice and leaves 10. At a
			// non-cyclic end, step fails and offset drops to 0, which ends the loop and keeps the
			// rows from moving past the end.
			while (offset <= -h)
				offset = step(1) ? offset + h : 0;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release, a drag of more than half a row counts as one more item: with h 70, an
			// offset of 40 passes 35 and steps back one, while 30 is dropped.
			if (offset > h / 2)
				step(-1);
			else if (offset < -h / 2)
				step(1);
			offset = 0;
			// Fired only when a move started the drag, so a plain tap reports neither event.
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingFinished(this);
			}
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
