/*
 * Maps mode values to display text: running modes to string resource ids, cloud adapt codes to
 * fixed text.
 */
package com.obletia.icongo.android.model.util;

import com.obletia.icongo.android.R;

/**
 * Display texts for the modes.
 */
public class CommResConvert {

	/** The string resource that names a running mode. */
	public static int ConvRunningModeToRESID(RunningMode mode) {
		// Any other constant, AUTOMATIC included, gets the automatic text; mode must not be null,
		// since a switch on a null enum throws.
		switch (mode) {
		case REFRIGERATION:
			return R.string.mode_refrigeration;
		case DEHUMIDIFICATION:
			return R.string.mode_dehumidification;
		case BLOWING_IN:
			return R.string.mode_blowing_in;
		case HEATING:
			return R.string.mode_heating;
		default:
			return R.string.mode_automatic;
		}
	}

	/** Cloud adapt modes: 0 dehumidification, 1 refrigeration, 2 heating. */
	public static String ConvCloudModeToString(int cloudMode) {
		switch (cloudMode) {
		case 0:
			return "云定制除湿";
		case 1:
			return "云定制制冷";
		case 2:
			return "云定制制热";
		default:
			// Any other code, including getCloudMode's -1 default, gives an empty string.
			return "";
		}
	}
}
