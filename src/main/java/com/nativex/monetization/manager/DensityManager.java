/*
 * Picks the screen size bucket once, from the smallest screen width in dp, and caches it in a
 * static field. For example, 600 to 719 dp gives TABLET_7_INCH.
 */
package com.nativex.monetization.manager;

import android.app.Activity;
import android.content.res.Configuration;

import com.nativex.monetization.ui.DeviceScreenSize;

/**
 * Works out the screen size bucket once from the smallest screen width.
 */
public class DensityManager {
	/**
	 * Stays null until the first call, then holds that first answer for the life of the process.
	 */
	private static DeviceScreenSize screenSize = null;

	private DensityManager() {
	}

	/**
	 * Synchronized, so concurrent first calls compute the bucket only once. Later calls ignore
	 * their activity and any configuration change.
	 */
	public static synchronized DeviceScreenSize getDeviceScreenSize(Activity activity) {
		if (screenSize == null) {
			Configuration configuration = activity.getResources().getConfiguration();
			int smallestWidthDp = configuration.smallestScreenWidthDp;
			// The checks run from the largest bound down: 720 dp and up is TABLET_10_INCH, and
			// anything under 600 is PHONE.
			if (smallestWidthDp >= 720) {
				screenSize = DeviceScreenSize.TABLET_10_INCH;
			} else if (smallestWidthDp >= 600) {
				screenSize = DeviceScreenSize.TABLET_7_INCH;
			} else {
				screenSize = DeviceScreenSize.PHONE;
			}
		}
		return screenSize;
	}
}
