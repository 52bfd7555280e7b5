package com.nativex.monetization.mraid;

import com.nativex.common.Log;

/**
 * Logging of the rich media part, tag "nativeX-MRAID"; follows the same switch as Log.
 */
public class MRAIDLogger {
	public static final String TAG = "nativeX-MRAID";

	private MRAIDLogger() {
	}

	public static void d(String message) {
		if (Log.isLoggingEnabled()) {
			android.util.Log.d(TAG, String.valueOf(message));
		}
	}

	public static void e(String message) {
		if (Log.isLoggingEnabled()) {
			android.util.Log.e(TAG, String.valueOf(message));
		}
	}

	public static void i(String message) {
		if (Log.isLoggingEnabled()) {
			android.util.Log.i(TAG, String.valueOf(message));
		}
	}
}
