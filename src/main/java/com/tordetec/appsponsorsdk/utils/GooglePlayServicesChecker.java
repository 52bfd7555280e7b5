/*
 * Looks up the Google Play services package through the package manager and only logs a warning
 * when it is absent; callers get no result and no exception.
 */
package com.tordetec.appsponsorsdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Warns when Google Play services is not installed; ads still run without it.
 */
public class GooglePlayServicesChecker {

    private static final String TAG = "TORDETEC." + GooglePlayServicesChecker.class.getSimpleName();
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static void checkPlayServices(Activity activity) {
        try {
            // Flags 0 ask for no extra package details; only whether the lookup throws matters.
            activity.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Google Play services is not installed on this device");
        }
    }
}
