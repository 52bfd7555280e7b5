/*
 * Writes info-level lines to the Android log under the caller's tag.
 */
package com.lanrania.sdk.android;

import android.util.Log;

/**
 * The SDK's log.
 */
public class Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
