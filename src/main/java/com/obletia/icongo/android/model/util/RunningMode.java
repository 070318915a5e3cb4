/*
 * Parsed by name from "airconMode"; CommResConvert maps each constant to display text.
 */
package com.obletia.icongo.android.model.util;

/** The air conditioner's running mode. */
public enum RunningMode {
	AUTOMATIC, REFRIGERATION, DEHUMIDIFICATION, BLOWING_IN, HEATING
}
