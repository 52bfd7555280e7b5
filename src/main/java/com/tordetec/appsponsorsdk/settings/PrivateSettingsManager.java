package com.tordetec.appsponsorsdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK-written state kept in a private preferences file: how many ads each zone has shown, and the
 * last measured network latency.
 */
public class PrivateSettingsManager {

    private static final String PREFS_NAME = "tordetec_private_settings";
    private static final String SESSION_DEPTH_PREFIX = "session_depth_";
    private static final String LATENCY_KEY = "latency";
    /** Latency before any probe has answered. */
    public static final long UNKNOWN_LATENCY = -1;

    private final SharedPreferences preferences;

    PrivateSettingsManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void increaseSessionDepthCount(String zoneId) {
        preferences.edit().putInt(SESSION_DEPTH_PREFIX + zoneId, getSessionDepthCount(zoneId) + 1).commit();
    }

    public int getSessionDepthCount(String zoneId) {
        return preferences.getInt(SESSION_DEPTH_PREFIX + zoneId, 0);
    }

    public long getLatency() {
        return preferences.getLong(LATENCY_KEY, UNKNOWN_LATENCY);
    }

    public void setLatency(long latencyMillis) {
        preferences.edit().putLong(LATENCY_KEY, latencyMillis).commit();
    }
}
