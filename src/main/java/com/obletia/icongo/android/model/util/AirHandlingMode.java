/*
 * Names must match the stored strings, since CloudAircon parses them with valueOf.
 */
package com.obletia.icongo.android.model.util;

/** Air handling: none, brute force (强力), cleansing (清洗), aeration (换气). */
public enum AirHandlingMode {
	NONE, BRUTE_FORCE, CLEANSING, AERATION
}
