/*
 * Serves both inner and outer swing; parsed by name, so names must match stored text.
 */
package com.obletia.icongo.android.model.util;

/** Inner or outer swing: fixed, swing, natural. */
public enum SwingWindMode {
	FIXED_WIND, SWING_WIND, NATURAL_WIND
}
