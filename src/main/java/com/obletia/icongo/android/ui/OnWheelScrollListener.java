/*
 * WheelView calls both around a drag; a tap without movement calls neither.
 */
package com.obletia.icongo.android.ui;

/** Told when a drag of a wheel starts and ends. */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
