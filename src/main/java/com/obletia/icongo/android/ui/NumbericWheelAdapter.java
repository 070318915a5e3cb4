/*
 * Maps a wheel index to minValue plus that index, counting both ends, so 0..59 has 60 items.
 */
package com.obletia.icongo.android.ui;

/** The numbers minValue..maxValue as wheel items. */
public class NumbericWheelAdapter {
	private int minValue;
	private int maxValue;

	public NumbericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	/** Two digits, e.g. "07". */
	public String getItem(int index) {
		int v = minValue + index;
		// Only 0..9 get a leading zero; a negative number such as -3 stays "-3".
		return (v >= 0 && v < 10 ? "0" : "") + v;
	}
}
