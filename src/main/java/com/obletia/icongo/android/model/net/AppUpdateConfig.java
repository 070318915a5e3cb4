/*
 * Reads this package's own version from the package manager; when the info can't be found the code
 * is -1 and the name "", so callers compare without catching.
 */
package com.obletia.icongo.android.model.net;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed version of this app, for the update check.
 */
public class AppUpdateConfig {

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
