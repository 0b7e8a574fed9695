/*
 * Returns the app's version name from its PackageInfo, or an empty string when the lookup throws.
 */
package com.zallanor.sparklehome;

import android.content.Context;

public class AppInfo {
	/** The app's version name, or "" when it can't be read. */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
