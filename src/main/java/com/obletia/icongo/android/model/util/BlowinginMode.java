/*
 * Parsed by name from "windSpeedMode", so constants must match stored text.
 */
package com.obletia.icongo.android.model.util;

/** Wind speed. */
public enum BlowinginMode {
	AUTOMATIC, LOW, MIDDLE, HIGH
}
