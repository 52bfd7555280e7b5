package com.tordetec.appsponsorsdk.settings;

import android.content.Context;

/**
 * Hands out the SDK's two settings stores: the private one the SDK writes itself, and the public
 * one that holds what the publisher may set.
 */
public class SettingsManagerFactory {

    public static PrivateSettingsManager getPrivateSettingsManager(Context context) {
        return new PrivateSettingsManager(context);
    }

    public static PublicSettingsManager getPublicSettingsManager(Context context) {
        return new PublicSettingsManager(context);
    }
}
