// Stand-in for the AppLovin SDK's AppLovinSdk (no registry serves the SDK): the members the project calls.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	private static boolean initialized;

	public static void initializeSdk(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
