package com.tordetec.appsponsorsdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings the publisher controls. The ad server's base URL comes from the system property
 * "tordetec.server_url", or else from the app's string resource "tordetec_server_url".
 */
public class PublicSettingsManager {

    private static final String PREFS_NAME = "tordetec_public_settings";
    private static final String PLAY_SERVICES_CHECK_KEY = "play_services_check";
    public static final String SERVER_URL_PROPERTY = "tordetec.server_url";
    private static final String SERVER_URL_RESOURCE = "tordetec_server_url";

    private final Context context;
    private final SharedPreferences preferences;

    PublicSettingsManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isPlayServicesCheckEnabled() {
        return preferences.getBoolean(PLAY_SERVICES_CHECK_KEY, false);
    }

    /**
     * Always ends with "/", so paths can be appended.
     */
    public String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            int id = context.getResources().getIdentifier(SERVER_URL_RESOURCE, "string", context.getPackageName());
            url = id != 0 ? context.getString(id) : "";
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
